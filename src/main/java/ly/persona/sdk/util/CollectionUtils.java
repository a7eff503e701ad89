/*
 * Answers emptiness questions for lists, collections, maps and SparseArrays, and returns a list's
 * first element or null.
 */
package ly.persona.sdk.util;

import android.util.SparseArray;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Null-safe emptiness checks; a null container counts as empty.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean isNotEmpty(SparseArray<?> array) {
        return array != null && array.size() > 0;
    }

    /**
     * Returns null both for an empty list and for a list whose first element is null, so callers
     * cannot tell these apart.
     */
    public static <T> T first(List<T> list) {
        return isEmpty(list) ? null : list.get(0);
    }
}
