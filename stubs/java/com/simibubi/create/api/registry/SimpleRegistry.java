// Stand-in for Create's SimpleRegistry: a map from an object to the value registered for it.
package com.simibubi.create.api.registry;

import java.util.HashMap;
import java.util.Map;

public class SimpleRegistry<K, V> {
    private final Map<K, V> entries = new HashMap<>();

    public void register(K key, V value) { entries.put(key, value); }

    public V get(K key) { return entries.get(key); }
}
