/*
 * An ArrayList of strings whose indexOf, contains and remove(Object) match values while ignoring
 * case.
 */
package com.im.commons.util;

import java.util.ArrayList;

/**
 * A list of strings whose lookups and removals by value ignore case.
 */
public class CaseInsensitiveList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    @Override
    public int indexOf(Object o) {
        for (int i = 0; i < size(); i++) {
            // A non-string argument matches only when it is null and the element is null;
            // indexOf("abc") finds "ABC".
            if (o instanceof String s ? s.equalsIgnoreCase(get(i)) : o == null && get(i) == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public boolean remove(Object o) {
        int i = indexOf(o);
        if (i < 0) {
            return false;
        }
        // The int overload removes only the first case-insensitive match.
        remove(i);
        return true;
    }
}
