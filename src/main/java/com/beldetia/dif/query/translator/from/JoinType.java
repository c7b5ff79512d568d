/*
 * Join kinds the translator can request: inner or left outer.
 */
package com.beldetia.dif.query.translator.from;

public enum JoinType {
    INNER,
    LEFT,
}
