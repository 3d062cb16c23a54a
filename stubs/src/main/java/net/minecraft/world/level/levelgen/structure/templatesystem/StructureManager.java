// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.levelgen.structure.templatesystem.StructureManager (only what the mod uses).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureManager {
}
