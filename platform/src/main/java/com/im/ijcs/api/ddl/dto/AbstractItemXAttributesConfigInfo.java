/*
 * Adds extended attributes to a user item DTO and to its builder. A builder loaded from an
 * existing DTO therefore carries the attributes into the changed one.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Collections;
import java.util.List;

/**
 * The stored form of a user item that also carries extended attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractItemXAttributesConfigInfo extends AbstractItemConfigInfo implements XAttributesInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Written as repeated prop elements; may be null.
     */
    @XmlElement(name = "prop")
    protected List<PropInfo> xAttributes;

    protected AbstractItemXAttributesConfigInfo() {
    }

    protected AbstractItemXAttributesConfigInfo(AbstractBuilder<?> b) {
        super(b);
        // The list reference is taken from the builder as is, so the DTO and the builder share one
        // list.
        xAttributes = b.xAttributes;
    }

    @Override
    public List<PropInfo> getXAttributes() {
        // A null list reads as an empty, immutable list.
        return xAttributes == null ? Collections.<PropInfo>emptyList() : xAttributes;
    }

    /**
     * Builds the DTO of a user item with extended attributes.
     *
     * @param <B> the concrete builder
     */
    public abstract static class AbstractBuilder<B extends AbstractBuilder<B>>
            extends AbstractItemConfigInfo.AbstractBuilder<B> {

        private List<PropInfo> xAttributes;

        protected AbstractBuilder() {
        }

        protected AbstractBuilder(AbstractItemXAttributesConfigInfo info) {
            super(info);
            // Takes the same list reference as info, not a copy.
            xAttributes = info.xAttributes;
        }

        public B setXAttributes(List<PropInfo> xAttributes) {
            this.xAttributes = xAttributes;
            return self();
        }
    }
}
