/*
 * Holds a configuration tree of nested maps and lists and hands it out only as a deep copy. toMap
 * walks the tree: copyMap rebuilds each map, and copyValue recurses into maps and lists while
 * passing every other value through by reference. The constructor keeps its map by reference, and
 * of() copies only the top level, so nested values stay shared with the caller until toMap copies
 * them.
 */
package com.renlalio.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A loaded configuration: a map of keys to plain values, lists and nested maps, as Gson reads
 * them from JSON.
 */
public final class ConfigSection {

    /**
     * Read only by toMap, so changes the caller later makes to the map given to the constructor
     * show up in later toMap results.
     */
    private final Map<String, Object> data;

    /**
     * The given map is kept as it is, not copied.
     */
    public ConfigSection(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Create a section with no keys.
     */
    public static ConfigSection empty() {
        return new ConfigSection(new LinkedHashMap<>());
    }

    /**
     * Create a section from a Map. The outer map is copied, so an immutable map such as Map.of
     * can be passed.
     */
    public static ConfigSection of(Map<String, Object> data) {
        // Nested maps and lists inside data are not copied here; only toMap copies them.
        return new ConfigSection(new LinkedHashMap<>(data));
    }

    /**
     * A deep copy of the content: nested maps and lists are copied, other values are shared.
     * Changing the returned map does not change this section.
     */
    public Map<String, Object> toMap() {
        return copyMap(data);
    }

    @SuppressWarnings("unchecked")
    private static Object copyValue(Object value) {
        // The cast is unchecked, so key types are never tested at runtime; whatever keys a nested
        // map holds are copied as they are.
        if (value instanceof Map) {
            return copyMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            // An immutable list such as List.of comes back as a modifiable ArrayList, and each
            // element is copied in turn, so maps inside lists are copied too.
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                copy.add(copyValue(item));
            }
            return copy;
        }
        // Anything else, including null, is returned as the same reference.
        return value;
    }

    private static Map<String, Object> copyMap(Map<String, Object> map) {
        // LinkedHashMap keeps the order in which the source map iterates, so keys come out in the
        // order they were read.
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            copy.put(entry.getKey(), copyValue(entry.getValue()));
        }
        return copy;
    }
}
