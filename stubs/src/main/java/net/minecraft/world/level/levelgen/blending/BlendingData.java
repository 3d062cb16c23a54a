// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.levelgen.blending.BlendingData (only what the mod uses).
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
