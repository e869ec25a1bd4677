package com.belsatro.models;

/**
 * Mutable pair without equals or hashCode, so instances compare by reference.
 */
public class TwoThings<T, K> {
    public T one;
    public K two;

    public TwoThings(T one, K two) {
        this.one = one;
        this.two = two;
    }
}
