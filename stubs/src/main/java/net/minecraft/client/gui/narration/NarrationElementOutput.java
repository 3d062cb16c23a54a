// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.narration.NarrationElementOutput (only what the mod uses).
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    default void m_169146_(NarratedElementType type, Component contents) {
        this.m_169143_(type, contents.getString());
    }

    void m_169143_(NarratedElementType type, String contents);

    NarrationElementOutput m_142047_();
}
