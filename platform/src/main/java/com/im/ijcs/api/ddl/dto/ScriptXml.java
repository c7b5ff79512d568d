package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A script's text and its MIME type, stored as the config of a {@link ScriptInfo}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "scriptXml")
public final class ScriptXml {

    private String mimeType;
    private String content;

    /**
     * No-argument constructor for JAXB, which fills the fields by reflection.
     */
    private ScriptXml() {
    }

    /**
     * Both values are kept as given, and null is accepted for either.
     */
    public ScriptXml(String mimeType, String content) {
        this.mimeType = mimeType;
        this.content = content;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getContent() {
        return content;
    }
}
