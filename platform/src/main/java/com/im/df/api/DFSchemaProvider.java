package com.im.df.api;

/**
 * The source a schema is opened from (the host); it is the parent of the schema's handle.
 */
public interface DFSchemaProvider {
}
