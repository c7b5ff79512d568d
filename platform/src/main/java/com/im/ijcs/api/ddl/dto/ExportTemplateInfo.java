package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The stored form of an export template of a data tree. Its payload is the template content as XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "exportTemplate")
public final class ExportTemplateInfo extends AbstractItemPayloadInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Used only for JAXB reading.
     */
    private ExportTemplateInfo() {
    }

    /**
     * The builder constructors are private, so instances come only from a builder made by
     * builder() or updateBuilder().
     */
    private ExportTemplateInfo(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder updateBuilder() {
        return new Builder(this);
    }

    /** Builds a {@link ExportTemplateInfo}. */
    public static final class Builder extends AbstractItemPayloadInfo.AbstractBuilder<Builder> {

        private Builder() {
        }

        private Builder(ExportTemplateInfo info) {
            super(info);
        }

        @Override
        public ExportTemplateInfo build() {
            return new ExportTemplateInfo(this);
        }
    }
}
