package com.im.df.api.dml;

/**
 * The rows of a data tree as shown to the user, made by {@link DFSchemaDataProvider#getDefaultResultSet}.
 */
public interface DFResultSet {
}
