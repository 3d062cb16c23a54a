/*
 * Holds one float probability for the talent and serializes it after the base learnable-skill
 * fields in bit, NBT and JSON form. Nothing in this class rolls against it; getProbability hands
 * it to callers.
 */
package selnenor.vault.skill.talent.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * A chance to keep a bottle charge when drinking.
 */
public class PrudentTalent extends LearnableSkill {

    private float probability;

    public PrudentTalent(int unlockLevel, int learnPointCost, int regretPointCost, float probability) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.probability = probability;
    }

    public PrudentTalent() {
    }

    public float getProbability() {
        return this.probability;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Written after the base fields and matched by the read order in readBits.
        Adapters.FLOAT.writeBits(this.probability, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Absent data reads as 0F.
        this.probability = Adapters.FLOAT.readBits(buffer).orElse(0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Skipped when the base class produced no compound.
            Adapters.FLOAT.writeNbt(this.probability).ifPresent(tag -> nbt.m_128365_("probability", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // A missing "probability" tag reads as 0F.
        this.probability = Adapters.FLOAT.readNbt(nbt.m_128423_("probability")).orElse(0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            // Added only when the JSON adapter yields an element.
            Adapters.FLOAT.writeJson(this.probability).ifPresent(element -> json.add("probability", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // A missing "probability" key reads as 0F.
        this.probability = Adapters.FLOAT.readJson(json.get("probability")).orElse(0F);
    }
}
