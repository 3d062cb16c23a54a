// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.GameMasterBlock (only what the mod uses).
package net.minecraft.world.level.block;

public interface GameMasterBlock {
}
