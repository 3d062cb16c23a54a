/*
 * Holds a damage increase for each empty armour slot and counts how many of an entity's armour
 * stacks are empty; combining the two is left to callers. The float is serialized after the base
 * learnable-skill fields in bit, NBT and JSON form, and each read defaults to 0F when the data is
 * absent.
 */
package selnenor.vault.skill.talent.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * More damage for every armour slot the entity leaves empty (counted by getCount).
 */
public class PuristTalent extends LearnableSkill {

    private float damageIncrease;

    public PuristTalent(int unlockLevel, int learnPointCost, int regretPointCost, float damageIncrease) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.damageIncrease = damageIncrease;
    }

    public PuristTalent() {
    }

    public float getDamageIncrease() {
        return this.damageIncrease;
    }

    /**
     * How many armour slots of the entity are empty.
     */
    public int getCount(LivingEntity entity) {
        // Starts at zero, so an entity that yields no armour stacks counts 0.
        int count = 0;

        // Walks each stack the entity returns for its armour and counts those reported empty. For
        // example, if four stacks come back and only two hold items, the result is 2.
        for (ItemStack armor : entity.m_6168_()) {
            if (armor.m_41619_()) {
                count++;
            }
        }

        return count;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Written after the base fields; readBits must read in the same order.
        Adapters.FLOAT.writeBits(this.damageIncrease, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Absent data reads as 0F, so empty slots add nothing.
        this.damageIncrease = Adapters.FLOAT.readBits(buffer).orElse(0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Skipped when the base class produced no compound.
            Adapters.FLOAT.writeNbt(this.damageIncrease).ifPresent(tag -> nbt.m_128365_("damageIncrease", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // A missing "damageIncrease" tag reads as 0F.
        this.damageIncrease = Adapters.FLOAT.readNbt(nbt.m_128423_("damageIncrease")).orElse(0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.damageIncrease).ifPresent(element -> json.add("damageIncrease", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // A missing JSON key also reads as 0F.
        this.damageIncrease = Adapters.FLOAT.readJson(json.get("damageIncrease")).orElse(0F);
    }
}
