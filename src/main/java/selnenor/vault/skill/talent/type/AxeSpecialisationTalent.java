/*
 * Holds a learnable talent's damage increase for axe attacks and sums it for a player. The static
 * lookup returns zero unless the player is a ServerPlayer and the item from player.m_21205_() is
 * an AxeItem. Otherwise it adds the value of every unlocked AxeSpecialisationTalent in that
 * player's talent tree. The value travels after the parent's data in bit, NBT and JSON forms.
 */
package selnenor.vault.skill.talent.type;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;

public class AxeSpecialisationTalent extends LearnableSkill {

    private float fatalStrikeDamageIncrease;

    public AxeSpecialisationTalent(int unlockLevel, int learnPointCost, int regretPointCost, float fatalStrikeDamageIncrease) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.fatalStrikeDamageIncrease = fatalStrikeDamageIncrease;
    }

    public AxeSpecialisationTalent() {}

    public float getFatalStrikeDamageIncrease() {
        return this.fatalStrikeDamageIncrease;
    }

    public float getDoubleHitDamageIncrease() {
        // Returns the same stored value as getFatalStrikeDamageIncrease, so both names give one
        // number.
        return this.getFatalStrikeDamageIncrease();
    }

    public static float getFatalStrikeDamageIncrease(Player player) {
        // Delegates to the static double-hit lookup, so both static names give the same sum.
        return AxeSpecialisationTalent.getDoubleHitDamageIncrease(player);
    }

    public static float getDoubleHitDamageIncrease(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer) || !(player.m_21205_().m_41720_() instanceof AxeItem)) {
            return 0F;
        }

        TalentTree talents = PlayerTalentsData.get(serverPlayer.m_183503_()).getTalents(serverPlayer);

        float damageIncrease = 0F;

        // Each unlocked instance adds its value; for example, two unlocked talents at 0.1 and 0.15
        // give 0.25, and with none unlocked the result stays 0.
        for (AxeSpecialisationTalent talent : talents.getAll(AxeSpecialisationTalent.class, Skill::isUnlocked)) {
            damageIncrease += talent.getDoubleHitDamageIncrease();
        }

        return damageIncrease;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);

        Adapters.FLOAT.writeBits(this.fatalStrikeDamageIncrease, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);

        // Read after the parent's bits, matching the order in writeBits.
        this.fatalStrikeDamageIncrease = Adapters.FLOAT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.fatalStrikeDamageIncrease).ifPresent(tag -> nbt.m_128365_("fatalStrikeDamageIncrease", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        // A missing key makes orElseThrow throw NoSuchElementException, so stored data must
        // include the field; readJson behaves the same way.
        this.fatalStrikeDamageIncrease = Adapters.FLOAT.readNbt(nbt.m_128423_("fatalStrikeDamageIncrease")).orElseThrow();
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.fatalStrikeDamageIncrease).ifPresent(element -> json.add("fatalStrikeDamageIncrease", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        this.fatalStrikeDamageIncrease = Adapters.FLOAT.readJson(json.get("fatalStrikeDamageIncrease")).orElseThrow();
    }
}
