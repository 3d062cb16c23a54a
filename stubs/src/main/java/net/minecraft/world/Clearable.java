// Stand-in for Minecraft 1.18.2: net.minecraft.world.Clearable (only what the mod uses).
package net.minecraft.world;

public interface Clearable {
    /** clearContent */
    void m_6211_();

    /** tryClear */
    static void m_18908_(Object object) {
        if (object instanceof Clearable clearable) {
            clearable.m_6211_();
        }
    }
}
