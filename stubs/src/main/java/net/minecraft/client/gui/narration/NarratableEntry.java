// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.narration.NarratableEntry (only what the mod uses).
package net.minecraft.client.gui.narration;

public interface NarratableEntry extends NarrationSupplier {
    NarrationPriority m_142684_();

    default boolean m_142518_() {
        return true;
    }

    enum NarrationPriority {
        NONE, HOVERED, FOCUSED;

    }
}
