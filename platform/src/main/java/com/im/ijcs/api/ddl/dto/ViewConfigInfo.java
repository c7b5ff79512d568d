package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The stored form of a view of a data tree. Its payload is the view configuration as XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "view")
public final class ViewConfigInfo extends AbstractItemPayloadInfo {

    private static final long serialVersionUID = 1L;

    /**
     * No-argument constructor for JAXB, which creates the instance by reflection when it reads the
     * XML.
     */
    private ViewConfigInfo() {
    }

    private ViewConfigInfo(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder updateBuilder() {
        return new Builder(this);
    }

    /** Builds a {@link ViewConfigInfo}. */
    public static final class Builder extends AbstractItemPayloadInfo.AbstractBuilder<Builder> {

        private Builder() {
        }

        private Builder(ViewConfigInfo info) {
            super(info);
        }

        @Override
        public ViewConfigInfo build() {
            return new ViewConfigInfo(this);
        }
    }
}
