// Stands in for the maker's shared-library class com.belbeno.lang.Pair (an immutable pair of two values).
package com.belbeno.lang;

public class Pair<A, B> {

    public Pair(final A a, final B b) {
        m_a = a;
        m_b = b;
    }

    public A getA() {
        return m_a;
    }

    public B getB() {
        return m_b;
    }

    private final A m_a;
    private final B m_b;
}
