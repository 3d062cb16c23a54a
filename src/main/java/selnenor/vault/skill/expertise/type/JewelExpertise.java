/*
 * Keeps one integer, the number of extra jewels identified, on top of the base learnable-skill
 * data, and exposes it through getAdditionalIdentifiedJewels. The value goes through the bit
 * buffer, NBT and JSON formats the base class handles. Each write lets the base class go first and
 * then appends this field, and each read consumes the base fields before this one, so the two
 * sides must keep the same order.
 */
package selnenor.vault.skill.expertise.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * Jewel pouches the player unboxes identify more jewels.
 */
public class JewelExpertise extends LearnableSkill {

    private int additionalIdentifiedJewels;

    public JewelExpertise(int unlockLevel, int learnPointCost, int regretPointCost, int additionalIdentifiedJewels) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.additionalIdentifiedJewels = additionalIdentifiedJewels;
    }

    public JewelExpertise() {
    }

    public int getAdditionalIdentifiedJewels() {
        return this.additionalIdentifiedJewels;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Appended after the base fields; readBits reads it back in the same position.
        Adapters.INT.writeBits(this.additionalIdentifiedJewels, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Absent data reads as 0, so no extra jewels are identified.
        this.additionalIdentifiedJewels = Adapters.INT.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Nothing is stored when the base class yields no compound, because the map only runs
            // on a present value.
            Adapters.INT.writeNbt(this.additionalIdentifiedJewels).ifPresent(tag -> nbt.m_128365_("additionalIdentifiedJewels", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // A missing "additionalIdentifiedJewels" tag reads as 0.
        this.additionalIdentifiedJewels = Adapters.INT.readNbt(nbt.m_128423_("additionalIdentifiedJewels")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.additionalIdentifiedJewels).ifPresent(element -> json.add("additionalIdentifiedJewels", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // A missing JSON key likewise reads as 0.
        this.additionalIdentifiedJewels = Adapters.INT.readJson(json.get("additionalIdentifiedJewels")).orElse(0);
    }
}
