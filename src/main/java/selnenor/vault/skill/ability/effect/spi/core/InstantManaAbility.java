/*
 * Adds a mana price to an instant ability: a cast may start only when the base checks pass and
 * ManaPayment says the cost can be met, and a successful cast then pays it unless the greed tree's
 * Mastermind made it free. The cost is saved with the ability in bit, NBT and JSON form, after the
 * superclass fields.
 */
package selnenor.vault.skill.ability.effect.spi.core;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.skill.base.SkillContext;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * An instant ability paid for with mana: it can only be cast with enough mana, and a successful
 * cast pays the cost.
 */
public abstract class InstantManaAbility extends InstantAbility {

    /**
     * Base cost before ManaPayment adjusts it for a server player; it reads as 0 when a saved form
     * lacks it.
     */
    protected float manaCost;

    public InstantManaAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks);
        this.manaCost = manaCost;
    }

    protected InstantManaAbility() {
    }

    public float getManaCost() {
        return this.manaCost;
    }

    @Override
    protected boolean canDoAction(SkillContext context) {
        return super.canDoAction(context) && ManaPayment.canPay(context, this, this.getManaCost());
    }

    @Override
    public ActionResult onAction(SkillContext context) {
        // Mastermind counts each cast that may start; its ready cast is free and empowered.
        Optional<ServerPlayer> caster = context.getSource().as(ServerPlayer.class)
                .filter(player -> this.canDoAction(context) && GreedTreeMechanics.countsForMastermind(this));
        // caster is empty unless the source is a server player, the cast may start now and the
        // ability counts for Mastermind; an empty caster is never free, so those casts go through
        // normal payment.
        boolean free = caster.map(GreedTreeMechanics::isMastermindCastReady).orElse(false);
        caster.ifPresent(player -> GreedTreeMechanics.onManaAbilityCastStarting(player, free));
        caster.ifPresent(GreedTreeMechanics::onManaAbilityCast);
        // The greed-tree hooks run before the base cast, so a cast that fails reaches them twice:
        // once as starting and once below as failed.
        ActionResult result = super.onAction(context);

        // Only a success is paid, and a free Mastermind cast skips payment; e.g. cost 10, success,
        // not free: ManaPayment.pay takes the adjusted cost from the source's mana.
        if (result.isSuccess() && !free) {
            ManaPayment.pay(context, this, this.getManaCost());
        } else if (!result.isSuccess()) {
            caster.ifPresent(GreedTreeMechanics::onManaAbilityCastFailed);
        }

        return result;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Written after the superclass fields, so readBits must read them in the same order.
        Adapters.FLOAT.writeBits(this.manaCost, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.manaCost = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.manaCost).ifPresent(tag -> nbt.m_128365_("manaCost", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.manaCost = Adapters.FLOAT.readNbt(nbt.m_128423_("manaCost")).orElse(0.0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.manaCost).ifPresent(element -> json.add("manaCost", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.manaCost = Adapters.FLOAT.readJson(json.get("manaCost")).orElse(0.0F);
    }
}
