package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The stored form of an export template of a data tree.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "exportTemplate")
public final class ExportTemplateInfo extends AbstractItemXAttributesConfigInfo {

    private static final long serialVersionUID = 1L;

    private String payload;

    private ExportTemplateInfo() {
    }

    private ExportTemplateInfo(Builder b) {
        super(b);
        payload = b.payload;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The template content as XML. */
    public String getPayload() {
        return payload;
    }

    @Override
    public Builder updateBuilder() {
        return new Builder(this);
    }

    /** Builds a {@link ExportTemplateInfo}. */
    public static final class Builder extends AbstractItemXAttributesConfigInfo.AbstractBuilder<Builder> {

        private String payload;

        private Builder() {
        }

        private Builder(ExportTemplateInfo info) {
            super(info);
            payload = info.payload;
        }

        public Builder setPayload(String payload) {
            this.payload = payload;
            return this;
        }

        @Override
        public ExportTemplateInfo build() {
            return new ExportTemplateInfo(this);
        }
    }
}
