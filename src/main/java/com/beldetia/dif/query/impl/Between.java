/*
 * Inclusive range matcher: a value matches when it is at least min and at most max, e.g. min 1 and
 * max 10 accept 1 and 10 but not 11.
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.spi.LocalFieldMatcher;

final class Between implements LocalFieldMatcher {

    private final CaseSensitivityAware.GreaterThanOrEqual lowerMatcher;
    private final CaseSensitivityAware.LessThanOrEqual upperMatcher;

    public Between(boolean caseInsensitive, Comparable min, Comparable max) {
        this.lowerMatcher = new CaseSensitivityAware.GreaterThanOrEqual(caseInsensitive, min);
        this.upperMatcher = new CaseSensitivityAware.LessThanOrEqual(caseInsensitive, max);
    }

    @Override
    public boolean match(Object fieldValue) {
        // Short-circuits, so the upper bound is not checked once the lower one fails.
        return lowerMatcher.match(fieldValue) && upperMatcher.match(fieldValue);
    }

}
