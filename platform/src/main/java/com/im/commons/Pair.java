/*
 * Holds two values in final fields, built only through of; equality and hash code are taken from
 * both values, so two pairs with equal members are interchangeable as map keys.
 */
package com.im.commons;

import java.util.Objects;

/**
 * Two values held together.
 */
public final class Pair<T0, T1> {

    public final T0 first;
    public final T1 second;

    private Pair(T0 first, T1 second) {
        this.first = first;
        this.second = second;
    }

    public static <T0, T1> Pair<T0, T1> of(T0 first, T1 second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(Object obj) {
        // Nulls compare equal to nulls.
        return obj instanceof Pair<?, ?> other && Objects.equals(first, other.first)
                && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
