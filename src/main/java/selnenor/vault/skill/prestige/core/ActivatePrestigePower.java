/*
 * Adds an on/off state to prestige powers, with enable and disable hooks that subclasses override
 * and that accept by default. Learning the power tries to enable it, and the flag is carried
 * through the bit, NBT and JSON forms.
 */
package selnenor.vault.skill.prestige.core;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.SkillContext;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public abstract class ActivatePrestigePower extends PrestigePower {
    /**
     * Starts off; in this class only learn and setActive change it.
     */
    private boolean active = false;

    public ActivatePrestigePower() {}

    public ActivatePrestigePower(int unlockLevel, int learnCost, int regretCost) {
        super(unlockLevel, learnCost, regretCost);
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean onEnable(SkillContext context) {
        return true;
    }

    public boolean onDisable(SkillContext context) {
        return true;
    }

    /**
     * The parent learn runs first, then the power is enabled if it is not already active. A false
     * from onEnable leaves it inactive, and learning an already active power skips the hook.
     */
    @Override
    public void learn(SkillContext context) {
        super.learn(context);
        if(!active) {
            // Only activate if onEnable returns true
            if (onEnable(context)) {
                this.setActive(true);
            }
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.BOOLEAN.writeBits(this.active, buffer);
    }

    /**
     * The flag must follow the parent's bits; a missing value throws here, unlike NBT and JSON,
     * which fall back to false.
     */
    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.active = Adapters.BOOLEAN.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Save active state
            Adapters.BOOLEAN.writeNbt(this.active).ifPresent(tag -> nbt.m_128365_("active", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.active = Adapters.BOOLEAN.readNbt(nbt.m_128423_("active")).orElse(false);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.BOOLEAN.writeJson(this.active).ifPresent(value -> json.add("active", value));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.active = Adapters.BOOLEAN.readJson(json.get("active")).orElse(false);
    }
}
