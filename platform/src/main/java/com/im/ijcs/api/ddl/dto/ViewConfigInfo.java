package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The stored form of a view of a data tree.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "view")
public final class ViewConfigInfo extends AbstractItemXAttributesConfigInfo {

    private static final long serialVersionUID = 1L;

    private String payload;

    private ViewConfigInfo() {
    }

    private ViewConfigInfo(Builder b) {
        super(b);
        payload = b.payload;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The view configuration as XML. */
    public String getPayload() {
        return payload;
    }

    @Override
    public Builder updateBuilder() {
        return new Builder(this);
    }

    /** Builds a {@link ViewConfigInfo}. */
    public static final class Builder extends AbstractItemXAttributesConfigInfo.AbstractBuilder<Builder> {

        private String payload;

        private Builder() {
        }

        private Builder(ViewConfigInfo info) {
            super(info);
            payload = info.payload;
        }

        public Builder setPayload(String payload) {
            this.payload = payload;
            return this;
        }

        @Override
        public ViewConfigInfo build() {
            return new ViewConfigInfo(this);
        }
    }
}
