/*
 * Holds one float, chance, for a learnable skill and carries it with the LearnableSkill base data
 * through bit buffers, NBT and JSON. Each write calls the superclass first and then adds chance,
 * and each read calls the superclass first, so base data and chance keep the same order on both
 * ends. A missing chance throws when read from bits but falls back to 0.0 when read from NBT or
 * JSON.
 */
package selnenor.vault.skill.talent.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class EtherealTalent extends LearnableSkill
{
    private float chance;

    public EtherealTalent(final int unlockLevel, final int learnPointCost, final int regretPointCost, final float chance) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.chance = chance;
    }

    /**
     * Leaves chance at 0.0 until one of the read methods fills it.
     */
    public EtherealTalent() {
    }

    public float getChance() {
        return this.chance;
    }

    @Override
    public void writeBits(final BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.chance, buffer);
    }

    @Override
    public void readBits(final BitBuffer buffer) {
        super.readBits(buffer);
        // Must mirror writeBits: base fields first, then one float; an empty adapter result throws
        // NoSuchElementException.
        this.chance = Adapters.FLOAT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // If the base write yields an empty Optional, chance is never written and the result stays
        // empty; writeJson behaves the same way.
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.chance).ifPresent(tag -> nbt.m_128365_("chance", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(final CompoundTag nbt) {
        super.readNbt(nbt);
        this.chance = Adapters.FLOAT.readNbt(nbt.m_128423_("chance")).orElse(0.0f);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.chance).ifPresent(element -> json.add("chance", element));
            return json;
        });
    }

    @Override
    public void readJson(final JsonObject json) {
        super.readJson(json);
        this.chance = Adapters.FLOAT.readJson(json.get("chance")).orElse(0.0f);
    }
}
