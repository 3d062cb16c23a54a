// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.ClickAction (only what the mod uses).
package net.minecraft.world.inventory;

public enum ClickAction {
    PRIMARY,
    SECONDARY
}
