/*
 * Holds an entity as stored, with its primary key, extended attributes, fields and lists, bound to
 * XML field by field through JAXB. Readers get an empty list instead of null for the attributes,
 * and a field search that tolerates a null fields list. Each update method first compares the new
 * value with the current one. Only on a change does it ask the subclass's getClone for a copy and
 * set that one field on the copy, leaving this instance untouched, so callers must use the
 * returned object.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The stored form of an entity with its fields and lists. The update methods return a changed
 * copy, or this same instance when the value is already the given one.
 *
 * @param <E> the concrete entity DTO
 * @param <F> the DTO of its fields
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractEntityInfo<E extends AbstractEntityInfo<E, F>, F extends AbstractFieldInfo<F>>
        implements ItemPersistentInfo, XAttributesInfo, ImplTypeInfo, Serializable {

    private static final long serialVersionUID = 1L;

    /** The primary key of an entity: its id field and, optionally, that field's column. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class PrimaryKeyColumnDTO implements Serializable {

        private static final long serialVersionUID = 1L;

        private String idFieldId;
        private String idFieldName;
        private String columnName;
        private String columnDefinition;

        /**
         * No-argument constructor for JAXB, which can create the instance through a private
         * constructor and then fill the fields directly.
         */
        private PrimaryKeyColumnDTO() {
        }

        public PrimaryKeyColumnDTO(String idFieldId, String idFieldName, String columnName,
                String columnDefinition) {
            this.idFieldId = idFieldId;
            this.idFieldName = idFieldName;
            this.columnName = columnName;
            this.columnDefinition = columnDefinition;
        }

        public String getIdFieldId() {
            return idFieldId;
        }

        @Override
        public String toString() {
            // columnDefinition is left out of the text.
            return "PrimaryKeyColumn{idFieldId=" + idFieldId + ", idFieldName=" + idFieldName
                    + ", column=" + columnName + "}";
        }
    }

    protected String id;
    protected String name;
    protected String type;
    protected String description;
    protected PrimaryKeyColumnDTO primaryKeyColumn;
    /**
     * Each of these lists is written as repeated elements named prop, field and list, with no
     * wrapping element.
     */
    @XmlElement(name = "prop")
    protected List<PropInfo> props;
    @XmlElement(name = "field")
    protected List<F> fields;
    @XmlElement(name = "list")
    protected List<ListInfo> lists;

    protected AbstractEntityInfo() {
    }

    protected AbstractEntityInfo(String id, String name, String type, String description,
            PrimaryKeyColumnDTO primaryKeyColumn, List<PropInfo> props, List<F> fields, List<ListInfo> lists) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.description = description;
        this.primaryKeyColumn = primaryKeyColumn;
        this.props = props;
        this.fields = fields;
        this.lists = lists;
    }

    /** A copy of this DTO of the same class. */
    protected abstract E getClone();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getImplType() {
        return type;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public PrimaryKeyColumnDTO getPrimaryKeyColumn() {
        return primaryKeyColumn;
    }

    @Override
    public List<PropInfo> getXAttributes() {
        return props == null ? Collections.<PropInfo>emptyList() : props;
    }

    /** The field of that id, or null. */
    public F findField(String fieldId) {
        // A null fields list counts as empty. The search is linear and returns the first match, so
        // with duplicate ids the later fields are never found, and a null fieldId matches a field
        // whose id is null.
        for (F f : fields == null ? Collections.<F>emptyList() : fields) {
            if (Objects.equals(f.getId(), fieldId)) {
                return f;
            }
        }
        return null;
    }

    public E updateName(String newName) {
        // Objects.equals treats null as an ordinary value. With name "A", updateName("A") returns
        // this instance, while updateName("B") returns a clone named "B" and this one keeps "A".
        if (Objects.equals(name, newName)) {
            return self();
        }
        E copy = getClone();
        ((AbstractEntityInfo<E, F>) copy).name = newName;
        return copy;
    }

    public E updateDescription(String newDescription) {
        if (Objects.equals(description, newDescription)) {
            return self();
        }
        E copy = getClone();
        ((AbstractEntityInfo<E, F>) copy).description = newDescription;
        return copy;
    }

    /** Replaces the extended attributes. */
    public E updateProps(List<PropInfo> newProps) {
        // Null and an empty list compare equal here, so with props null, updateProps(emptyList)
        // returns this instance. Otherwise List.equals decides, so the same attributes in a
        // different order count as a change. The copy stores newProps as given, including null.
        if (getXAttributes().equals(newProps == null ? Collections.emptyList() : newProps)) {
            return self();
        }
        E copy = getClone();
        ((AbstractEntityInfo<E, F>) copy).props = newProps;
        return copy;
    }

    /**
     * The cast holds only if each concrete subclass names itself as E.
     */
    @SuppressWarnings("unchecked")
    protected final E self() {
        return (E) this;
    }
}
