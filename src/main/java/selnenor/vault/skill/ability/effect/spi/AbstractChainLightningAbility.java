/*
 * Holds the tuning values for an instant, mana-costing chain lightning ability and converts them
 * to and from a bit buffer, NBT tags and JSON. Each write method lets the parent class write its
 * data first and then adds five floats in a fixed order. Each read method mirrors that order and
 * falls back to the same defaults in all three formats when a value is missing. Getters expose the
 * values, and two helpers compute a per-player damage percent and ability power.
 */
package selnenor.vault.skill.ability.effect.spi;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.util.calc.AbilityPowerHelper;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

public abstract class AbstractChainLightningAbility extends InstantManaAbility {

    /**
     * Lower and upper bounds used by getRandomDamagePercent. Both default to 0 when absent from
     * serialized data.
     */
    private float percentAbilityPowerDealtMin;
    private float percentAbilityPowerDealtMax;
    private float throwPower;
    private float distance;
    private float chainRange;


    /**
     * Passes the first five arguments to the parent class and stores the other five as given,
     * without checking that the minimum is at or below the maximum.
     */
    public AbstractChainLightningAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float percentAbilityPowerDealtMin, float percentAbilityPowerDealtMax, float throwPower, float distance, float chainRange) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.percentAbilityPowerDealtMin = percentAbilityPowerDealtMin;
        this.percentAbilityPowerDealtMax = percentAbilityPowerDealtMax;
        this.throwPower = throwPower;
        this.distance = distance;
        this.chainRange = chainRange;
    }

    /**
     * Leaves all five floats at Java's default of 0 until readBits, readNbt or readJson fills
     * them.
     */
    protected AbstractChainLightningAbility() {

    }


    /**
     * Passes a value taken from the player, together with the configured minimum and maximum, to
     * Mth and returns its result as this cast's damage percent.
     */
    public float getRandomDamagePercent(ServerPlayer player) {
        return Mth.m_14068_(player.m_21187_(), this.percentAbilityPowerDealtMin, this.percentAbilityPowerDealtMax);
    }

    public float getPercentAbilityPowerDealtMin() {
        return percentAbilityPowerDealtMin;
    }

    public float getPercentAbilityPowerDealtMax() {
        return percentAbilityPowerDealtMax;
    }

    public float getThrowPower() {
        return throwPower;
    }

    public float getDistance() {
        return distance;
    }

    public float getChainRange() {
        return chainRange;
    }

    /**
     * Delegates entirely to AbilityPowerHelper, so the value depends on the player's current state
     * and not on any field here.
     */
    public float getAbilityPower(ServerPlayer player) {
        return AbilityPowerHelper.getAbilityPower(player);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // The parent's data must come first, and the field order below must match readBits
        // exactly, because the buffer carries no keys and a reordering would shift every later
        // value.
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.percentAbilityPowerDealtMin, buffer);
        Adapters.FLOAT.writeBits(this.percentAbilityPowerDealtMax, buffer);
        Adapters.FLOAT.writeBits(this.throwPower, buffer);
        Adapters.FLOAT.writeBits(this.distance, buffer);
        Adapters.FLOAT.writeBits(this.chainRange, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.percentAbilityPowerDealtMin = Adapters.FLOAT.readBits(buffer).orElse(0F);
        this.percentAbilityPowerDealtMax = Adapters.FLOAT.readBits(buffer).orElse(0F);
        // If the stream yields no value, defaults apply: 0 for both damage bounds, 1 for throw
        // power, 10 for distance and 3 for chain range.
        this.throwPower = Adapters.FLOAT.readBits(buffer).orElse(1F);
        this.distance = Adapters.FLOAT.readBits(buffer).orElse(10F);
        this.chainRange = Adapters.FLOAT.readBits(buffer).orElse(3F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // If the parent returns an empty Optional, the result stays empty and none of these five
        // tags is written.
        return super.writeNbt().map(nbt -> {
            // A float the adapter cannot encode is left out rather than written, and readNbt then
            // restores that field's default.
            Adapters.FLOAT.writeNbt(this.percentAbilityPowerDealtMin).ifPresent(t -> nbt.m_128365_("percentAbilityPowerDealtMin", t));
            Adapters.FLOAT.writeNbt(this.percentAbilityPowerDealtMax).ifPresent(t -> nbt.m_128365_("percentAbilityPowerDealtMax", t));
            Adapters.FLOAT.writeNbt(this.throwPower).ifPresent(t -> nbt.m_128365_("throwPower", t));
            Adapters.FLOAT.writeNbt(this.distance).ifPresent(t -> nbt.m_128365_("distance", t));
            Adapters.FLOAT.writeNbt(this.chainRange).ifPresent(t -> nbt.m_128365_("chainRange", t));

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Key names must match those in writeNbt. A missing key falls back to the same defaults
        // that readBits uses.
        this.percentAbilityPowerDealtMin = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealtMin")).orElse(0F);
        this.percentAbilityPowerDealtMax = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealtMax")).orElse(0F);
        this.throwPower = Adapters.FLOAT.readNbt(nbt.m_128423_("throwPower")).orElse(1F);
        this.distance = Adapters.FLOAT.readNbt(nbt.m_128423_("distance")).orElse(10F);
        this.chainRange = Adapters.FLOAT.readNbt(nbt.m_128423_("chainRange")).orElse(3F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // As in writeNbt, the five properties are added only when the parent produced a JSON
        // object.
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.percentAbilityPowerDealtMin).ifPresent(e -> json.add("percentAbilityPowerDealtMin", e));
            Adapters.FLOAT.writeJson(this.percentAbilityPowerDealtMax).ifPresent(e -> json.add("percentAbilityPowerDealtMax", e));
            Adapters.FLOAT.writeJson(this.throwPower).ifPresent(e -> json.add("throwPower", e));
            Adapters.FLOAT.writeJson(this.distance).ifPresent(e -> json.add("distance", e));
            Adapters.FLOAT.writeJson(this.chainRange).ifPresent(e -> json.add("chainRange", e));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // An absent property falls back to the defaults used by the other two formats, so a config
        // file may omit any of these five keys.
        this.percentAbilityPowerDealtMin = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealtMin")).orElse(0.0F);
        this.percentAbilityPowerDealtMax = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealtMax")).orElse(0.0F);
        this.throwPower = Adapters.FLOAT.readJson(json.get("throwPower")).orElse(1.0F);
        this.distance = Adapters.FLOAT.readJson(json.get("distance")).orElse(10.0F);
        this.chainRange = Adapters.FLOAT.readJson(json.get("chainRange")).orElse(3.0F);
    }
}
