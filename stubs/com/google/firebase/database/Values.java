/*
 * Part of the stand-in for the Firebase Realtime Database: how values are stored and read back.
 * Integral numbers are kept as Long and others as Double, maps as sorted maps, as the real client
 * hands them back.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Values {

    private Values() {
    }

    /** The stored form of a value given to setValue; null removes. */
    static Object store(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            Number n = (Number) value;
            double d = n.doubleValue();
            if (value instanceof Double || value instanceof Float) return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
            return n.longValue();
        }
        if (value instanceof Map || value instanceof List) {
            TreeMap<String, Object> map = new TreeMap<>();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    Object v = store(e.getValue());
                    if (v != null) map.put(String.valueOf(e.getKey()), v);
                }
            } else {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    Object v = store(list.get(i));
                    if (v != null) map.put(String.valueOf(i), v);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // Any other object is rejected here, whereas the real client maps plain Java objects
        // through their bean properties.
        throw new DatabaseException("Serializing values of type " + value.getClass().getName() + " is not supported");
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
        return map;
    }

    /** The form getValue() hands out: maps as HashMap. */
    static Object plain(Object node) {
        // Stored lists come back as HashMap here; the real client hands back a List when the keys
        // look like array indices.
        if (!(node instanceof Map)) return node;
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), plain(e.getValue()));
        return map;
    }

    static boolean same(Object a, Object b) {
        return Objects.equals(a, b);
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        if (value == null) return null;
        Class<?> boxed = type;
        if (type == boolean.class) boxed = Boolean.class;
        else if (type == long.class) boxed = Long.class;
        else if (type == int.class) boxed = Integer.class;
        else if (type == double.class) boxed = Double.class;
        if (boxed == Object.class) return (T) plain(value);
        if (boxed.isInstance(value) && !(value instanceof Map)) return (T) value;
        if (value instanceof Number) {
            Number n = (Number) value;
            if (boxed == Long.class) return (T) Long.valueOf(n.longValue());
            if (boxed == Integer.class) return (T) Integer.valueOf(n.intValue());
            if (boxed == Double.class) return (T) Double.valueOf(n.doubleValue());
        }
        if (value instanceof Map && Map.class.isAssignableFrom(boxed)) return (T) plain(value);
        // A map asked for as a custom class throws here; the real client fills such a class from
        // the map.
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getSimpleName());
    }
}
