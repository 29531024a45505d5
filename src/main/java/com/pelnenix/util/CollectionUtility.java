package com.pelnenix.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helpers for working with collections.
 */
public class CollectionUtility {

    /**
     * Decides whether an element is kept by {@link #filter(Collection, Predicate)}.
     */
    public interface Predicate<T> {

        /**
         * @return true to keep the item
         */
        boolean apply(T item);
    }

    /**
     * Returns a new collection with the elements the predicate keeps, in the order of the given
     * collection. The given collection is not changed.
     */
    public static <T> Collection<T> filter(Collection<T> collection, Predicate<? super T> predicate) {
        // Always an ArrayList, so order and duplicates follow the input's iteration even when
        // given a Set. An empty input gives an empty list.
        Collection<T> kept = new ArrayList<T>();
        for (T item : collection) {
            if (predicate.apply(item)) {
                kept.add(item);
            }
        }
        return kept;
    }
}
