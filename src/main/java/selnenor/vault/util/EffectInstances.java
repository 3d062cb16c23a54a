/*
 * Builds MobEffectInstance objects for ModEffects.NO_AI with no particles flag set. An m_19552_
 * override also sends a StunnedParticleMessage to the entity and to the clients tracking it, then
 * hands control to the normal MobEffectInstance logic.
 */
package selnenor.vault.util;

import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.StunnedParticleMessage;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public class EffectInstances {
    /**
     * Amplifier defaults to 1, so stunning(d) is the same as stunning(d, 1).
     */
    public static MobEffectInstance stunning(int duration) {
        return stunning(duration, 1);
    }

    public static MobEffectInstance stunning(int duration, int amplifier) {
        // Each call makes a fresh anonymous subclass, so every returned instance carries this
        // override.
        return new MobEffectInstance(ModEffects.NO_AI, duration, amplifier, false, false) {
            @Override
            public boolean m_19552_(@NotNull LivingEntity livingEntity, @NotNull Runnable callback) {
                // No packet goes out when m_21224_ is true. The Vec3 is built from m_20185_, from
                // m_20186_ plus m_20206_, and from m_20189_, and m_20205_ is sent alongside it.
                if (!livingEntity.m_21224_()) {
                    ModNetwork.CHANNEL.send(
                        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> livingEntity),
                        new StunnedParticleMessage(
                            new Vec3(
                                livingEntity.m_20185_(),
                                livingEntity.m_20186_() + livingEntity.m_20206_(),
                                livingEntity.m_20189_()
                            ),
                            livingEntity.m_20205_()
                        )
                    );
                }

                // The packet is sent before super runs, and super's result is returned unchanged.
                return super.m_19552_(livingEntity, callback);
            }
        };
    }
}
