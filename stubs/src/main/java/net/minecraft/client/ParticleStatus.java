// Stand-in for Minecraft 1.18.2: net.minecraft.client.ParticleStatus (only what the mod uses).
package net.minecraft.client;

public enum ParticleStatus {
    ALL(0, "options.particles.all"),
    DECREASED(1, "options.particles.decreased"),
    MINIMAL(2, "options.particles.minimal");

    private final int id;
    private final String key;

    ParticleStatus(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int m_35965_() {
        return this.id;
    }

}
