// Stand-in for Minecraft 1.18.2: net.minecraft.world.Nameable (only what the mod uses).
package net.minecraft.world;

import net.minecraft.network.chat.Component;

import javax.annotation.Nullable;

public interface Nameable {
    /** getName */
    Component m_7755_();

    /** hasCustomName */
    default boolean m_8077_() {
        return this.m_7770_() != null;
    }

    /** getDisplayName */
    default Component m_5446_() {
        return this.m_7755_();
    }

    /** getCustomName */
    @Nullable
    default Component m_7770_() {
        return null;
    }
}
