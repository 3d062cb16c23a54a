/*
 * Scales a damage amount down by a stored reduction fraction and serializes that fraction after
 * the parent's fields in bits, NBT, JSON and bytes. The constructors clamp the fraction into the
 * range 0 to 1, and the no-argument form starts at 1. Every read path also falls back to 1 when no
 * value is found.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.prestige.core.PrestigePower;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class ToolDurabilityPrestigePower extends PrestigePower {
    private float damageReduction;

    public ToolDurabilityPrestigePower() {
        this.damageReduction = 1.0F;
    }

    public ToolDurabilityPrestigePower(float damageReduction) {
        // Clamps the fraction into [0,1], so 1.5 becomes 1 and -0.2 becomes 0.
        this.damageReduction = Math.max(0, Math.min(1, damageReduction));
    }

    public ToolDurabilityPrestigePower(int levelsRequired, int cost, int regretCost, float damageReduction) {
        super(levelsRequired, cost, regretCost);
        this.damageReduction = Math.max(0, Math.min(1, damageReduction));
    }

    public float getDamageReduction() {
        return this.damageReduction;
    }

    /**
     * Keeps the share 1 minus damageReduction of the input and rounds to the nearest int. For
     * example, 7 with reduction 0.25 gives 5.25 and returns 5, while 3 with 0.5 gives 1.5, which
     * Math.round turns into 2. When the reduction is 1, the result is always 0.
     */
    public int getReducedDamage(int originalDamage) {
        float durabilityRemoval = originalDamage * (1.0F - this.damageReduction);
        return Math.round(durabilityRemoval);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(damageReduction, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A value read from data is stored without the constructors' clamp. A missing value gives
        // 1, and with 1 getReducedDamage returns 0 for any input.
        this.damageReduction = Adapters.FLOAT.readBits(buffer).orElse(1.0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(damageReduction).ifPresent(tag -> nbt.m_128365_("damageReduction", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.damageReduction = Adapters.FLOAT.readNbt(nbt.m_128423_("damageReduction")).orElse(1.0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(damageReduction).ifPresent(element -> json.add("damageReduction", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.damageReduction = Adapters.FLOAT.readJson(json.get("damageReduction")).orElse(1.0F);
    }

    @Override
    public void writeBytes(ByteBuf buffer) {
        super.writeBytes(buffer);
        Adapters.FLOAT.writeBytes(damageReduction, buffer);
    }

    @Override
    public void readBytes(ByteBuf buffer) {
        super.readBytes(buffer);
        this.damageReduction = Adapters.FLOAT.readBytes(buffer).orElse(1.0F);
    }
}
