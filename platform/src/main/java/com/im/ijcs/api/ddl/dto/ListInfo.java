package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The stored form of a list of ids of an entity; its parent is the field whose values it holds.
 * A short form, without values, only names the list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "list")
public final class ListInfo extends AbstractItemXAttributesConfigInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Null in the short form, which writes no value elements. Size still gives the count.
     */
    @XmlElement(name = "value")
    private List<String> values;
    private int size;
    private long timestamp;

    /**
     * Used for JAXB reading.
     */
    private ListInfo() {
    }

    private ListInfo(Builder b) {
        super(b);
        values = b.values;
        size = b.size;
        timestamp = b.timestamp;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The values as text, or null in the short form. */
    public List<String> getValues() {
        return values;
    }

    public int getSize() {
        return size;
    }

    /** When the values were last set, in milliseconds; 0 when unknown. */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public Builder updateBuilder() {
        return new Builder(this);
    }

    /** Builds a {@link ListInfo}. */
    public static final class Builder extends AbstractItemXAttributesConfigInfo.AbstractBuilder<Builder> {

        private List<String> values;
        private int size;
        private long timestamp;

        private Builder() {
        }

        private Builder(ListInfo info) {
            super(info);
            // Shares the info's values list until setValuesAndTimestamp replaces it.
            values = info.values;
            size = info.size;
            timestamp = info.timestamp;
        }

        /** Sets the values, kept as text, and when they were set. */
        public Builder setValuesAndTimestamp(List<?> newValues, long newTimestamp) {
            values = new ArrayList<>();
            // newValues must not be null. A null element stays null, and every other element is
            // kept as its toString text.
            for (Object v : newValues) {
                values.add(Objects.toString(v, null));
            }
            // Recomputed here, so size matches the values just set.
            size = values.size();
            timestamp = newTimestamp;
            return this;
        }

        @Override
        public ListInfo build() {
            return new ListInfo(this);
        }
    }
}
