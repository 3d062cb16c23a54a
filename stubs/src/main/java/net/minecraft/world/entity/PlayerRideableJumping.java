// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.PlayerRideableJumping (only what the mod uses).
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    boolean m_7132_();
}
