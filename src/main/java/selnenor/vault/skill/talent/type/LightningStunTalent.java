/*
 * Carries two floats, stunChance and stunDuration, for a learnable skill and moves them with the
 * LearnableSkill base data through bit buffers, NBT and JSON. Writes emit base data first, then
 * stunChance, then stunDuration, and reads consume them in that same order. Every read of these
 * two fields throws when a value is absent, with no defaults. The class applies no stun itself; it
 * only supplies the values through its getters.
 */
package selnenor.vault.skill.talent.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class LightningStunTalent extends LearnableSkill {

    private float stunChance;
    private float stunDuration;

    public LightningStunTalent(int unlockLevel, int learnPointCost, int regretPointCost, float stunChance, float stunDuration) {
        super(unlockLevel, learnPointCost, regretPointCost);

        this.stunChance = stunChance;
        this.stunDuration = stunDuration;
    }

    /**
     * Leaves both fields at 0.0 for the read methods to fill.
     */
    public LightningStunTalent() {
    }

    public float getStunChance() {
        return stunChance;
    }

    public float getStunDuration() {
        return stunDuration;
    }

    @Override
    public void writeBits(final BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.stunChance, buffer);
        Adapters.FLOAT.writeBits(this.stunDuration, buffer);
    }

    @Override
    public void readBits(final BitBuffer buffer) {
        super.readBits(buffer);
        // The bit stream has no keys, so swapping these two reads, or the matching writes, would
        // swap chance and duration on the receiving side.
        this.stunChance = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.stunDuration = Adapters.FLOAT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.stunChance).ifPresent(tag -> nbt.m_128365_("stunChance", tag));
            Adapters.FLOAT.writeNbt(this.stunDuration).ifPresent(tag -> nbt.m_128365_("stunDuration", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(final CompoundTag nbt) {
        super.readNbt(nbt);
        // NBT and JSON reads look values up by key, so their order does not matter, but an empty
        // adapter result for either key makes orElseThrow throw NoSuchElementException.
        this.stunChance = Adapters.FLOAT.readNbt(nbt.m_128423_("stunChance")).orElseThrow();
        this.stunDuration = Adapters.FLOAT.readNbt(nbt.m_128423_("stunDuration")).orElseThrow();
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.stunChance)
                    .ifPresent(element -> json.add("stunChance", element));
            Adapters.FLOAT.writeJson(this.stunDuration)
                    .ifPresent(element -> json.add("stunDuration", element));

            return json;
        });
    }

    @Override
    public void readJson(final JsonObject json) {
        super.readJson(json);
        this.stunChance = Adapters.FLOAT.readJson(json.get("stunChance")).orElseThrow();
        this.stunDuration = Adapters.FLOAT.readJson(json.get("stunDuration")).orElseThrow();
    }
}
