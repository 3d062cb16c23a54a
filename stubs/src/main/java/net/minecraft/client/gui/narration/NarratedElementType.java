// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.narration.NarratedElementType (only what the mod uses).
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
