/*
 * Raises damage in ENTITY_DAMAGE events whose source's m_7639_() is a server player with low mana.
 * A static handler registered at LOWEST priority sums getActiveDamageIncrease over every unlocked
 * copy of this talent in that player's PlayerTalentsData. It then multiplies the event amount by
 * one plus that sum. The threshold and increase travel through bit buffers, NBT and JSON after the
 * LearnableSkill base data, and read back in the same order with 0 as the fallback.
 */
package selnenor.vault.skill.talent.type.mana;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.mana.Mana;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * More damage while the player's mana is at or below the threshold share of their max mana.
 */
public class LowManaDamageTalent extends LearnableSkill {

    private float manaThreshold;
    private float damageIncrease;

    static {
        // Raises the player's damage by every learned copy whose condition holds for the player.
        CommonEvents.ENTITY_DAMAGE.register(LowManaDamageTalent.class, EventPriority.LOWEST, event -> {
            // Skips amounts that are not positive, sources whose m_7639_() is not a ServerPlayer,
            // and players whose m_20194_() is null, because that value is what
            // PlayerTalentsData.get is given.
            if (event.getAmount() <= 0 || !(event.getSource().m_7639_() instanceof ServerPlayer player) || player.m_20194_() == null) {
                return;
            }

            // Increases add rather than compound. Two qualifying copies at 0.2 and 0.3 turn 10
            // damage into 10 × (1 + 0.5) = 15.
            float increase = 0.0F;

            for (LowManaDamageTalent talent : PlayerTalentsData.get(player.m_20194_()).getTalents(player).getAll(LowManaDamageTalent.class, Skill::isUnlocked)) {
                increase += talent.getActiveDamageIncrease(player);
            }

            // A zero sum leaves the event amount untouched.
            if (increase > 0.0F) {
                event.setAmount(event.getAmount() * (1.0F + increase));
            }
        });
    }

    public LowManaDamageTalent(int unlockLevel, int learnPointCost, int regretPointCost, float manaThreshold, float damageIncrease) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.manaThreshold = manaThreshold;
        this.damageIncrease = damageIncrease;
    }

    public LowManaDamageTalent() {
    }

    public float getManaThreshold() {
        return this.manaThreshold;
    }

    public float getDamageIncrease() {
        return this.damageIncrease;
    }

    /**
     * The increase while the entity is a player whose mana is at or below the threshold, else 0.
     */
    public float getActiveDamageIncrease(LivingEntity entity) {
        // An entity that is not a Player never qualifies.
        if (!(entity instanceof Player player)) {
            return 0.0F;
        }

        // The max > 0 guard keeps a player with no mana capacity from always counting as low,
        // since 0 <= 0 × threshold would otherwise pass. With max 100 and threshold 0.25, mana 25
        // qualifies and 26 does not.
        float max = Mana.getMax(player);
        return max > 0.0F && Mana.get(player) <= max * this.manaThreshold ? this.damageIncrease : 0.0F;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.manaThreshold, buffer);
        Adapters.FLOAT.writeBits(this.damageIncrease, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Must follow writeBits order: threshold, then increase.
        this.manaThreshold = Adapters.FLOAT.readBits(buffer).orElse(0F);
        this.damageIncrease = Adapters.FLOAT.readBits(buffer).orElse(0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.manaThreshold).ifPresent(tag -> nbt.m_128365_("manaThreshold", tag));
            Adapters.FLOAT.writeNbt(this.damageIncrease).ifPresent(tag -> nbt.m_128365_("damageIncrease", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.manaThreshold = Adapters.FLOAT.readNbt(nbt.m_128423_("manaThreshold")).orElse(0F);
        this.damageIncrease = Adapters.FLOAT.readNbt(nbt.m_128423_("damageIncrease")).orElse(0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.manaThreshold).ifPresent(element -> json.add("manaThreshold", element));
            Adapters.FLOAT.writeJson(this.damageIncrease).ifPresent(element -> json.add("damageIncrease", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.manaThreshold = Adapters.FLOAT.readJson(json.get("manaThreshold")).orElse(0F);
        this.damageIncrease = Adapters.FLOAT.readJson(json.get("damageIncrease")).orElse(0F);
    }
}
