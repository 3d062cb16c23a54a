/*
 * Stores a learnable talent's chance and refund percent, exposed through plain getters. Both
 * values are carried after the parent's data in bit, NBT and JSON forms.
 */
package selnenor.vault.skill.talent.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class CooldownRefundTalent extends LearnableSkill {
    /**
     * Neither field is limited to a range here; values are stored and returned exactly as given.
     */
    private float chance;
    private float refundPercent;

    public CooldownRefundTalent(int unlockLevel, int learnPointCost, int regretPointCost, float chance, float refundPercent) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.chance = chance;
        this.refundPercent = refundPercent;
    }

    public CooldownRefundTalent() {
    }

    public float getChance() {
        return this.chance;
    }

    public float getRefundPercent() {
        return this.refundPercent;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // chance is written before refundPercent, and readBits reads them in that order; swapping
        // one side would load each value into the other field.
        Adapters.FLOAT.writeBits(this.chance, buffer);
        Adapters.FLOAT.writeBits(this.refundPercent, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // An absent value in the bit stream throws here, unlike the NBT and JSON readers.
        this.chance = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.refundPercent = Adapters.FLOAT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.chance).ifPresent(tag -> nbt.m_128365_("chance", tag));
            Adapters.FLOAT.writeNbt(this.refundPercent).ifPresent(tag -> nbt.m_128365_("refundPercent", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // A missing key loads 0F here and in readJson, so older or partial data yields a zero
        // chance and refund.
        this.chance = Adapters.FLOAT.readNbt(nbt.m_128423_("chance")).orElse(0F);
        this.refundPercent = Adapters.FLOAT.readNbt(nbt.m_128423_("refundPercent")).orElse(0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.chance).ifPresent(element -> json.add("chance", element));
            Adapters.FLOAT.writeJson(this.refundPercent).ifPresent(element -> json.add("refundPercent", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.chance = Adapters.FLOAT.readJson(json.get("chance")).orElse(0F);
        this.refundPercent = Adapters.FLOAT.readJson(json.get("refundPercent")).orElse(0F);
    }
}
