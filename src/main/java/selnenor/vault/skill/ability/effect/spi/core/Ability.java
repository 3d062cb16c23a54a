package selnenor.vault.skill.ability.effect.spi.core;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.challenge.curse.ChallengeCurseHelper;
import selnenor.vault.greed.tree.CasterGreedPowers;
import selnenor.vault.init.ModEffects;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TickingSkill;
import selnenor.vault.util.calc.AbilityCastFailureHelper;
import selnenor.vault.util.calc.CooldownHelper;
import selnenor.vault.util.calc.CooldownRefundHelper;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * A castable ability. Casting ({@link #onAction}) checks {@link #canDoAction}, may fail on the
 * caster's cast failure chance, runs {@link #doAction} and, on success, plays its particles and
 * sound, fires {@link CommonEvents#ABILITY_CAST} and starts the cooldown the way the result asks:
 * at once, after a delay, or later by the ability itself. While {@link #isActive()} (held or
 * toggled abilities) each tick runs {@link #doActiveTick}; a {@link TickResult#COOLDOWN} result
 * ends it and starts the cooldown.
 */
public abstract class Ability extends LearnableSkill implements TickingSkill {

    protected int cooldownTicks;
    private boolean active;
    @Nullable
    private Cooldown cooldown;
    /**
     * Ticks until a delayed cooldown starts, or -1 when none is waiting.
     */
    private int cooldownDelay = -1;

    public Ability(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.cooldownTicks = cooldownTicks;
    }

    protected Ability() {
    }

    public int getCooldownTicks() {
        return this.cooldownTicks;
    }

    public Optional<Cooldown> getCooldown() {
        return Optional.ofNullable(this.cooldown);
    }

    public boolean isOnCooldown() {
        return this.cooldown != null && !this.cooldown.isOver();
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Whether casting this ability counts as casting a spell (for effects that react to spells).
     */
    protected boolean countsAsSpellCast() {
        return false;
    }

    /**
     * Whether a cast may start: not while on cooldown, nor while a challenge room's curse has
     * disabled this kind of ability (named by its class) for the caster. Whether the player learned
     * the ability is checked by whoever picks it (the ability key only reaches learned abilities).
     */
    protected boolean canDoAction(SkillContext context) {
        return !this.isOnCooldown() && context.getSource().as(Entity.class)
                .map(caster -> !ChallengeCurseHelper.isAbilityDisabled(caster.m_142081_(), this.getClass().getSimpleName()))
                .orElse(true);
    }

    protected abstract ActionResult doAction(SkillContext context);

    protected void doParticles(SkillContext context) {
    }

    protected void doSound(SkillContext context) {
    }

    /**
     * Runs after a successful cast, after the cooldown was handled.
     */
    protected void doActionPost(SkillContext context) {
    }

    public TickResult doActiveTick(SkillContext context) {
        return TickResult.PASS;
    }

    public TickResult doInactiveTick(SkillContext context) {
        return TickResult.PASS;
    }

    /**
     * Casts the ability for the context's source.
     */
    public ActionResult onAction(SkillContext context) {
        if (!this.canDoAction(context)) {
            return ActionResult.fail();
        }

        Optional<LivingEntity> caster = context.getSource().as(LivingEntity.class);

        if (caster.isPresent()) {
            float failure = AbilityCastFailureHelper.getAbilityCastFailureChance(caster.get());

            if (failure > 0.0F && caster.get().m_21187_().nextFloat() < failure) {
                if (caster.get() instanceof ServerPlayer player) {
                    player.m_5661_(new TextComponent("Your ability fizzled!").m_130940_(ChatFormatting.RED), true);
                }

                this.putOnCooldown(0, context);
                return ActionResult.fail();
            }
        }

        // The caster's greed powers see the cast start; a failed cast takes that start back.
        Optional<ServerPlayer> player = context.getSource().as(ServerPlayer.class);
        player.ifPresent(p -> CasterGreedPowers.onSpellCastStarting(p, this));
        ActionResult result = this.doAction(context);

        if (!result.isSuccess()) {
            player.ifPresent(CasterGreedPowers::onSpellCastFailed);
            return result;
        }

        this.doParticles(context);
        this.doSound(context);
        context.getSource().as(Entity.class).ifPresent(entity -> CommonEvents.ABILITY_CAST.invoke(entity, this, context));

        switch (result.getCooldownMode()) {
            case IMMEDIATE -> this.putOnCooldown(0, context);
            case DELAYED -> this.putOnCooldown(result.getCooldownDelay(), context);
            case DEFERRED -> {
            }
        }

        this.doActionPost(context);
        return result;
    }

    /**
     * The ability key went down. The kinds of ability decide what that does.
     */
    public void onKeyDown(SkillContext context) {
    }

    public void onKeyUp(SkillContext context) {
    }

    /**
     * A held or started cast was called off.
     */
    public void onCancelKeyDown(SkillContext context) {
        if (this.active) {
            this.active = false;
            this.putOnCooldown(0, context);
        }
    }

    /**
     * Starts the cooldown, after the delay when it is above 0. The length is the base cooldown
     * adjusted by the caster's gear, talents and refunds.
     */
    public void putOnCooldown(int cooldownDelayTicks, SkillContext context) {
        if (cooldownDelayTicks > 0) {
            this.cooldownDelay = cooldownDelayTicks;
            return;
        }

        this.cooldownDelay = -1;
        int ticks = this.cooldownTicks;
        Optional<LivingEntity> caster = context.getSource().as(LivingEntity.class);

        if (caster.isPresent()) {
            ticks = CooldownHelper.adjustAbilityCooldown(caster.get(), this, ticks);

            if (caster.get() instanceof ServerPlayer player) {
                ticks = CooldownRefundHelper.adjustInitialCooldown(player, ticks);
            }
        }

        this.cooldown = ticks > 0 ? new Cooldown(ticks) : null;
    }

    /**
     * Sets the cooldown as the server reports it (the client's copy of the ability).
     */
    public void setCooldown(int remainingTicks, int maxTicks) {
        this.cooldown = remainingTicks > 0 ? new Cooldown(remainingTicks, maxTicks) : null;
    }

    public void reduceCooldownBy(int ticks) {
        if (this.cooldown != null) {
            this.cooldown.reduceBy(ticks);

            if (this.cooldown.isOver()) {
                this.cooldown = null;
            }
        }
    }

    /**
     * Cuts the share of the remaining cooldown, never leaving less than floorShare of the full
     * cooldown when some was left.
     */
    public void cutRemainingCooldown(float share, float floorShare) {
        if (this.cooldown == null) {
            return;
        }

        int remaining = this.cooldown.getRemainingTicks();
        int cut = Math.round(remaining * share);
        int floor = Math.round(this.cooldown.getMaxTicks() * floorShare);
        int left = Math.max(Math.min(remaining, floor), remaining - cut);
        this.reduceCooldownBy(remaining - left);
    }

    @Override
    public void onTick(SkillContext context) {
        if (this.cooldownDelay > 0 && --this.cooldownDelay == 0) {
            this.putOnCooldown(0, context);
        }

        // Quickening takes an extra tick off, so cooldowns recover twice as fast.
        if (this.cooldown != null && context.getSource().as(LivingEntity.class).filter(caster -> caster.m_21023_(ModEffects.QUICKENING)).isPresent()) {
            this.cooldown.tick();
        }

        if (this.cooldown != null && this.cooldown.tick()) {
            this.cooldown = null;
        }

        TickResult result = this.active ? this.doActiveTick(context) : this.doInactiveTick(context);

        if (result == TickResult.COOLDOWN) {
            this.active = false;
            this.putOnCooldown(0, context);
        }
    }

    @Override
    public void onRemove(SkillContext context) {
        this.active = false;
    }

    /**
     * The bit form also carries the cooldown and active state, so the client shows them.
     */
    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.cooldownTicks, buffer);
        Adapters.BOOLEAN.writeBits(this.active, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.cooldown == null ? 0 : this.cooldown.getRemainingTicks(), buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.cooldown == null ? 0 : this.cooldown.getMaxTicks(), buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.cooldownTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        this.active = Adapters.BOOLEAN.readBits(buffer).orElse(false);
        int remaining = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        int max = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        this.cooldown = remaining > 0 ? new Cooldown(remaining, max) : null;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.cooldownTicks).ifPresent(tag -> nbt.m_128365_("cooldownTicks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.cooldownTicks = Adapters.INT.readNbt(nbt.m_128423_("cooldownTicks")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.cooldownTicks).ifPresent(element -> json.add("cooldownTicks", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.cooldownTicks = Adapters.INT.readJson(json.get("cooldownTicks")).orElse(0);
    }

    /**
     * What an active tick asks for: carry on, or end and start the cooldown.
     */
    public enum TickResult {
        PASS,
        COOLDOWN
    }

    /**
     * The outcome of a cast and when its cooldown starts.
     */
    public static class ActionResult {

        public enum CooldownMode {
            IMMEDIATE,
            DELAYED,
            DEFERRED
        }

        private static final ActionResult FAIL = new ActionResult(false, CooldownMode.DEFERRED, 0);

        private final boolean success;
        private final CooldownMode cooldownMode;
        private final int cooldownDelay;

        protected ActionResult(boolean success, CooldownMode cooldownMode, int cooldownDelay) {
            this.success = success;
            this.cooldownMode = cooldownMode;
            this.cooldownDelay = cooldownDelay;
        }

        public static ActionResult fail() {
            return FAIL;
        }

        public static ActionResult successCooldownImmediate() {
            return new ActionResult(true, CooldownMode.IMMEDIATE, 0);
        }

        /**
         * Success; the cooldown starts after the given ticks (for abilities that last a while).
         */
        public static ActionResult successCooldownDelayed(int delayTicks) {
            return new ActionResult(true, CooldownMode.DELAYED, Math.max(1, delayTicks));
        }

        /**
         * Success; the ability starts its cooldown itself later (toggles, holds).
         */
        public static ActionResult successCooldownDeferred() {
            return new ActionResult(true, CooldownMode.DEFERRED, 0);
        }

        public boolean isSuccess() {
            return this.success;
        }

        public CooldownMode getCooldownMode() {
            return this.cooldownMode;
        }

        public int getCooldownDelay() {
            return this.cooldownDelay;
        }
    }
}
