/*
 * A TreeSet ordered by String.CASE_INSENSITIVE_ORDER, so strings that differ only in case count as
 * one element.
 */
package com.im.commons.util;

import java.util.Collection;
import java.util.TreeSet;

/**
 * A sorted set of strings that ignores case.
 */
public class CaseInsensitiveSet extends TreeSet<String> {

    private static final long serialVersionUID = 1L;

    public CaseInsensitiveSet() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public CaseInsensitiveSet(Collection<String> values) {
        this();
        // When values differ only in case, the first one added stays and the later ones are
        // dropped.
        addAll(values);
    }
}
