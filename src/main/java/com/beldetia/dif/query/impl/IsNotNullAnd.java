/*
 * Wraps another local matcher so that null field values never match and the delegate only sees
 * non-null values; its text is the delegate's.
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.spi.LocalFieldMatcher;

final class IsNotNullAnd implements LocalFieldMatcher {
    
    private final LocalFieldMatcher delegate;

    public IsNotNullAnd(LocalFieldMatcher delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public boolean match(Object fieldValue) {
        if (fieldValue == null) {
            return false;
        }
        return delegate.match(fieldValue);
    }
    
    @Override
    public String toString() {
        return delegate.toString();
    }
}
