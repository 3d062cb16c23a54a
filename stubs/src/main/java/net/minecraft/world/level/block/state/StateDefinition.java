// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.state.StateDefinition (only what the mod uses).
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final ImmutableSortedMap<String, Property<?>> propertiesByName;
    private final ImmutableList<S> states;

    protected StateDefinition(O owner, Factory<O, S> factory, Map<String, Property<?>> properties) {
        this.owner = owner;
        this.propertiesByName = ImmutableSortedMap.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : this.propertiesByName.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();
        ImmutableList.Builder<S> list = ImmutableList.builder();
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            S state = factory.create(owner, ImmutableMap.copyOf(combo));
            state.siblings = byValues;
            byValues.put(new HashMap<>(combo), state);
            list.add(state);
        }
        this.states = list.build();
    }

    public ImmutableList<S> m_61056_() {
        return this.states;
    }

    public S m_61090_() {
        return this.states.get(0);
    }

    public O m_61091_() {
        return this.owner;
    }

    public Collection<Property<?>> m_61092_() {
        return this.propertiesByName.values();
    }

    public Property<?> m_61081_(String name) {
        return this.propertiesByName.get(name);
    }

    public interface Factory<O, S> {
        S create(O owner, ImmutableMap<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new HashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Only duplicate names are rejected here. Minecraft's builder also rejects properties with
         * fewer than two values and names that fail its naming pattern.
         */
        public Builder<O, S> m_61104_(Property<?>... properties) {
            for (Property<?> property : properties) {
                if (this.properties.containsKey(property.m_61708_())) {
                    throw new IllegalArgumentException(this.owner + " has duplicate property " + property.m_61708_());
                }
                this.properties.put(property.m_61708_(), property);
            }
            return this;
        }

        /**
         * Minecraft's create also takes a function for the owner's default state; here only the
         * factory is given.
         */
        public StateDefinition<O, S> m_61101_(Factory<O, S> factory) {
            return new StateDefinition<>(this.owner, factory, this.properties);
        }
    }
}
