/*
 * Casting grants the caster a STONEFALL mob effect. A static Forge listener then reacts when that
 * player lands. The effect is the only state linking cast and landing: on a fall of at least 3
 * blocks while it is active, every unlocked StonefallAbility in the player's tree knocks back
 * nearby living entities. Each pass may also schedule etching-driven stuns, calls
 * dealMeteorStrike, reduces fall damage and sends particles and sound. The radius and knockback
 * grow with fall distance. The listener never removes the effect, so every qualifying landing
 * during its duration triggers the strike again.
 */
package selnenor.vault.skill.ability.effect;

import selnenor.vault.VaultMod;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.EntityStunnedEvent;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.entity.EternalEntity;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.StonefallParticleMessage;
import selnenor.vault.skill.ability.effect.spi.AbstractStonefallAbility;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.util.EffectInstances;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.world.data.PlayerAbilitiesData;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registered on the Forge bus so the static on method receives LivingFallEvent.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class StonefallAbility extends AbstractStonefallAbility {

    /**
     * The stun is applied 10 ticks after the knockback rather than in the same tick.
     */
    private static final int CRUSHING_TREMOR_STUN_DELAY_TICKS = 10;

    public StonefallAbility(int unlockLevel, int learnPointCost, int regretPointCost,
                            int cooldownTicks, float manaCost, int durationTicks,
                            float knockbackMultiplier, float radius, float damageReduction) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, durationTicks,
                knockbackMultiplier, radius, damageReduction);
    }

    public StonefallAbility() {
    }

    @Override
    protected boolean canDoAction(SkillContext context) {
        // A recast is refused while the effect is still active, so the duration is never restarted
        // mid-effect. A source that is not a player can never cast.
        return context.getSource().as(ServerPlayer.class)
                .map(player -> !player.m_21023_(ModEffects.STONEFALL) && super.canDoAction(context))
                .orElse(false);
    }

    @Override
    protected ActionResult doAction(SkillContext context) {
        return context.getSource().as(ServerPlayer.class).map(player -> {
            // Amplifier 0, with ambient and particles off and the icon shown. The duration comes
            // from the superclass's per-player getDurationTicks.
            player.m_7292_(new MobEffectInstance(
                    ModEffects.STONEFALL, this.getDurationTicks(player), 0, false, false, true
            ));
            // The cooldown starts at cast time, not when the player lands.
            return ActionResult.successCooldownImmediate();
        }).orElse(ActionResult.fail());
    }

    @SubscribeEvent
    public static void on(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        MobEffectInstance effectInstance = player.m_21124_(ModEffects.STONEFALL);

        if (effectInstance == null) {
            return;
        }

        float dist = event.getDistance();

        Level level = player.f_19853_;

        // A fall shorter than 3 blocks does nothing and leaves fall damage unchanged, though the
        // effect stays active for a later fall.
        if (dist < 3.0F) {
            return;
        }

        PlayerAbilitiesData abilitiesData = PlayerAbilitiesData.get((ServerLevel) player.f_19853_);
        AbilityTree abilities = abilitiesData.getAbilities(player);
        // Each unlocked entry gets its own full pass of knockback, meteor strike, damage
        // multiplier, particles and sound.
        List<StonefallAbility> stonefallAbilities = abilities.getAll(StonefallAbility.class, Skill::isUnlocked);

        for (StonefallAbility ability : stonefallAbilities) {
            // Fall distance adds up to 8 blocks of radius: a 15-block fall adds 15/3.75 = 4, and
            // any fall of 30 blocks or more adds the full 8.
            float radius = ability.getRadius(player) + Mth.m_14036_(dist / 3.75F, 0.0F, 8.0F);
            List<LivingEntity> nearby = EntityHelper.getNearby(level, player.m_142538_(), radius, LivingEntity.class);
            // Other players are valid targets only inside a PvP vault. Outside any vault this
            // defaults to false.
            boolean allowPlayers = VaultUtils.getVault(player.f_19853_).map(VaultUtils::isPvPVault).orElse(false);

            // Eternals and pets are never hit.
            nearby.removeIf(mob -> mob instanceof EternalEntity || mob instanceof PetEntity
                    || (!allowPlayers && mob instanceof ServerPlayer));
            nearby.remove(player); // the caster is never a target

            nearby.forEach(mob -> {
                float distTo = mob.m_20270_(player);
                // Knockback falls off with distance: a 20-block fall against a mob 3 blocks away
                // gives 20/15 ≈ 1.33. The result is clamped to 0.75–2.5 and then scaled by the
                // ability's multiplier.
                float knockbackStrength = Mth.m_14036_(dist / (12.0F + distTo), 0.75F, 2.5F)
                        * ability.getKnockbackMultiplier();

                EntityHelper.knockbackWithStrength(mob, player, knockbackStrength);

                // The best STONE_FALL_STUN etching supplies a chance, a duration and an effect id.
                // The chance is rolled separately for each target.
                EtchingHelper.getBestEtching(player, EtchingGearAttributes.STONE_FALL_STUN).ifPresent(stack -> {
                    float chance = stack.getValue().getFirst();
                    int duration = stack.getValue().getSecond();
                    if (player.f_19853_.f_46441_.nextFloat() < chance) {
                        String effectId = stack.getValue().getThird();
                        // An empty effect id means the default NO_AI stun.
                        MobEffect stunEffect = ModEffects.NO_AI; // fallback default behaves as a "normal" stun
                        if (!effectId.isEmpty()) {
                            stunEffect = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.parse(effectId));
                            // An unknown effect id is logged and falls back to NO_AI, so a bad id
                            // never cancels the stun.
                            if (stunEffect == null) {
                                VaultMod.LOGGER.error("Unknown effect {} for StonefallStunEtching", effectId);
                                stunEffect = ModEffects.NO_AI;
                            }
                        }
                        // An effectively final copy, because the scheduled lambda cannot capture
                        // the reassigned local.
                        MobEffect finalStunEffect = stunEffect;
                        ServerScheduler.INSTANCE.scheduleForPlayer(player, CRUSHING_TREMOR_STUN_DELAY_TICKS, () -> {
                            // The target is checked again when the delayed task runs, because its
                            // state may have changed during the 10 ticks.
                            if (!mob.m_6084_()) {
                                return;
                            }

                            // Only the NO_AI path goes through EffectInstances.stunning and fires
                            // ENTITY_STUNNED. Custom effects raise no stun event.
                            if (finalStunEffect == ModEffects.NO_AI) {
                                mob.m_7292_(EffectInstances.stunning(duration));
                                CommonEvents.ENTITY_STUNNED.invoke(new EntityStunnedEvent.Data(player, mob));
                            } else {
                                // For custom effects, the duration is multiplied by 20 before
                                // flooring, so 2.5 becomes 50 ticks, applied at amplifier 1.
                                mob.m_7292_(new MobEffectInstance(finalStunEffect, Mth.m_14143_(duration * 20.0F), 1, false, false));
                            }
                        });
                    }
                });

            });

            // Receives the filtered list, so the meteor strike skips the same eternals, pets and
            // non-PvP players.
            dealMeteorStrike(player, nearby);
            // Damage reduction becomes the fall damage multiplier, clamped to 0–1: a reduction of
            // 0.3 gives 0.7, and 1.2 gives 0, which removes all fall damage.
            event.setDamageMultiplier(Mth.m_14036_(1.0F - ability.getDamageReduction(), 0.0F, 1.0F));

            // Sent to the player and everyone tracking them. The particles are centred 0.15 above
            // the feet and use the fall-boosted radius, so the visuals match the hit area.
            ModNetwork.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new StonefallParticleMessage(new Vec3(player.m_20185_(), player.m_20186_() + 0.15F, player.m_20189_()), radius)
            );

            // The same landing sound, volume and pitch are passed to both the level call and the
            // player call.
            player.f_19853_.m_6263_(player, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    ModSounds.STONEFALL_LANDING, SoundSource.PLAYERS, 0.1F, 0.75F);

            player.m_6330_(
                    ModSounds.STONEFALL_LANDING, SoundSource.PLAYERS, 0.1F, 0.75F
            );
        }
    }

    /**
     * The mob effect type registered as STONEFALL. It is marked beneficial and carries no
     * behaviour of its own. Its presence is what canDoAction and the fall listener check.
     */
    public static class StonefallEffect extends MobEffect {

        public StonefallEffect(int color, ResourceLocation resourceLocation) {
            super(MobEffectCategory.BENEFICIAL, color);
            this.setRegistryName(resourceLocation);
        }
    }
}
