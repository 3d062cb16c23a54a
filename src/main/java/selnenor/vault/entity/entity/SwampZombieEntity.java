/*
 * A zombie with its own sounds that, on the server, poisons the players EntityHelper.getNearby
 * finds within the configured range, at most once per 200 game ticks.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModSounds;
import selnenor.vault.util.EntityHelper;

import javax.annotation.Nonnull;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class SwampZombieEntity extends Zombie {
    public long prevPuffTick = 0L;
    private static final long POISON_INTERVAL_TICKS = 200L;
    /**
     * Starting at -200 lets the first check pass at once: at game time 0, 0 - (-200) = 200, which
     * is not below 200.
     */
    private long lastPoisonTick = -200L;

    public SwampZombieEntity(EntityType<? extends Zombie> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.OVERGROWN_ZOMBIE_IDLE;
    }

    @Override
    public int m_8100_() {
        return 240;
    }

    @Nonnull
    @Override
    protected SoundEvent m_7660_() {
        return ModSounds.OVERGROWN_ZOMBIE_STEP;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return ModSounds.OVERGROWN_ZOMBIE_HURT;
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.OVERGROWN_ZOMBIE_DEATH;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.f_19853_.m_5776_()) return;

        // Uses the level's game time rather than the mob's own tickCount, so the interval follows
        // the level clock.
        long gameTime = this.f_19853_.m_46467_();

        if (gameTime - this.lastPoisonTick < POISON_INTERVAL_TICKS) return;

        var config = ModConfigs.VAULT_ENTITIES.getSwampZombieEffect();
        var nearbyPlayers = EntityHelper.getNearby(this.f_19853_, this.m_142538_(),
                config.getRange(), Player.class);

        // The timer resets only when someone is in range, so a player who walks up to an idle
        // zombie is poisoned on that very tick.
        if (nearbyPlayers.isEmpty()) return;

        this.lastPoisonTick = gameTime;

        nearbyPlayers.forEach(player -> {
            // Both flags are true, making the effect ambient and visible, with duration and
            // amplifier taken from config.
            player.m_7292_(new MobEffectInstance(
                    ModEffects.POISON,
                    config.getEffectDuration(),
                    config.getEffectAmplifier(),
                    true,
                    true
            ));
        });
    }
}
