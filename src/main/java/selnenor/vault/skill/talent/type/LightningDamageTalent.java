/*
 * Stores one damage percentage per talent and offers static helpers that turn a player's unlocked
 * talents of this type into a damage range. getMinimumDamagePercent adds each unlocked instance's
 * percentage to a base value and caps the sum at a global value; rollDamagePercent then passes
 * that minimum and the global value to Mth.m_14068_. Only a ServerPlayer has its talent tree
 * consulted, while any other Player keeps the base unchanged. Serialization writes base data and
 * then percentDamageDealt, and every read of that field throws when it is absent.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

public class LightningDamageTalent extends LearnableSkill {

    private float percentDamageDealt;

    public LightningDamageTalent(int unlockLevel, int learnPointCost, int regretPointCost, float percentDamageDealt) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.percentDamageDealt = percentDamageDealt;
    }

    public LightningDamageTalent() {
    }

    public float getIncreasedDamageDealtPercentage() {
        return this.percentDamageDealt;
    }

    /**
     * Example: base 0.2 with two unlocked talents of 0.1 and 0.15 and global 0.5 gives 0.45; with
     * global 0.4 the same sum is capped to 0.4. Talents that are not unlocked are filtered out by
     * Skill::isUnlocked.
     */
    public static float getMinimumDamagePercent(Player player, float base, float global) {
        if (player instanceof ServerPlayer serverPlayer) {
            // The tree comes from PlayerTalentsData for the player's m_183503_ value and then for
            // this player.
            TalentTree talentTree = PlayerTalentsData.get(serverPlayer.m_183503_()).getTalents(serverPlayer);
            for (LightningDamageTalent talent : talentTree.getAll(LightningDamageTalent.class, Skill::isUnlocked)) {
                base += talent.getIncreasedDamageDealtPercentage();
            }
        }

        return Math.min(base, global);
    }

    /**
     * Because the minimum never exceeds global, the bounds go out ordered minimum first and global
     * second, together with the player's m_21187_ value.
     */
    public static float rollDamagePercent(Player player, float base, float global) {
        float minimumDamagePercent = getMinimumDamagePercent(player, base, global);
        return Mth.m_14068_(player.m_21187_(), minimumDamagePercent, global);
    }

    @Override
    public void writeBits(final BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.percentDamageDealt, buffer);
    }

    @Override
    public void readBits(final BitBuffer buffer) {
        super.readBits(buffer);
        this.percentDamageDealt = Adapters.FLOAT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.percentDamageDealt).ifPresent(tag -> nbt.m_128365_("percentDamageDealt", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(final CompoundTag nbt) {
        super.readNbt(nbt);
        // An absent key throws rather than defaulting, so stored NBT must contain
        // percentDamageDealt; readJson applies the same rule.
        this.percentDamageDealt = Adapters.FLOAT.readNbt(nbt.m_128423_("percentDamageDealt")).orElseThrow();
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.percentDamageDealt)
                    .ifPresent(element -> json.add("percentDamageDealt", element));

            return json;
        });
    }

    @Override
    public void readJson(final JsonObject json) {
        super.readJson(json);
        this.percentDamageDealt = Adapters.FLOAT.readJson(json.get("percentDamageDealt")).orElseThrow();
    }
}
