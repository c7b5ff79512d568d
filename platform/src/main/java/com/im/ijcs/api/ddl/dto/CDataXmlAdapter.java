package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Wraps a text value in CDATA markers, which {@link InfoUtils#marshall} turns into a CDATA section
 * for {@link CDataXml} beans; text that cannot sit in one CDATA section stays plain.
 */
public final class CDataXmlAdapter extends XmlAdapter<String, String> {

    static final String START = "<![CDATA[";
    static final String END = "]]>";

    @Override
    public String marshal(String value) {
        // Text holding the end marker would close the section early, so it stays plain and is
        // escaped as usual.
        if (value == null || value.contains(END)) {
            return value;
        }
        return START + value + END;
    }

    @Override
    public String unmarshal(String value) {
        // Markers come back as text only when a plain marshaller escaped them.
        if (value != null && value.startsWith(START) && value.endsWith(END)) {
            // Strips the markers only when both ends carry them. Any other text is returned as it
            // is.
            return value.substring(START.length(), value.length() - END.length());
        }
        return value;
    }
}
