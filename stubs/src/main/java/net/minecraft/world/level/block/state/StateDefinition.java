// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition (host type): only what OmniControl calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** All states of one owner: the cartesian product of its properties' values. */
public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final Map<String, Property<?>> properties;
    private final List<S> states;

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        // Properties keep the order they were added in this stub, unlike the game, which sorts
        // them by name, so the state order and what any() returns can differ.
        this.properties = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos)
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                    copy.put(property, value);
                    next.add(copy);
                }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> table = new HashMap<>();
        List<S> built = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            S state = factory.create(owner, combo);
            table.put(combo, state);
            built.add(state);
        }
        Map<Map<Property<?>, Comparable<?>>, S> frozen = Map.copyOf(table);
        for (S state : built) state.setTable(frozen);
        this.states = List.copyOf(built);
    }

    public S any() { return states.getFirst(); }
    public List<S> getPossibleStates() { return states; }
    public Property<?> getProperty(String name) { return properties.get(name); }

    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        /**
         * Only duplicate names are rejected in this stub, unlike the game, which also checks the
         * name's characters and that a property has at least two values.
         */
        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.containsKey(property.getName()))
                    throw new IllegalArgumentException(owner + " has duplicate property " + property.getName());
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
