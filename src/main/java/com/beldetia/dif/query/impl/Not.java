/*
 * Inverts another local matcher's result, passing every value, null included, to the delegate, and
 * prefixes its text with "!".
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.spi.LocalFieldMatcher;

final class Not implements LocalFieldMatcher {
    
    private final LocalFieldMatcher delegate;

    Not(final LocalFieldMatcher delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean match(Object fieldValue) {
        return !delegate.match(fieldValue);
    }

    @Override
    public String toString() {
        return "!" + delegate.toString();
    }
}
