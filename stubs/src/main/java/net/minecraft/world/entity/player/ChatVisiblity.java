// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.player.ChatVisiblity (only what the mod uses).
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL,
    SYSTEM,
    HIDDEN
}
