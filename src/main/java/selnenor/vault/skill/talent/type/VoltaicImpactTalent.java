/*
 * Holds one float, the collision damage increase, and offers a static lookup that totals it across
 * every unlocked copy in a player's talent tree. For a server player the lookup reads the server's
 * saved talent data, and otherwise it reads the client-side tree. The field is serialized after
 * the base learnable-skill fields in bit, NBT and JSON form.
 */
package selnenor.vault.skill.talent.type;

import com.google.gson.JsonObject;

import selnenor.vault.client.data.ClientTalentData;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.Optional;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Raises the damage of shocked mobs colliding, by the summed increase of the player's learned copies.
 */
public class VoltaicImpactTalent extends LearnableSkill {

    private float collisionDamageIncrease;

    public VoltaicImpactTalent(int unlockLevel, int learnPointCost, int regretPointCost, float collisionDamageIncrease) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.collisionDamageIncrease = collisionDamageIncrease;
    }

    public VoltaicImpactTalent() {
    }

    public float getCollisionDamageIncrease() {
        return this.collisionDamageIncrease;
    }

    /**
     * The summed increase of the player's learned copies; 0 without a player.
     */
    public static float getCollisionDamageIncrease(@Nullable Player player) {
        if (player == null) {
            return 0.0F;
        }

        // A ServerPlayer whose server is null also falls back to the client tree.
        TalentTree tree = player instanceof ServerPlayer serverPlayer && serverPlayer.m_20194_() != null
                ? PlayerTalentsData.get(serverPlayer.m_20194_()).getTalents(serverPlayer)
                : ClientTalentData.getTree();
        // Sums the increases. For example, unlocked copies giving 0.1 and 0.15 total 0.25, and
        // with none unlocked the result is 0.
        float increase = 0.0F;

        for (VoltaicImpactTalent talent : tree.getAll(VoltaicImpactTalent.class, Skill::isUnlocked)) {
            increase += talent.getCollisionDamageIncrease();
        }

        return increase;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Written after the base fields; readBits reads it back in the same order.
        Adapters.FLOAT.writeBits(this.collisionDamageIncrease, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Absent data reads as 0F, so that copy adds nothing to the sum.
        this.collisionDamageIncrease = Adapters.FLOAT.readBits(buffer).orElse(0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Skipped when the base class produced no compound.
            Adapters.FLOAT.writeNbt(this.collisionDamageIncrease).ifPresent(tag -> nbt.m_128365_("collisionDamageIncrease", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // A missing "collisionDamageIncrease" tag reads as 0F.
        this.collisionDamageIncrease = Adapters.FLOAT.readNbt(nbt.m_128423_("collisionDamageIncrease")).orElse(0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.collisionDamageIncrease).ifPresent(element -> json.add("collisionDamageIncrease", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // A missing JSON key also reads as 0F.
        this.collisionDamageIncrease = Adapters.FLOAT.readJson(json.get("collisionDamageIncrease")).orElse(0F);
    }
}
