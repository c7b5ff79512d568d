/*
 * Local matcher that accepts only a null field value; its text reads "= NULL".
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.spi.LocalFieldMatcher;

final class IsNull implements LocalFieldMatcher {

    @Override
    public boolean match(Object fieldValue) {
        return fieldValue == null;
    }

    @Override
    public String toString() {
        return "= NULL";
    }
}
