package com.im.commons.db.dml;

/**
 * Conditions joined by one logical operator.
 */
public interface SQLWhereClauseCompositeElement extends SQLWhereClauseElement {

    /** The logical operator. */
    enum Type {
        /**
         * The constant names are written into the SQL as the keywords.
         */
        AND, OR
    }

    Type getType();

    void addElement(SQLWhereClauseElement element);
}
