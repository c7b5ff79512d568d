/*
 * Local matcher that accepts a Boolean true value.
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.spi.LocalFieldMatcher;

final class IsTrue implements LocalFieldMatcher {

    @Override
    public boolean match(final Object fieldValue) {
        // A null value throws NullPointerException and a non-Boolean one throws
        // ClassCastException.
        return (Boolean) fieldValue;
    }

    @Override
    public String toString() {
        return "= true";
    }
}
