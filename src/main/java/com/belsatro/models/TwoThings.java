package com.belsatro.models;

/**
 * A mutable pair of values.
 */
public class TwoThings<T, K> {
    public T one;
    public K two;

    public TwoThings(T one, K two) {
        this.one = one;
        this.two = two;
    }
}
