/*
 * Holds a health threshold, given as a share of max health, and a damage increase. These take
 * effect through a damage listener registered when the class initializes. For each hit dealt by a
 * server player, the listener sums getActiveDamageIncrease over that player's unlocked copies and
 * scales the damage once by one plus that sum. Both floats are serialized after the base
 * learnable-skill fields in bit, NBT and JSON form, and each defaults to 0F when absent.
 */
package selnenor.vault.skill.talent.type.health;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * More damage while the player's health is at or below the threshold share of their max health.
 */
public class LowHealthDamageTalent extends LearnableSkill {

    private float healthThreshold;
    private float damageIncrease;

    static {
        // Raises the player's damage by every learned copy whose condition holds for the player.
        CommonEvents.ENTITY_DAMAGE.register(LowHealthDamageTalent.class, EventPriority.LOWEST, event -> {
            // Registered at the lowest priority, so it scales the amount left after listeners of
            // higher priority. It passes over hits of zero or less, hits whose source entity is
            // not a server player, and players whose server is null.
            if (event.getAmount() <= 0 || !(event.getSource().m_7639_() instanceof ServerPlayer player) || player.m_20194_() == null) {
                return;
            }

            float increase = 0.0F;

            // Only unlocked copies count, and each one checks the threshold against the attacking
            // player's health, not the target's.
            for (LowHealthDamageTalent talent : PlayerTalentsData.get(player.m_20194_()).getTalents(player).getAll(LowHealthDamageTalent.class, Skill::isUnlocked)) {
                increase += talent.getActiveDamageIncrease(player);
            }

            // Copies are added, not multiplied. Increases of 0.2 and 0.1 that are both active give
            // a factor of 1.3, so 10 damage becomes 13. With no active copy the amount is left as
            // it is.
            if (increase > 0.0F) {
                event.setAmount(event.getAmount() * (1.0F + increase));
            }
        });
    }

    public LowHealthDamageTalent(int unlockLevel, int learnPointCost, int regretPointCost, float healthThreshold, float damageIncrease) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.healthThreshold = healthThreshold;
        this.damageIncrease = damageIncrease;
    }

    public LowHealthDamageTalent() {
    }

    public float getHealthThreshold() {
        return this.healthThreshold;
    }

    public float getDamageIncrease() {
        return this.damageIncrease;
    }

    /**
     * The increase while the entity's health is at or below the threshold, else 0.
     */
    public float getActiveDamageIncrease(LivingEntity entity) {
        // Compares current health with max health times the threshold. For example, max 20 and
        // threshold 0.3 give a limit of 6, so health of 6 or less yields the increase and 6.5
        // yields 0. A threshold of 0F triggers only at health 0 or below.
        return entity.m_21223_() <= entity.m_21233_() * this.healthThreshold ? this.damageIncrease : 0.0F;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // healthThreshold comes before damageIncrease; readBits must read them in that order.
        Adapters.FLOAT.writeBits(this.healthThreshold, buffer);
        Adapters.FLOAT.writeBits(this.damageIncrease, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Absent data reads as 0F for both fields.
        this.healthThreshold = Adapters.FLOAT.readBits(buffer).orElse(0F);
        this.damageIncrease = Adapters.FLOAT.readBits(buffer).orElse(0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Each key is written only when its adapter yields a tag.
            Adapters.FLOAT.writeNbt(this.healthThreshold).ifPresent(tag -> nbt.m_128365_("healthThreshold", tag));
            Adapters.FLOAT.writeNbt(this.damageIncrease).ifPresent(tag -> nbt.m_128365_("damageIncrease", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Missing tags read as 0F, so the copy is active only at health 0 or below and then adds 0
        // anyway.
        this.healthThreshold = Adapters.FLOAT.readNbt(nbt.m_128423_("healthThreshold")).orElse(0F);
        this.damageIncrease = Adapters.FLOAT.readNbt(nbt.m_128423_("damageIncrease")).orElse(0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.healthThreshold).ifPresent(element -> json.add("healthThreshold", element));
            Adapters.FLOAT.writeJson(this.damageIncrease).ifPresent(element -> json.add("damageIncrease", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.healthThreshold = Adapters.FLOAT.readJson(json.get("healthThreshold")).orElse(0F);
        this.damageIncrease = Adapters.FLOAT.readJson(json.get("damageIncrease")).orElse(0F);
    }
}
