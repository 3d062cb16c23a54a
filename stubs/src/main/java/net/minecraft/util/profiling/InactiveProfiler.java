// Stand-in for Minecraft 1.18.2: net.minecraft.util.profiling.InactiveProfiler (only what the mod uses).
package net.minecraft.util.profiling;

public class InactiveProfiler implements ProfilerFiller {
    /** INSTANCE */
    public static final InactiveProfiler f_18554_ = new InactiveProfiler();

    private InactiveProfiler() {
    }

    @Override
    public void m_6180_(String name) {
    }

    @Override
    public void m_7238_() {
    }
}
