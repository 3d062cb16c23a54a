// Stand-in for Minecraft 1.18.2: net.minecraft.util.profiling.ProfilerFiller (only what the mod uses).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    default void m_6180_(String name) {
    }

    default void m_7238_() {
    }

    /** incrementCounter */
    default void m_6525_(java.util.function.Supplier<String> name) {
    }
}
