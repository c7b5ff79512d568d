package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The stored form of a saved query of a data tree. Its payload is the query expression as XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "query")
public final class QueryInfo extends AbstractItemPayloadInfo {

    private static final long serialVersionUID = 1L;

    /**
     * No-argument constructor for JAXB, which creates the instance by reflection when it reads the
     * XML.
     */
    private QueryInfo() {
    }

    private QueryInfo(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder updateBuilder() {
        return new Builder(this);
    }

    /** Builds a {@link QueryInfo}. */
    public static final class Builder extends AbstractItemPayloadInfo.AbstractBuilder<Builder> {

        private Builder() {
        }

        private Builder(QueryInfo info) {
            super(info);
        }

        @Override
        public QueryInfo build() {
            return new QueryInfo(this);
        }
    }
}
