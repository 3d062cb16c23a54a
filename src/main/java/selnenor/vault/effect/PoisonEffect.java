/*
 * Applies poison damage over time, ticking every tick and choosing between two modes by whether
 * ServerVaults.get returns an empty result for the entity's level. registerSource stores the
 * attacker's UUID in the poisoned entity's persistent data, and each tick resolves that UUID back
 * to an entity in the ServerLevel to build the DamageSource. Outside vaults, single hits of 1 land
 * at an interval set by the amplifier. Inside vaults, a shotgun attack runs every 20 ticks. Both
 * modes clear the stored source on the effect's last tick.
 */
package selnenor.vault.effect;

import selnenor.vault.event.ActiveFlags;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundPlayerLastDamageSourceMessage;
import selnenor.vault.util.damage.DamageUtil;
import selnenor.vault.util.damage.PlayerDamageHelper;
import selnenor.vault.world.data.ServerVaults;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkDirection;

/**
 * Poison: periodic damage over time.
 * 
 * While a player is the poison source, the damage runs under {@link ActiveFlags#IS_AP_ATTACKING}
 * and {@link ActiveFlags#IS_EFFECT_ATTACKING}.
 *
 * While outside of a vault, we simply use the source of the last poison damage and apply
 * it periodically to the poisoned target.
 * 
 * While within a vault, we do a shotgun attack once per second.
 *
 */
public class PoisonEffect extends MobEffect
{
    // The UUID of the entity that applied the most recent poison to our entity.
    private static final String POISON_SOURCE_KEY = "VaultPoisonSource";

    public PoisonEffect(ResourceLocation registryName)
    {
        super(MobEffectCategory.HARMFUL, 0x4E9331);
        this.setRegistryName(registryName);
    }

    /**
     * A null attacker is ignored and any previously stored source stays; a non-null one overwrites
     * it, so the most recent poisoner wins.
     */
    public static void registerSource(LivingEntity poisonedEntity, Entity attacker)
    {
        if (attacker != null) {
            poisonedEntity.getPersistentData().m_128362_(POISON_SOURCE_KEY, attacker.m_142081_());
        }
    }

    @Nullable
    private static UUID poisonSourceOf(LivingEntity poisonedEntity)
    {
        CompoundTag data = poisonedEntity.getPersistentData();
        // Null when no source was ever registered or it has been forgotten; the caller then falls
        // back to f_19319_.
        return data.m_128403_(POISON_SOURCE_KEY) ? data.m_128342_(POISON_SOURCE_KEY) : null;
    }

    private static void forgetPoisonSource(LivingEntity poisonedEntity)
    {
        poisonedEntity.getPersistentData().m_128473_(POISON_SOURCE_KEY);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier)
    {
        // Always return true so the status effect is ticked every tick.
        return true;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier)
    {
        var instanceMaybe = entity.m_21124_(this);
        if (instanceMaybe == null) {
            // Effect is not active, let it expire.
            return;
        }

        final int duration = instanceMaybe.m_19557_();
        UUID poisonSourceUUID = poisonSourceOf(entity);
        final DamageSource source;
        // The UUID can only be resolved on a ServerLevel; on any other level, or with no stored
        // UUID, the generic f_19319_ source is used.
        if (poisonSourceUUID != null && entity.f_19853_ instanceof ServerLevel) {
            var sourceEntity = ((ServerLevel) entity.f_19853_).m_8791_(poisonSourceUUID);
            // A player source and a non-player living source are built by different DamageSource
            // factories; an attacker that can no longer be found in the level, or is not a living
            // entity, falls back to f_19319_.
            if (sourceEntity instanceof ServerPlayer) {
                source = DamageSource.m_19344_((ServerPlayer) sourceEntity);
            } else if (sourceEntity instanceof LivingEntity) {
                source = DamageSource.m_19370_((LivingEntity) sourceEntity);
            } else {
                source = DamageSource.f_19319_;
            }
        } else {
            source = DamageSource.f_19319_;
        }

        if (ServerVaults.get(entity.f_19853_).isEmpty()) {
            // The interval halves with each amplifier level: 0 gives 25 ticks, 1 gives 12, 2 gives
            // 6, 3 gives 3, 4 gives 1, and 5 or more shifts to 0, which takes the branch below and
            // hits every tick.
            final int delay = 25 >> amplifier;

            boolean shouldHit = true;
            if (delay > 0) {
                // The hit lands whenever the remaining duration is a multiple of the interval, so
                // with amplifier 1 it lands at durations 24, 12 and so on.
                shouldHit = duration % delay == 0;
            }

            // No hit is made while m_21223_ is at or below 1.0.
            if (shouldHit && entity.m_21223_() > 1.0F) {
                Runnable poisonHit = () -> PoisonKnockbackHandler.runWithoutKnockback(entity, () -> {
                    entity.m_6469_(source, 1);
                    if (!entity.f_19853_.f_46443_ && entity instanceof ServerPlayer targetPlayer) {
                        // The target player's client is sent f_19319_ as the last damage source,
                        // not the attacker-bearing source used for the hit.
                        ModNetwork.CHANNEL.sendTo(new ClientboundPlayerLastDamageSourceMessage(DamageSource.f_19319_),
                                targetPlayer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
                    }
                });
                // With a player attacker the hit runs under both flags, nested so that
                // IS_AP_ATTACKING wraps IS_EFFECT_ATTACKING.
                if (source.m_7639_() instanceof ServerPlayer) {
                    ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() -> ActiveFlags.IS_EFFECT_ATTACKING.runIfNotSet(poisonHit));
                } else {
                    ActiveFlags.IS_EFFECT_ATTACKING.runIfNotSet(poisonHit);
                }
            }

            // Clearing on the last tick stops a later poison that was applied without
            // registerSource from reusing this attacker.
            if (duration <= 1) {
                forgetPoisonSource(entity);
            }
            return;
        }

        // In a vault the hit fires when the remaining duration is a multiple of 20 ticks, and each
        // hit deals amplifier + 1, so amplifier 2 deals 3.
        if (duration % 20 == 0) {
            Runnable poisonHit = () -> PoisonKnockbackHandler.runWithoutKnockback(entity, () -> {
                DamageUtil.shotgunAttack(entity, e -> {
                    e.m_6469_(source, amplifier + 1);
                    if (!e.f_19853_.f_46443_ && e instanceof ServerPlayer targetPlayer) {
                        ModNetwork.CHANNEL.sendTo(new ClientboundPlayerLastDamageSourceMessage(DamageSource.f_19319_),
                                targetPlayer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
                    }
                    Entity attacker = source.m_7639_();
                    if (attacker instanceof ServerPlayer serverPlayer) {
                        // Each entity hit by the shotgun attack may grant the attacking player
                        // mana, limited by the helper to once per target per second.
                        PlayerDamageHelper.grantPoisonManaAtMostOncePerTargetPerSecond(serverPlayer, e);
                    }
                });
            });
            if (source.m_7639_() instanceof ServerPlayer) {
                ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() -> ActiveFlags.IS_EFFECT_ATTACKING.runIfNotSet(poisonHit));
            } else {
                // A non-player source runs the hit directly, without either flag.
                poisonHit.run();
            }
        }

        if (duration <= 1) {
            forgetPoisonSource(entity);
        }
    }
}
