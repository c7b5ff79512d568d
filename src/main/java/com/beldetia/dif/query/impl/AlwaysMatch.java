/*
 * Local field matcher that accepts every value, null included; toString labels it for display.
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.spi.LocalFieldMatcher;

final class AlwaysMatch implements  LocalFieldMatcher{

    @Override
    public boolean match(Object fieldValue) {
       return true;
    }

    @Override
    public String toString() {
        return "always match";
    }

}
