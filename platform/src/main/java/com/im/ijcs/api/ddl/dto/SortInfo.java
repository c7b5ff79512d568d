package com.im.ijcs.api.ddl.dto;

import com.im.commons.Pair;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved sort of one entity of a data tree: its fields in sort order, each ascending or not.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class SortInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One sorted field. */
    @XmlAccessorType(XmlAccessType.FIELD)
    private static final class FieldSort implements Serializable {

        /**
         * Private, so callers see a field sort only as a pair of field id and flag.
         */
        private static final long serialVersionUID = 1L;

        @XmlAttribute
        private String fieldId;
        /**
         * This is a primitive, so a missing attribute reads back as false, that is, descending.
         */
        @XmlAttribute
        private boolean ascending;
    }

    @XmlAttribute
    private String entityId;
    @XmlElement(name = "sort")
    private List<FieldSort> sorts = new ArrayList<>();

    private SortInfo() {
    }

    /** fieldFlags pairs each field id with true for ascending. */
    public SortInfo(String entityId, List<Pair<String, Boolean>> fieldFlags) {
        this.entityId = entityId;
        // The list order is the sort order. A null flag fails with a NullPointerException when it
        // is unboxed.
        for (Pair<String, Boolean> p : fieldFlags) {
            FieldSort s = new FieldSort();
            s.fieldId = p.first;
            s.ascending = p.second;
            sorts.add(s);
        }
    }

    public String getEntityId() {
        return entityId;
    }

    /** Each sorted field's id with true for ascending. */
    public List<Pair<String, Boolean>> getFieldFlags() {
        // A new list is built on each call, so changing it does not change this sort.
        List<Pair<String, Boolean>> flags = new ArrayList<>();
        for (FieldSort s : sorts) {
            flags.add(Pair.of(s.fieldId, s.ascending));
        }
        return flags;
    }
}
