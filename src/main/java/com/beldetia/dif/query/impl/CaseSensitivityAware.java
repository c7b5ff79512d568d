/*
 * Base for comparison matchers that test a field value against one stored operand. The stored
 * operand, at construction, and each field value, at match time, go through the same
 * preprocessing. When case-insensitive matching is requested, that preprocessing lower-cases text,
 * so a stored "ABC" and a tested "Abc" both compare as "abc". Subclasses only implement matchImpl
 * on the preprocessed value.
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.spi.LocalFieldMatcher;

abstract class CaseSensitivityAware<T> implements LocalFieldMatcher {

    private final boolean caseInsensitive;
    private final T otherValue;

    CaseSensitivityAware(boolean caseInsensitive, T otherValue) {
        this.caseInsensitive = caseInsensitive;
        this.otherValue = (T) preprocess(caseInsensitive, otherValue);
    }

    @Override
    public final boolean match(Object fieldValue) {
        return matchImpl(preprocess(caseInsensitive, fieldValue));
    }

    protected final T getOtherValue() {
        return otherValue;
    }

    /**
     * With case insensitivity on, any non-String operand, null included, is rejected with
     * IllegalArgumentException, either from the constructor or from match.
     */
    private static Object preprocess(boolean caseInsensitive, Object operand) {
        if (caseInsensitive) {
            if (operand instanceof String) {
                return ((String) operand).toLowerCase();
            } else {
                throw new IllegalArgumentException("Case insensitivity is supported only for text values. Got " + operand);
            }
        } else {
            return operand;
        }
    }

    protected abstract boolean matchImpl(Object fieldValue);

    static final class GreaterThan extends CaseSensitivityAware<Comparable> {

        GreaterThan(boolean caseInsensitive, Comparable otherValue) {
            super(caseInsensitive, otherValue);
        }

        @Override
        protected boolean matchImpl(Object fieldValue) {
            // The test is reversed: a stored 5 against a field 7 gives 5.compareTo(7) < 0, so the
            // field matches when it is greater than the stored value.
            return getOtherValue().compareTo(fieldValue) < 0;
        }

        @Override
        public String toString() {
            return "> " + getOtherValue();
        }

    }

    static final class LessThan extends CaseSensitivityAware<Comparable> {

        LessThan(boolean caseInsensitive, Comparable otherValue) {
            super(caseInsensitive, otherValue);
        }

        @Override
        protected boolean matchImpl(Object fieldValue) {
            // The field matches when it is strictly less than the stored value, since the
            // comparison is made from the stored side.
            return getOtherValue().compareTo(fieldValue) > 0;
        }

        @Override
        public String toString() {
            return "< " + getOtherValue();
        }

    }

    static final class Equals extends CaseSensitivityAware<Object> {

        Equals(boolean caseInsensitive, Object otherValue) {
            super(caseInsensitive, otherValue);
        }

        @Override
        protected boolean matchImpl(Object fieldValue) {
            // Called on the stored value, which therefore must be non-null.
            return getOtherValue().equals(fieldValue);
        }

        @Override
        public String toString() {
            return "= " + getOtherValue();
        }

    }

    static final class GreaterThanOrEqual extends CaseSensitivityAware<Comparable> {

        GreaterThanOrEqual(boolean caseInsensitive, Comparable comparable) {
            super(caseInsensitive, comparable);
        }

        @Override
        protected boolean matchImpl(Object fieldValue) {
            // With a stored 5, a field 5 gives 0 and a field 7 gives a negative result, and both
            // match.
            return getOtherValue().compareTo(fieldValue) <= 0;
        }

        @Override
        public String toString() {
            return ">= " + getOtherValue();
        }

    }

    static final class LessThanOrEqual extends CaseSensitivityAware<Comparable> {

        LessThanOrEqual(boolean caseInsensitive, Comparable comparable) {
            super(caseInsensitive, comparable);
        }

        @Override
        protected boolean matchImpl(Object fieldValue) {
            // The field matches when it is at most the stored value.
            return getOtherValue().compareTo(fieldValue) >= 0;
        }

        @Override
        public String toString() {
            return "<= " + getOtherValue();
        }

    }

}
