// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.ExplosionDamageCalculator (only what the mod uses).
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
}
