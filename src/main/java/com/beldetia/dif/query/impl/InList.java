/*
 * Matches a field value locally when it equals any value in a given list. It builds one Equals
 * matcher per value with the chosen case sensitivity and checks them in list order.
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.spi.LocalFieldMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

final class InList implements LocalFieldMatcher {

    private final List<? extends LocalFieldMatcher> matchers;

    public InList(boolean caseInsensitive, List<?> valuesList) {
        final ImmutableList.Builder<LocalFieldMatcher> builder = ImmutableList.builder();
        for (Object value : valuesList) {
            // A null element aborts construction with a NullPointerException.
            builder.add(new CaseSensitivityAware.Equals(caseInsensitive, 
                    Preconditions.checkNotNull(value, "Unexpected NULL element in the values list")));
        }
        this.matchers = builder.build();
    }
    
    @Override
    public boolean match(Object fieldValue) {
        for (LocalFieldMatcher matcher : matchers) {
            if (matcher.match(fieldValue)) {
                return true;
            }
        }
        // Reached only when no matcher accepts the value, so an empty list matches nothing.
        return false;
    }
    
    @Override
    public String toString() {
        return Joiner.on(" OR ").join(matchers);
    }
}
