package com.beldetia.ijc.db.dao.schema.api;

/**
 * A stored schema item: its XML data.
 */
public final class IjcSchemaDto {

    private final String data;

    public IjcSchemaDto(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
