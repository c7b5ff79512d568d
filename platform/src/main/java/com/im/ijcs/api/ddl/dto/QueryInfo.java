package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The stored form of a saved query of a data tree.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "query")
public final class QueryInfo extends AbstractItemXAttributesConfigInfo {

    private static final long serialVersionUID = 1L;

    private String payload;

    private QueryInfo() {
    }

    private QueryInfo(Builder b) {
        super(b);
        payload = b.payload;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The query expression as XML. */
    public String getPayload() {
        return payload;
    }

    @Override
    public Builder updateBuilder() {
        return new Builder(this);
    }

    /** Builds a {@link QueryInfo}. */
    public static final class Builder extends AbstractItemXAttributesConfigInfo.AbstractBuilder<Builder> {

        private String payload;

        private Builder() {
        }

        private Builder(QueryInfo info) {
            super(info);
            payload = info.payload;
        }

        public Builder setPayload(String payload) {
            this.payload = payload;
            return this;
        }

        @Override
        public QueryInfo build() {
            return new QueryInfo(this);
        }
    }
}
