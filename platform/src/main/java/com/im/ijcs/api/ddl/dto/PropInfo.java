package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A name and value pair: an extended attribute of an item, or a parameter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class PropInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Name and value are written as attributes of the element that holds the property.
     */
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String value;

    /**
     * Used for JAXB reading.
     */
    private PropInfo() {
    }

    public PropInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * A new list with the property set to value, replacing an entry of that name in place or
     * appending one.
     */
    public static List<PropInfo> addOrUpdateProperty(List<PropInfo> props, String name, String value) {
        // Every entry of that name is dropped first, and the new one goes where the first stood.
        // For example, [a=1, b=2, a=3] with a set to 9 gives [a=9, b=2].
        List<PropInfo> result = removeProperty(props, name);
        PropInfo prop = new PropInfo(name, value);
        // Looked up in the original list. Nothing is removed before the first match, so the index
        // fits result.
        int index = indexOf(props, name);
        if (index < 0) {
            result.add(prop);
        } else {
            result.add(index, prop);
        }
        return result;
    }

    /** A new list without the properties of that name. */
    public static List<PropInfo> removeProperty(List<PropInfo> props, String name) {
        List<PropInfo> result = new ArrayList<>();
        for (PropInfo p : props == null ? Collections.<PropInfo>emptyList() : props) {
            if (!Objects.equals(p.name, name)) {
                result.add(p);
            }
        }
        return result;
    }

    private static int indexOf(List<PropInfo> props, String name) {
        for (int i = 0; props != null && i < props.size(); i++) {
            if (Objects.equals(props.get(i).name, name)) {
                return i;
            }
        }
        return -1;
    }

    /** Short text of the properties for toString, as {name=value, ...}. */
    public static String toStringHelper(List<PropInfo> props) {
        return String.valueOf(InfoUtils.propsToMap(props));
    }

    @Override
    public boolean equals(Object o) {
        // Both name and value count, so list equality in updateXAttributes sees a changed value.
        return o instanceof PropInfo && Objects.equals(name, ((PropInfo) o).name)
                && Objects.equals(value, ((PropInfo) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
