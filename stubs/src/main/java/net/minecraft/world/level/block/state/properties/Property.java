// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.state.properties.Property (only what the mod uses).
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * Properties compare by identity here; Minecraft's compare by name and class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String m_61708_() {
        return this.name;
    }

    public Class<T> m_61709_() {
        return this.clazz;
    }

    public abstract Collection<T> m_6908_();

    public abstract String m_6940_(T value);

    public abstract Optional<T> m_6215_(String value);

    @Override
    public String toString() {
        return this.name;
    }
}
