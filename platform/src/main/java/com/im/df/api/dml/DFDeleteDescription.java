package com.im.df.api.dml;

/**
 * Describes the rows that a delete removes.
 */
public interface DFDeleteDescription {
}
