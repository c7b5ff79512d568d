/*
 * Describes one field placed in a pivot area, bound to XML as a pivotField element. It holds the
 * id of the source field, an optional sort order and an aggregation. Its enums also supply the
 * aggregations a field may offer, depending on the kind of data.
 */
package com.beldetia.dif.pivot.api.dto;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

@XmlRootElement(name = "pivotField")
@XmlAccessorType(XmlAccessType.FIELD)
public class PivotFieldDefinition implements Serializable {

    public enum Order { ASC, DESC }

    /**
     * forNumberType offers every constant, while forAnyType offers only NONE, so a field not
     * handled as numeric has NONE as its only choice.
     */
    public enum Aggregation {
        NONE, SUM, AVERAGE, MAX, MIN;
        public static List<Aggregation> forNumberType() {
            return ImmutableList.of(NONE, SUM, AVERAGE, MAX, MIN);
        }
        public static List<Aggregation> forAnyType() {
            return ImmutableList.of(NONE);
        }
    }

    /**
     * Marshalled as fieldId. The order and aggregation stay null when they are absent from the XML
     * or passed as null to the constructor.
     */
    @XmlElement(name = "fieldId")
    private String originalFieldId;

    @XmlElement
    private Order order;

    @XmlElement
    private Aggregation aggregation;

    /**
     * Public no-argument constructor for JAXB; it leaves all three fields null.
     */
    public PivotFieldDefinition() {
    }

    public PivotFieldDefinition(final String originalFieldId, final Order order, final Aggregation aggregation) {
        this.originalFieldId = originalFieldId;
        this.order = order;
        this.aggregation = aggregation;
    }

    public String getOriginalFieldId() {
        return originalFieldId;
    }

    public void setOriginalFieldId(final String originalFieldId) {
        this.originalFieldId = originalFieldId;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(final Order order) {
        this.order = order;
    }

    public Aggregation getAggregation() {
        return aggregation;
    }

    public void setAggregation(final Aggregation aggregation) {
        this.aggregation = aggregation;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(originalFieldId, order, aggregation);
    }

    /**
     * Compares with getClass, so an instance of a subclass never equals a plain
     * PivotFieldDefinition, even when the values match.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        final PivotFieldDefinition other = (PivotFieldDefinition) obj;
        return  Objects.equal(originalFieldId, other.originalFieldId) &&
                Objects.equal(order, other.order) &&
                Objects.equal(aggregation, other.aggregation);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("originalFieldId", originalFieldId)
                .add("order", order)
                .add("aggregation", aggregation)
                .toString();
    }

}
