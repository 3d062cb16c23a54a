/*
 * Adds one float, the companion cooldown reduction, to a learnable skill's unlock level and point
 * costs, and carries it through a bit stream, NBT and JSON. Each write puts the field after the
 * superclass's data, and each read takes the superclass's data first, so both sides keep the same
 * order.
 */
package selnenor.vault.skill.expertise.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * Expertise that carries a cooldown reduction for companions.
 */
public class CompanionCooldownExpertise
        extends LearnableSkill {
    private float cooldownReduction;

    public CompanionCooldownExpertise(int unlockLevel, int learnPointCost, int regretPointCost, float cooldownReduction) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.cooldownReduction = cooldownReduction;
    }

    /**
     * Leaves cooldownReduction at 0 until one of the read methods fills it.
     */
    public CompanionCooldownExpertise() {
    }

    public float getCooldownReduction() {
        return this.cooldownReduction;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Written after the base fields, so readBits must read them in this same order.
        Adapters.FLOAT.writeBits(Float.valueOf(this.cooldownReduction), buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // orElseThrow makes a missing value fail the whole read rather than fall back to 0.
        this.cooldownReduction = Adapters.FLOAT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // If the base writes nothing, no key is added and the result stays empty.
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(Float.valueOf(this.cooldownReduction)).ifPresent(elem -> nbt.m_128365_("cooldownReduction", elem));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // The key must match the one writeNbt stores under.
        this.cooldownReduction = Adapters.FLOAT.readNbt(nbt.m_128423_("cooldownReduction")).orElseThrow();
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(Float.valueOf(this.cooldownReduction)).ifPresent(elem -> json.add("cooldownReduction", elem));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.cooldownReduction = Adapters.FLOAT.readJson(json.get("cooldownReduction")).orElseThrow();
    }
}
