package com.im.df.api.dml;

/**
 * Options of a field for inserting new rows, such as a default value.
 */
public interface DFInsertOptions {
}
