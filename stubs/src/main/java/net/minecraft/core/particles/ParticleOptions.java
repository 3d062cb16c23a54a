// Stand-in for Minecraft 1.18.2: net.minecraft.core.particles.ParticleOptions (only what the mod uses).
package net.minecraft.core.particles;

import net.minecraft.network.FriendlyByteBuf;

public interface ParticleOptions {
    /** getType */
    ParticleType<?> m_6012_();

    /** writeToNetwork */
    void m_7711_(FriendlyByteBuf buf);

    /** writeToString */
    String m_5942_();
}
