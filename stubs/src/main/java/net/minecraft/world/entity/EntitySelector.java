// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.EntitySelector (only what the mod uses).
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

import java.util.function.Predicate;

public final class EntitySelector {
    public static final Predicate<Entity> f_20406_ = entity -> !(entity instanceof Player player) || !player.m_5833_() && !player.m_7500_();
    public static final Predicate<Entity> f_20408_ = entity -> !entity.m_5833_();

    private EntitySelector() {
    }
}
