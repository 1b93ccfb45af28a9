// Stands in for the maker's shared-library class com.belbeno.lang.Collections (small collection factories).
package com.belbeno.lang;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Collections {

    /**
     * A mutable map holding the one given entry.
     */
    public static <K, V> Map<K, V> mapOf(final K key, final V value) {
        final Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * A mutable set of the given values, in their given order.
     */
    @SafeVarargs
    public static <T> Set<T> setOf(final T... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    private Collections() {
    }
}
