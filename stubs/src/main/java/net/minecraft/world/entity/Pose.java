// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.Pose (only what the mod uses).
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SPIN_ATTACK,
    CROUCHING,
    LONG_JUMPING,
    DYING
}
