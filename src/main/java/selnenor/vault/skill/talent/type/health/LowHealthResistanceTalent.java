/*
 * Holds a talent's health threshold and extra resistance, tells whether a player qualifies, and
 * carries both floats through bit buffers, NBT and JSON. Each write method lets the LearnableSkill
 * base write first, then adds the threshold and then the resistance. Each read method reads the
 * base and then the two floats in that same order, so a bit stream only reads back if that order
 * is kept. A float that reads back empty becomes 0.
 */
package selnenor.vault.skill.talent.type.health;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * More resistance while the player's health is at or below the threshold share of their max health.
 */
public class LowHealthResistanceTalent extends LearnableSkill {

    /**
     * Fraction of the m_21233_() value, not an absolute amount. With m_21233_() at 20 and a
     * threshold of 0.3, the check passes while m_21223_() is at most 6.
     */
    private float healthThreshold;
    private float additionalResistance;

    public LowHealthResistanceTalent(int unlockLevel, int learnPointCost, int regretPointCost, float healthThreshold, float additionalResistance) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.healthThreshold = healthThreshold;
        this.additionalResistance = additionalResistance;
    }

    /**
     * Leaves both floats at 0 until one of the read methods fills them.
     */
    public LowHealthResistanceTalent() {
    }

    public float getHealthThreshold() {
        return this.healthThreshold;
    }

    public float getAdditionalResistance() {
        return this.additionalResistance;
    }

    public boolean shouldGetBenefits(Player player) {
        // Uses <=, so a value exactly on the threshold still qualifies.
        return player.m_21223_() <= player.m_21233_() * this.healthThreshold;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.healthThreshold, buffer);
        Adapters.FLOAT.writeBits(this.additionalResistance, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A missing value falls back to 0. With a threshold of 0, the check passes only when
        // m_21223_() is 0 or below.
        this.healthThreshold = Adapters.FLOAT.readBits(buffer).orElse(0F);
        this.additionalResistance = Adapters.FLOAT.readBits(buffer).orElse(0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // readNbt and readJson use the same key names; a key renamed on one side reads back as
            // 0.
            Adapters.FLOAT.writeNbt(this.healthThreshold).ifPresent(tag -> nbt.m_128365_("healthThreshold", tag));
            Adapters.FLOAT.writeNbt(this.additionalResistance).ifPresent(tag -> nbt.m_128365_("additionalResistance", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.healthThreshold = Adapters.FLOAT.readNbt(nbt.m_128423_("healthThreshold")).orElse(0F);
        this.additionalResistance = Adapters.FLOAT.readNbt(nbt.m_128423_("additionalResistance")).orElse(0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.healthThreshold).ifPresent(element -> json.add("healthThreshold", element));
            Adapters.FLOAT.writeJson(this.additionalResistance).ifPresent(element -> json.add("additionalResistance", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.healthThreshold = Adapters.FLOAT.readJson(json.get("healthThreshold")).orElse(0F);
        this.additionalResistance = Adapters.FLOAT.readJson(json.get("additionalResistance")).orElse(0F);
    }
}
