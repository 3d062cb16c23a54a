/*
 * Defines a zombie variant with its own sounds, ambient block particles and a per-tick aura on
 * nearby players. Each tick, every player within the configured range has its freeze values set
 * and, on the server, gets the configured slowness refreshed, and a particle ring marks the aura's
 * edge.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.client.particles.VaultParticleDensity;
import selnenor.vault.config.VaultEntitiesConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModSounds;
import selnenor.vault.util.EntityHelper;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ShiverEntity extends Zombie {

    public ShiverEntity(EntityType<? extends Zombie> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.SHIVER_IDLE;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.SHIVER_HURT;
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.SHIVER_DEATH;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        // Particles appear only when the density roll passes and then on 7 of 10 random values,
        // about 70% of those ticks. They spawn 1.5 blocks above the feet with no motion.
        if (VaultParticleDensity.rollMobAmbientParticle(this.f_19853_)
                && this.f_19853_.f_46441_.nextInt(10) < 7) {
            BlockState blockState = Blocks.f_50449_.m_49966_();

            this.f_19853_.m_7106_(
                    new BlockParticleOption(ParticleTypes.f_123794_, blockState),
                    this.m_20185_(),
                    this.m_20186_() + 1.5,
                    this.m_20189_(),
                    0,
                    0,
                    0
            );
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The config is read every tick, so changes to range and effect take hold without
        // respawning the mob.
        VaultEntitiesConfig.AuraEffect config = ModConfigs.VAULT_ENTITIES.getShiverEffect();

        EntityHelper.getNearby(this.f_19853_, this.m_142538_(), config.getRange(), Player.class).forEach(player -> {
            player.f_146809_ = true;
            player.f_146808_ = true;
            player.m_146917_(Math.min(player.m_146891_(), player.m_146888_() + 1));

            if (!this.f_19853_.m_5776_()) {
                // Reapplied every tick in range, so the slowness keeps its full duration and ends
                // that long after the player leaves. The flags make it ambient, hide its particles
                // and show its icon.
                player.m_7292_(new MobEffectInstance(
                        ModEffects.SLOWNESS,
                        config.getEffectDuration(),
                        config.getEffectAmplifier(),
                        true,
                        false,
                        true
                ));
            }

            // ring of particles at the edge of the aura
            if (this.f_19853_.m_5776_() || this.f_19797_ % 10 >= 5) {
                // The ring is drawn on every client tick, but on the server only in ticks whose
                // age mod 10 is 5 to 9. It runs inside the per-player loop, so two nearby players
                // draw it twice and no players draw nothing.
                final int count = 15;
                float step = (float) (Math.PI * 2.0) / count;
                for (int i = 0; i < count; i++) {
                    // Fifteen points 2π / 15 radians (24 degrees) apart, each a range-length
                    // vector rotated about the vertical axis around the mob, placed 0.1 above its
                    // feet and drifting upward.
                    Vec3 offset = new Vec3(config.getRange(), 0.0, 0.0).m_82524_(i * step);
                    Vec3 pPos = this.m_20182_().m_82549_(offset);
                    this.f_19853_.m_7106_(
                            ParticleTypes.f_175821_,
                            pPos.f_82479_, pPos.f_82480_ + 0.1F, pPos.f_82481_,
                            0, 0.1, 0
                    );
                }
            }
        });
    }
}
