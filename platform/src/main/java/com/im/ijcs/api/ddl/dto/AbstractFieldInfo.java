/*
 * Holds a field as stored (identity, required flag, extended attributes, owner and sharing code),
 * bound to XML field by field through JAXB. Each update method returns this same instance when the
 * value already matches. Otherwise it returns a copy from the subclass's getClone with only that
 * one field set, so callers must keep the returned object.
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
 * The stored form of a field. The update methods return a changed copy, or this same instance
 * when the value is already the given one.
 *
 * @param <F> the concrete field DTO
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractFieldInfo<F extends AbstractFieldInfo<F>>
        implements OwnablePersistentInfo, XAttributesInfo, ImplTypeInfo, Serializable {

    private static final long serialVersionUID = 1L;

    /** Whether a value of the field is required; AUTO when the database supplies it. */
    public enum Required {
        FALSE, TRUE, AUTO
    }

    protected String id;
    protected String name;
    protected String type;
    protected Required required;
    protected String description;
    /**
     * Written as repeated prop elements; may be null, which getXAttributes presents as an empty
     * list.
     */
    @XmlElement(name = "prop")
    protected List<PropInfo> props;
    protected String owner;
    /**
     * A plain int, so an instance made by the no-argument constructor has sharing 0 and required
     * null.
     */
    protected int sharing;

    protected AbstractFieldInfo() {
    }

    protected AbstractFieldInfo(String id, String name, String type, Required required, String description,
            List<PropInfo> props, String owner, int sharing) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.required = required;
        this.description = description;
        this.props = props;
        this.owner = owner;
        this.sharing = sharing;
    }

    /** A copy of this DTO of the same class. */
    public abstract F getClone();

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

    @Override
    public String getOwner() {
        return owner;
    }

    public int getSharing() {
        return sharing;
    }

    public Required getRequired() {
        return required;
    }

    @Override
    public List<PropInfo> getXAttributes() {
        return props == null ? Collections.<PropInfo>emptyList() : props;
    }

    public F updateName(String newName) {
        if (Objects.equals(name, newName)) {
            return self();
        }
        F copy = getClone();
        ((AbstractFieldInfo<F>) copy).name = newName;
        return copy;
    }

    public F updateDescription(String newDescription) {
        if (Objects.equals(description, newDescription)) {
            return self();
        }
        F copy = getClone();
        ((AbstractFieldInfo<F>) copy).description = newDescription;
        return copy;
    }

    public F updateRequired(Required newRequired) {
        // Enum constants are singletons, so == is the equality test. updateRequired(null) on a
        // field whose required is already null returns this instance.
        if (required == newRequired) {
            return self();
        }
        F copy = getClone();
        ((AbstractFieldInfo<F>) copy).required = newRequired;
        return copy;
    }

    public F updateOwner(String newOwner) {
        if (Objects.equals(owner, newOwner)) {
            return self();
        }
        F copy = getClone();
        ((AbstractFieldInfo<F>) copy).owner = newOwner;
        return copy;
    }

    public F updateXAttributes(List<PropInfo> newProps) {
        // Null and an empty list are treated as the same value, so replacing one with the other
        // returns this instance. A real change stores newProps itself on the copy, even when it is
        // null.
        if (getXAttributes().equals(newProps == null ? Collections.emptyList() : newProps)) {
            return self();
        }
        F copy = getClone();
        ((AbstractFieldInfo<F>) copy).props = newProps;
        return copy;
    }

    /**
     * Private here, so subclasses cannot call it. The unchecked cast holds as long as each
     * subclass names itself as F.
     */
    @SuppressWarnings("unchecked")
    private F self() {
        return (F) this;
    }
}
