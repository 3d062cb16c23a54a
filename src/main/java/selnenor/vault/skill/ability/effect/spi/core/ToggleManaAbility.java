package selnenor.vault.skill.ability.effect.spi.core;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.SkillContext;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * An ability switched on and off with its key; while on it pays its mana cost every tick.
 * Switching it off, or running out of mana, starts the cooldown.
 */
public abstract class ToggleManaAbility extends Ability {

    protected float manaCostPerSecond;

    public ToggleManaAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCostPerSecond) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks);
        this.manaCostPerSecond = manaCostPerSecond;
    }

    protected ToggleManaAbility() {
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
     * Flips the ability on or off; the ability's {@link #doToggle} then acts on the new state.
     */
    @Override
    public void onKeyDown(SkillContext context) {
        this.onAction(context);
    }

    @Override
    protected boolean canDoAction(SkillContext context) {
        return this.isActive() || (super.canDoAction(context) && ManaPayment.hasMana(context));
    }

    @Override
    protected ActionResult doAction(SkillContext context) {
        boolean wasActive = this.isActive();
        this.setActive(!wasActive);
        ActionResult result = this.doToggle(context);

        if (!result.isSuccess()) {
            this.setActive(wasActive);
        } else {
            this.doToggleSound(context);
        }

        return result;
    }

    /**
     * Acts on the state just switched to ({@link #isActive()}).
     */
    protected abstract ActionResult doToggle(SkillContext context);

    protected void doToggleSound(SkillContext context) {
    }

    @Override
    public void onRemove(SkillContext context) {
        if (this.isActive()) {
            this.setActive(false);
            this.doToggle(context);
        }

        super.onRemove(context);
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
