/*
 * Keeps one integer, the cap on active bounties, on top of the base learnable-skill data. It
 * carries that value through three formats: a bit buffer, an NBT compound and a JSON object. Each
 * write lets the base class write its fields first and then adds this one, and each read does the
 * same, so the bit order of base fields followed by this value must stay paired between writeBits
 * and readBits.
 */
package selnenor.vault.skill.expertise.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * Raises how many bounties the player can have active at once.
 */
public class BountyHunterExpertise extends LearnableSkill {

    private int maxActive;

    public BountyHunterExpertise(int unlockLevel, int learnPointCost, int regretPointCost, int maxActive) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.maxActive = maxActive;
    }

    public BountyHunterExpertise() {
    }

    public int getMaxActive() {
        return this.maxActive;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Written after the base fields; readBits must read them back in this same order.
        Adapters.INT.writeBits(this.maxActive, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Absent data reads as 0, which leaves the cap at zero.
        this.maxActive = Adapters.INT.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // If the base class produces no compound, this field is not written either.
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.maxActive).ifPresent(tag -> nbt.m_128365_("maxActive", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.maxActive = Adapters.INT.readNbt(nbt.m_128423_("maxActive")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.maxActive).ifPresent(element -> json.add("maxActive", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // A missing "maxActive" key reads as 0.
        this.maxActive = Adapters.INT.readJson(json.get("maxActive")).orElse(0);
    }
}
