// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.ClickType (only what the mod uses).
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
