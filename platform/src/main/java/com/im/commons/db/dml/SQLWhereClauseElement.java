package com.im.commons.db.dml;

/**
 * A condition of a WHERE clause.
 */
public interface SQLWhereClauseElement {

    /** Writes the condition in the SQL of the encoder's database. */
    void appendTo(StringBuilder sb, TermEncoder encoder);
}
