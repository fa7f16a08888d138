// Stand-in for Minecraft's StateDefinition: every combination of a block's property values, one state each.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    private final O owner;
    private final Map<String, Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();
    private final List<S> states = new ArrayList<>();

    protected StateDefinition(O owner, Collection<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        Map<String, Property<?>> sorted = new TreeMap<>();
        for (Property<?> p : properties) sorted.put(p.getName(), p);
        this.properties = new LinkedHashMap<>(sorted);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : this.properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos)
                for (Comparable<?> value : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(combo);
                    m.put(p, value);
                    next.add(m);
                }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            S state = factory.create(owner, Map.copyOf(combo));
            state.definition = this;
            byValues.put(Map.copyOf(combo), state);
            states.add(state);
        }
    }

    public S any() { return states.get(0); }

    public List<S> getPossibleStates() { return states; }

    public Collection<Property<?>> getProperties() { return properties.values(); }

    S with(Map<Property<?>, Comparable<?>> values) { return byValues.get(values); }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> p : added) {
                // Only a repeated name is rejected; Minecraft's builder also rejects a property
                // whose name has disallowed characters or that has fewer than two possible values.
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException("Duplicate property " + p.getName() + " on " + owner);
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties.values(), factory);
        }
    }
}
