package selnenor.vault.skill.ability.effect.spi.core;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.greed.tree.CasterGreedPowers;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.skill.base.SkillContext;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * An ability held down: it is active while its key is held and pays its mana cost every tick;
 * letting go, or running out of mana, ends it and starts the cooldown.
 */
public abstract class HoldManaAbility extends Ability {

    protected float manaCostPerSecond;

    public HoldManaAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCostPerSecond) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks);
        this.manaCostPerSecond = manaCostPerSecond;
    }

    protected HoldManaAbility() {
    }

    public float getManaCostPerSecond() {
        return this.manaCostPerSecond;
    }

    /**
     * Runs when the mana ran out while the ability was active.
     */
    protected void doManaDepleted(SkillContext context) {
    }

    /**
     * Pays a twentieth of the per-second cost; out of mana ends the ability.
     */
    @Override
    public TickResult doActiveTick(SkillContext context) {
        // Each channel tick counts for the caster's greed powers (Crescendo, Flashpoint, Mastermind).
        context.getSource().as(ServerPlayer.class).ifPresent(player -> {
            CasterGreedPowers.onSpellChannelTick(player, this);
            if (GreedTreeMechanics.countsForMastermind(this)) {
                GreedTreeMechanics.onChannelManaAbilityTick(player);
            }
        });

        if (ManaPayment.isFree(context)) {
            return TickResult.PASS;
        }

        if (ManaPayment.pay(context, this, this.getManaCostPerSecond() / 20.0F) <= 0.0F) {
            this.doManaDepleted(context);
            return TickResult.COOLDOWN;
        }

        return TickResult.PASS;
    }

    /**
     * Holding starts the ability when it can be cast and some mana is there.
     */
    @Override
    public void onKeyDown(SkillContext context) {
        if (!this.isActive() && this.canDoAction(context) && ManaPayment.hasMana(context)) {
            ActionResult result = this.onAction(context);

            if (result.isSuccess()) {
                this.setActive(true);
                this.doHoldBeginSound(context);
            }
        }
    }

    @Override
    public void onKeyUp(SkillContext context) {
        if (this.isActive()) {
            this.setActive(false);
            this.putOnCooldown(0, context);
        }
    }

    /**
     * A held ability does its work in its active ticks; starting it only needs to succeed.
     */
    @Override
    protected ActionResult doAction(SkillContext context) {
        return ActionResult.successCooldownDeferred();
    }

    protected void doHoldBeginSound(SkillContext context) {
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.manaCostPerSecond, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.manaCostPerSecond = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.manaCostPerSecond).ifPresent(tag -> nbt.m_128365_("manaCostPerSecond", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.manaCostPerSecond = Adapters.FLOAT.readNbt(nbt.m_128423_("manaCostPerSecond")).orElse(0.0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.manaCostPerSecond).ifPresent(element -> json.add("manaCostPerSecond", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.manaCostPerSecond = Adapters.FLOAT.readJson(json.get("manaCostPerSecond")).orElse(0.0F);
    }
}
