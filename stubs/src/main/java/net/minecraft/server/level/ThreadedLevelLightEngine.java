// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.ThreadedLevelLightEngine (only what the mod uses).
package net.minecraft.server.level;

public class ThreadedLevelLightEngine {
}
