package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The stored form of a script of the schema or of a data tree.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "script")
public final class ScriptInfo extends AbstractItemConfigInfo {

    private static final long serialVersionUID = 1L;

    private String config;

    /**
     * No-argument constructor for JAXB, which fills the fields by reflection.
     */
    private ScriptInfo() {
    }

    private ScriptInfo(Builder b) {
        super(b);
        // The inherited fields are set by super, and only config is read here.
        config = b.config;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The script as the XML of a {@link ScriptXml}. */
    public String getConfig() {
        return config;
    }

    @Override
    public Builder updateBuilder() {
        return new Builder(this);
    }

    /** Builds a {@link ScriptInfo}. */
    public static final class Builder extends AbstractItemConfigInfo.AbstractBuilder<Builder> {

        private String config;

        private Builder() {
        }

        private Builder(ScriptInfo info) {
            super(info);
            // The builder starts with the info's config, so a build() without setConfig keeps it.
            config = info.config;
        }

        /**
         * Returns this so that setters can be chained.
         */
        public Builder setConfig(String config) {
            this.config = config;
            return this;
        }

        @Override
        public ScriptInfo build() {
            return new ScriptInfo(this);
        }
    }
}
