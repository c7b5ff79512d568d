package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The stored form of a python script of a data tree. Its payload is the script content (script and
 * view id) as XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "pythonScript")
public final class PythonScriptInfo extends AbstractItemPayloadInfo {

    private static final long serialVersionUID = 1L;

    /**
     * No-argument constructor for JAXB, which creates the instance by reflection when it reads the
     * XML.
     */
    private PythonScriptInfo() {
    }

    private PythonScriptInfo(Builder b) {
        super(b);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder updateBuilder() {
        return new Builder(this);
    }

    /** Builds a {@link PythonScriptInfo}. */
    public static final class Builder extends AbstractItemPayloadInfo.AbstractBuilder<Builder> {

        private Builder() {
        }

        private Builder(PythonScriptInfo info) {
            super(info);
        }

        @Override
        public PythonScriptInfo build() {
            return new PythonScriptInfo(this);
        }
    }
}
