/*
 * Gives a server-side player the GHOST_WALK effect for a duration adjusted by effect-duration
 * modifiers, with a minimum of one tick, and delays the cooldown by that same duration. The nested
 * GhostWalkEffect sets the bearer invisible when its attribute hook runs on add, and visible again
 * on remove. A static handler on the Forge bus strips every GhostWalkEffect from a server player
 * whose attack is being handled. onRemove strips the ability's effect when the ability goes.
 * durationTicks is stored as a segmented int in bit buffers and as an int in NBT and JSON.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.effect.BasicEffect;
import selnenor.vault.init.ModEffects;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.EffectDurationHelper;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The player turns into a ghost for a while: invisible, until the time runs out or they attack.
 * The cooldown starts when the ghost walk ends.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GhostWalkAbility extends InstantManaAbility {

    /**
     * This is the base duration in ticks before modifiers. It stays 0 when nothing could be read.
     */
    private int durationTicks;

    public GhostWalkAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, int durationTicks) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.durationTicks = durationTicks;
    }

    public GhostWalkAbility() {
    }

    public int getUnmodifiedDurationTicks() {
        return this.durationTicks;
    }

    /**
     * The value is adjusted by EffectDurationHelper and floored. It can reach 0, which doAction
     * raises to 1.
     */
    public int getDurationTicks(LivingEntity entity) {
        return EffectDurationHelper.adjustEffectDurationFloor(entity, this.durationTicks);
    }

    /**
     * This is overridable, and doAction and onRemove both use it. onAttack instead filters by the
     * GhostWalkEffect class, so a replacement effect is broken by attacks only if it extends
     * GhostWalkEffect.
     */
    protected MobEffect getEffect() {
        return ModEffects.GHOST_WALK;
    }

    @Override
    protected ActionResult doAction(SkillContext context) {
        return context.getSource().as(ServerPlayer.class).map(player -> {
            // The clamp keeps a duration adjusted to 0 usable. For example, a base of 0 still
            // gives a 1-tick effect and a 1-tick delay.
            int duration = Math.max(1, this.getDurationTicks(player));
            // The effect has amplifier 0, is not ambient, shows no particles, and shows its icon.
            player.m_7292_(new MobEffectInstance(this.getEffect(), duration, 0, false, false, true));
            // The cooldown is delayed by exactly the duration the effect was given.
            return ActionResult.successCooldownDelayed(duration);
        }).orElse(ActionResult.fail());
    }

    @Override
    protected void doSound(SkillContext context) {
        // A null player argument sends the sound to all listeners near the caster's position, at
        // volume 0.4 and pitch 1.2.
        context.getSource().as(ServerPlayer.class).ifPresent(player ->
                player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11852_, SoundSource.PLAYERS, 0.4F, 1.2F));
    }

    @Override
    public void onRemove(SkillContext context) {
        // The parent's removal runs first, and then the effect is taken off, so a removed ability
        // leaves no invisibility behind.
        super.onRemove(context);
        context.getSource().as(ServerPlayer.class).ifPresent(player -> player.m_21195_(this.getEffect()));
    }

    /**
     * Attacking breaks the ghost walk.
     */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Only attacks whose source entity is a ServerPlayer are handled. Attacks aimed at the
        // player change nothing here.
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            // The effects are collected into a list before removal. Removing while streaming over
            // the live effect collection could throw a ConcurrentModificationException.
            player.m_21220_().stream()
                    .map(MobEffectInstance::m_19544_)
                    .filter(effect -> effect instanceof GhostWalkEffect)
                    .toList()
                    .forEach(player::m_21195_);
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The bit buffer uses a segmented int, while NBT and JSON use a plain int. readBits must
        // use the same adapter as this method.
        Adapters.INT_SEGMENTED_7.writeBits(this.durationTicks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.durationTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.durationTicks).ifPresent(tag -> nbt.m_128365_("durationTicks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.durationTicks = Adapters.INT.readNbt(nbt.m_128423_("durationTicks")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.durationTicks).ifPresent(element -> json.add("durationTicks", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.durationTicks = Adapters.INT.readJson(json.get("durationTicks")).orElse(0);
    }

    /**
     * The ghost walk itself: the bearer is invisible while it lasts.
     */
    public static class GhostWalkEffect extends BasicEffect {
        public GhostWalkEffect(MobEffectCategory category, int color, ResourceLocation id) {
            super(category, color, id);
        }

        @Override
        public void m_6385_(LivingEntity livingEntity, AttributeMap attributeMap, int amplifier) {
            super.m_6385_(livingEntity, attributeMap, amplifier);
            // Invisibility is turned on when the effect's attributes are applied. The matching
            // reset is in the removal hook below.
            livingEntity.m_6842_(true);
        }

        @Override
        public void m_6386_(LivingEntity livingEntity, AttributeMap attributeMap, int amplifier) {
            super.m_6386_(livingEntity, attributeMap, amplifier);
            // Visibility is set back to false whatever it was before the effect started.
            livingEntity.m_6842_(false);
        }
    }
}
