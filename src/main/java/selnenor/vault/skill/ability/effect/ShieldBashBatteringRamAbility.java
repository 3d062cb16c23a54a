/*
 * A shield bash variant that swaps stunning for thorns-based bonus damage. Both stun chance
 * getters return zero, and getAdditionalDamage derives extra damage from the caster's thorns
 * multiplier and flat bonus, scaled by thornsDamageScalar. Every other parameter and behaviour
 * comes from ShieldBashAbility, and the one added field is serialized after the parent's data in
 * each format.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.util.calc.ThornsHelper;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public class ShieldBashBatteringRamAbility extends ShieldBashAbility {

    /**
     * Multiplier applied last to the combined thorns damage; it is 0 when absent from NBT or JSON,
     * which removes the bonus entirely.
     */
    private float thornsDamageScalar;

    public ShieldBashBatteringRamAbility(
            int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, int manaCost,
            float damageDistance, float blockChanceDamageScalar, float knockbackStrength, float stunChance, int stunDurationTicks,
            float thornsDamageScalar
    ) {
        // stunChance and stunDurationTicks are still passed to the parent, but the overridden
        // getters below report a zero chance regardless.
        super(
                unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost,
                damageDistance, blockChanceDamageScalar, knockbackStrength, stunChance, stunDurationTicks
        );

        this.thornsDamageScalar = thornsDamageScalar;
    }

    public ShieldBashBatteringRamAbility() {
    }

    public float getThornsDamageScalar() {
        return this.thornsDamageScalar;
    }

    @Override
    public float getStunChance() {
        return 0f;
    }

    @Override
    public float getEffectiveStunChance(float blockChance) {
        return 0f;
    }

    @Override
    protected float getAdditionalDamage(ServerPlayer player, float attackDamage, float blockChance) {
        // The proportional and flat thorns parts are summed before scaling, e.g. attackDamage 10,
        // multiplier 0.5, flat 2 and scalar 1.5 give (5 + 2) × 1.5 = 10.5.
        float thornsDamage = attackDamage * ThornsHelper.getThornsDamageMultiplier(player);
        thornsDamage += ThornsHelper.getAdditionalThornsFlatDamage(player);
        return thornsDamage * this.thornsDamageScalar;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // The scalar is written after the parent's fields, and readBits must read it in that same
        // position.
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.thornsDamageScalar, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.thornsDamageScalar = Adapters.FLOAT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.thornsDamageScalar).ifPresent(tag -> nbt.m_128365_("thornsDamageScalar", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.thornsDamageScalar = Adapters.FLOAT.readNbt(nbt.m_128423_("thornsDamageScalar")).orElse(0f);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.thornsDamageScalar).ifPresent(element -> json.add("thornsDamageScalar", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.thornsDamageScalar = Adapters.FLOAT.readJson(json.get("thornsDamageScalar")).orElse(0f);
    }
}
