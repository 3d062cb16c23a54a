/*
 * Raises damage that a server player deals to a non-player living target when the target's
 * m_21223_ value is at most its maxHealth times a threshold. A static listener on entity damage
 * goes through the attacker's unlocked talents of this type, sums the damageIncrease of each one
 * whose healthThreshold the target meets, and multiplies the damage by one plus that sum. Each
 * talent holds the two floats and serializes them after the LearnableSkill base data, and each
 * falls back to 0 when read from NBT or JSON.
 */
package selnenor.vault.skill.talent.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.EventPriority;

public class LowTargetHealthDamageTalent extends LearnableSkill {

    /**
     * healthThreshold is the fraction that maxHealth is multiplied by to get the cut-off, and
     * damageIncrease is added to the damage multiplier.
     */
    private float healthThreshold;
    private float damageIncrease;

    static {
        // Running at LOWEST priority, the multiplier applies to the amount as left by earlier
        // listeners.
        CommonEvents.ENTITY_DAMAGE.register(LowTargetHealthDamageTalent.class, EventPriority.LOWEST, event -> {
            if (event.getAmount() <= 0) return;

            // The attacker is taken from the damage source's m_7639_ value, not from the damaged
            // entity, so only damage dealt by a ServerPlayer counts.
            Entity attacker = event.getSource().m_7639_();
            if (!(attacker instanceof ServerPlayer player)) return;

            if (player.m_183503_().m_5776_()) return;

            if (player.m_20194_() == null) return;

            Entity entity = event.getEntity();
            if (!(entity instanceof LivingEntity target)) return;

            // Targets that are themselves server players get no bonus.
            if (target instanceof ServerPlayer) return;

            float maxHealth = target.m_21233_();
            // A target whose maxHealth is zero or negative is skipped before any talent is
            // checked.
            if (maxHealth <= 0.f) return;

            TalentTree tree = PlayerTalentsData.get(player.m_20194_()).getTalents(player);

            float totalBonusIncrease = 0;
            for (LowTargetHealthDamageTalent talent : tree.getAll(LowTargetHealthDamageTalent.class, Skill::isUnlocked)) {
                // A talent counts when m_21223_ is at most maxHealth times its threshold, with
                // equality included; for example, maxHealth 40 and threshold 0.25 give a cut-off
                // of 10, so 10 counts and 10.5 does not.
                if (target.m_21223_() > (target.m_21233_() * talent.getHealthThreshold()))
                    continue;

                totalBonusIncrease += talent.getDamageIncrease();
            }

            // Bonuses add together rather than compound: two counting talents of 0.2 and 0.3 turn
            // 10 damage into 10 × 1.5 = 15. With no counting talent the amount is left untouched.
            if (totalBonusIncrease > 0)
                event.setAmount(event.getAmount() * (1.f +  totalBonusIncrease));
        });
    }

    public LowTargetHealthDamageTalent(int unlockLevel, int learnPointCost, int regretPointCost, float healthThreshold, float damageIncrease) {
        super(unlockLevel, learnPointCost, regretPointCost);

        this.healthThreshold = healthThreshold;
        this.damageIncrease = damageIncrease;
    }

    public LowTargetHealthDamageTalent() {
    }

    public float getHealthThreshold() {
        return healthThreshold;
    }

    public float getDamageIncrease() {
        return damageIncrease;
    }

    @Override
    public void writeBits(final BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.healthThreshold, buffer);
        Adapters.FLOAT.writeBits(this.damageIncrease, buffer);
    }

    @Override
    public void readBits(final BitBuffer buffer) {
        super.readBits(buffer);
        this.healthThreshold = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.damageIncrease = Adapters.FLOAT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.healthThreshold).ifPresent(tag -> nbt.m_128365_("healthThreshold", tag));
            Adapters.FLOAT.writeNbt(this.damageIncrease).ifPresent(tag -> nbt.m_128365_("damageIncrease", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(final CompoundTag nbt) {
        super.readNbt(nbt);
        // A missing threshold defaults to 0, so the talent counts only when m_21223_ is at or
        // below 0; a missing increase defaults to 0 and adds nothing.
        this.healthThreshold = Adapters.FLOAT.readNbt(nbt.m_128423_("healthThreshold")).orElse(0f);
        this.damageIncrease = Adapters.FLOAT.readNbt(nbt.m_128423_("damageIncrease")).orElse(0f);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.healthThreshold)
                    .ifPresent(element -> json.add("healthThreshold", element));
            Adapters.FLOAT.writeJson(this.damageIncrease)
                    .ifPresent(element -> json.add("damageIncrease", element));

            return json;
        });
    }

    @Override
    public void readJson(final JsonObject json) {
        super.readJson(json);
        this.healthThreshold = Adapters.FLOAT.readJson(json.get("healthThreshold")).orElse(0f);
        this.damageIncrease = Adapters.FLOAT.readJson(json.get("damageIncrease")).orElse(0f);
    }
}
