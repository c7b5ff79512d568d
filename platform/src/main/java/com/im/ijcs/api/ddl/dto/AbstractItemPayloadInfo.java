package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * The stored form of a user item with extended attributes whose content is kept as XML text, the
 * payload.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractItemPayloadInfo extends AbstractItemXAttributesConfigInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the builder never set it.
     */
    private String payload;

    protected AbstractItemPayloadInfo() {
    }

    protected AbstractItemPayloadInfo(AbstractBuilder<?> b) {
        super(b);
        payload = b.payload;
    }

    /** The item's content as XML. */
    public String getPayload() {
        return payload;
    }

    /**
     * Redeclared with the payload builder type, so setPayload can be chained on the result without
     * a cast.
     */
    @Override
    public abstract AbstractBuilder<?> updateBuilder();

    /**
     * Builds the DTO of a user item with a payload.
     *
     * @param <B> the concrete builder
     */
    public abstract static class AbstractBuilder<B extends AbstractBuilder<B>>
            extends AbstractItemXAttributesConfigInfo.AbstractBuilder<B> {

        private String payload;

        protected AbstractBuilder() {
        }

        protected AbstractBuilder(AbstractItemPayloadInfo info) {
            super(info);
            // Copies the payload so a rebuilt DTO keeps its content unless setPayload replaces it.
            payload = info.payload;
        }

        public B setPayload(String payload) {
            this.payload = payload;
            return self();
        }
    }
}
