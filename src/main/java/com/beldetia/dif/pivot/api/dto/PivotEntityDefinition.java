/*
 * Holds the JAXB-bound layout of a pivot view: the entity it derives from, a relationship id, two
 * display flags, and four lists of field definitions. There is one list for each pivot area: row,
 * column, value and extra value. Callers read and replace an area's list through
 * getFieldDefinitions and setFieldDefinitions, keyed by PivotFieldType. Reads never return null,
 * and written lists are stored as immutable copies. Equality and hashing cover the entity id, the
 * four lists and both flags, but not relationshipId, which only toString shows.
 */
package com.beldetia.dif.pivot.api.dto;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

@XmlRootElement(name = "pivotInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public final class PivotEntityDefinition implements Serializable {

    /**
     * Written to and read from XML as parentEntityId rather than under the Java field name.
     */
    @XmlElement(name = "parentEntityId")
    private String originalEntityId = null;

    @XmlElement
    private String relationshipId;

    /**
     * Both flags default to true, so a document that omits them unmarshals with empty fields
     * allowed and empty rows shown.
     */
    @XmlElement
    private boolean allowEmptyFields = true;

    @XmlElement
    private boolean showEmptyRows = true;

    /**
     * Each list sits in its own wrapper element with pivotField children. The field stays null
     * until it is set or unmarshalled, and getFieldDefinitions hides that null.
     */
    @XmlElementWrapper(name = "rowFields")
    @XmlElement(name = "pivotField")
    private List<PivotFieldDefinition> rowFields;

    @XmlElementWrapper(name = "columnFields")
    @XmlElement(name = "pivotField")
    private List<PivotFieldDefinition> columnFields;

    @XmlElementWrapper(name = "valueFields")
    @XmlElement(name = "pivotField")
    private List<PivotFieldDefinition> valueFields;

    @XmlElementWrapper(name = "extraValueFields")
    @XmlElement(name = "pivotField")
    private List<PivotFieldDefinition> extraValueFields;

    public String getOriginalEntityId() {
        return originalEntityId;
    }

    public void setOriginalEntityId(String originalEntityId) {
        this.originalEntityId = originalEntityId;
    }

    public String getRelationshipId() {
        return relationshipId;
    }

    public void setRelationshipId(String relationshipId) {
        this.relationshipId = relationshipId;
    }

    public boolean isAllowEmptyFields() {
        return allowEmptyFields;
    }

    public void setAllowEmptyFields(boolean allowEmptyFields) {
        this.allowEmptyFields = allowEmptyFields;
    }

    public boolean isShowEmptyRows() {
        return showEmptyRows;
    }

    public void setShowEmptyRows(boolean showEmptyRows) {
        this.showEmptyRows = showEmptyRows;
    }

    /**
     * Turns an unset area into a shared empty immutable list so callers can iterate without a null
     * check. A non-null list is returned exactly as stored, not copied.
     */
    private List<PivotFieldDefinition> emptyListForNull(final List<PivotFieldDefinition> fieldDefs) {
        return fieldDefs == null ? ImmutableList.<PivotFieldDefinition>of() : fieldDefs;
    }

    /**
     * ID has no list here, so it reaches the default branch and throws IllegalArgumentException. A
     * null type fails earlier, with a NullPointerException from the switch.
     */
    public List<PivotFieldDefinition> getFieldDefinitions(final PivotFieldType type) {
        switch (type) {
            case ROW: return emptyListForNull(rowFields);
            case COLUMN: return emptyListForNull(columnFields);
            case VALUE: return emptyListForNull(valueFields);
            case EXTRA_VALUE: return emptyListForNull(extraValueFields);
            default:
                throw new IllegalArgumentException("FieldType " + type + " is not supported");
        }
    }

    /**
     * Stores an immutable copy, so later changes to the caller's list do not leak in. Guava's
     * copyOf throws NullPointerException for a null list or for null elements. ID is rejected
     * exactly as in getFieldDefinitions.
     */
    public void setFieldDefinitions(final PivotFieldType type, final List<PivotFieldDefinition> fields) {
        switch (type) {
            case ROW: rowFields = ImmutableList.copyOf(fields); break;
            case COLUMN: columnFields = ImmutableList.copyOf(fields); break;
            case VALUE: valueFields = ImmutableList.copyOf(fields); break;
            case EXTRA_VALUE: extraValueFields = ImmutableList.copyOf(fields); break;
            default:
                throw new IllegalArgumentException("FieldType " + type + " is not supported");
        }
    }

    /**
     * Kept in step with equals: both use the same fields, and both leave out relationshipId.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(originalEntityId, rowFields, columnFields, valueFields, extraValueFields,
                allowEmptyFields, showEmptyRows);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        final PivotEntityDefinition other = (PivotEntityDefinition) obj;
        return  Objects.equal(originalEntityId, other.originalEntityId) &&
                Objects.equal(rowFields, other.rowFields) &&
                Objects.equal(columnFields, other.columnFields) &&
                Objects.equal(valueFields, other.valueFields) &&
                Objects.equal(extraValueFields, other.extraValueFields) &&
                allowEmptyFields == other.allowEmptyFields &&
                showEmptyRows == other.showEmptyRows;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("originalEntityId", originalEntityId)
                .add("relationshipId", relationshipId)
                .add("allowEmptyFields", allowEmptyFields)
                .add("showEmptyRows", showEmptyRows)

                .add("rowFields", rowFields)
                .add("columnFields", columnFields)
                .add("valueFields", valueFields)
                .add("extraValueFields", extraValueFields)
                .toString();
    }

}
