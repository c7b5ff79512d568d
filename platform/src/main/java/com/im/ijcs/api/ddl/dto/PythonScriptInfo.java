package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The stored form of a python script of a data tree.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "pythonScript")
public final class PythonScriptInfo extends AbstractItemXAttributesConfigInfo {

    private static final long serialVersionUID = 1L;

    private String payload;

    private PythonScriptInfo() {
    }

    private PythonScriptInfo(Builder b) {
        super(b);
        payload = b.payload;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The script content (script and view id) as XML. */
    public String getPayload() {
        return payload;
    }

    @Override
    public Builder updateBuilder() {
        return new Builder(this);
    }

    /** Builds a {@link PythonScriptInfo}. */
    public static final class Builder extends AbstractItemXAttributesConfigInfo.AbstractBuilder<Builder> {

        private String payload;

        private Builder() {
        }

        private Builder(PythonScriptInfo info) {
            super(info);
            payload = info.payload;
        }

        public Builder setPayload(String payload) {
            this.payload = payload;
            return this;
        }

        @Override
        public PythonScriptInfo build() {
            return new PythonScriptInfo(this);
        }
    }
}
