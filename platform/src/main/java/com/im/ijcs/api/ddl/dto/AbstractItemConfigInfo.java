package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * The stored form of a user item whose changes are made through a builder of a new DTO.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractItemConfigInfo extends AbstractItemInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Needed by JAXB to make an empty instance.
     */
    protected AbstractItemConfigInfo() {
    }

    protected AbstractItemConfigInfo(AbstractBuilder<?> b) {
        super(b);
    }

    /** A builder holding the values of this DTO, to build a changed one. */
    public abstract AbstractBuilder<?> updateBuilder();

    /**
     * Builds the DTO of one kind of user item.
     *
     * @param <B> the concrete builder
     */
    public abstract static class AbstractBuilder<B extends AbstractBuilder<B>> extends AbstractItemInfo.AbstractBuilder<B> {

        protected AbstractBuilder() {
        }

        protected AbstractBuilder(AbstractItemConfigInfo info) {
            super(info);
        }

        public abstract AbstractItemConfigInfo build();
    }
}
