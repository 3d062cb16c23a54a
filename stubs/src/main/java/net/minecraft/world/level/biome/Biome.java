// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.biome.Biome (only what the mod uses).
package net.minecraft.world.level.biome;

import net.minecraftforge.registries.ForgeRegistryEntry;

public final class Biome extends ForgeRegistryEntry<Biome> {
}
