// Stand-in for Minecraft 1.18.2: net.minecraft.server.TickTask (only what the mod uses).
package net.minecraft.server;

public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    /** getTick */
    public int m_136254_() {
        return this.tick;
    }

    @Override
    public void run() {
        this.runnable.run();
    }
}
