// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.narration.NarrationSupplier (only what the mod uses).
package net.minecraft.client.gui.narration;

public interface NarrationSupplier {
    void m_142291_(NarrationElementOutput output);
}
