/*
 * Base for prestige skills, adding a knowledge-point cost, a tier and a required greed tier to the
 * level and point costs of a learnable skill. Learning spends the knowledge cost from the
 * context's additional learn points and regretting refunds it, each also toggling presence through
 * setPresent. The three extra fields pass through the bit, NBT and JSON forms in one order:
 * knowledge cost, tier, greed tier.
 */
package selnenor.vault.skill.prestige.core;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.SkillContext;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public abstract class PrestigePower extends LearnableSkill {
    /**
     * Spent from the context's additional learn points on learn and refunded on regret.
     */
    protected int learnKnowledgeCost;
    /**
     * No constructor here sets it; it gets a value only from readBits, readNbt or readJson and is
     * otherwise 0.
     */
    protected int tier;
    protected int requiredGreedTier;

    /**
     * Shortest form: no knowledge cost and no greed requirement.
     */
    public PrestigePower(int unlockLevel, int learnPointCost, int regretCost) {
        this(unlockLevel, learnPointCost, 0, regretCost, 0);
    }

    public PrestigePower(int unlockLevel, int learnPointCost, int learnKnowledgeCost, int regretCost) {
        this(unlockLevel, learnPointCost, learnKnowledgeCost, regretCost, 0);
    }
    /**
     * Level, point and regret costs go to the parent; tier stays at its default.
     */
    public PrestigePower(int unlockLevel, int learnPointCost, int learnKnowledgeCost, int regretCost, int requiredGreedTier) {
        super(unlockLevel, learnPointCost, regretCost);
        this.learnKnowledgeCost = learnKnowledgeCost;
        this.requiredGreedTier = requiredGreedTier;
    }

    /**
     * Leaves both fields at 0, the same values the read methods fall back to.
     */
    protected PrestigePower() {
        this.learnKnowledgeCost = 0;
        this.requiredGreedTier = 0;
    }

    public int getLearnKnowledgeCost() {
        return this.learnKnowledgeCost;
    }

    public int getRequiredGreedTier() {
        return this.requiredGreedTier;
    }

    /**
     * Whether the player acting in the context has reached the greed tier this power needs. A power
     * without a greed requirement always has it; a context without a player never reaches one.
     */
    public boolean hasRequiredGreedTier(SkillContext context) {
        if (this.requiredGreedTier <= 0) {
            return true;
        }
        return context.getSource().as(net.minecraft.world.entity.player.Player.class)
                .map(player -> selnenor.vault.util.SidedHelper.getGreedTier(player) >= this.requiredGreedTier)
                .orElse(false);
    }

    /**
     * Reports the knowledge cost only for an unlocked power: a cost of 3 gives 3 when unlocked and
     * 0 when locked.
     */
    public int getSpentAdditionalLearnPoints() {
        return this.isUnlocked() ? this.learnKnowledgeCost : 0;
    }

    /**
     * Compares only the context level against unlockLevel, so level 10 may learn a power unlocked
     * at 10 but not one unlocked at 11.
     */
    @Override
    public boolean canLearn(SkillContext context) {
        return context.getLevel() >= this.unlockLevel;
    }

    /**
     * Deducts the knowledge cost before marking the skill present: with 5 additional points and a
     * cost of 2, the context holds 3 afterwards, and regret adds the same 2 back.
     */
    @Override
    public void learn(SkillContext context) {
        context.setAdditionalLearnPoints(context.getAdditionalLearnPoints() - this.learnKnowledgeCost);
        this.setPresent(true, context);
    }

    @Override
    public void regret(SkillContext context) {
        context.setAdditionalLearnPoints(context.getAdditionalLearnPoints() + this.learnKnowledgeCost);
        this.setPresent(false, context);
    }

    public int getTier() {
        return this.tier;
    }

    /**
     * INT_SEGMENTED_3 encodes the knowledge cost in bits, while NBT and JSON store it as a plain
     * INT; readBits must use the same adapters in the same order.
     */
    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.learnKnowledgeCost, buffer);
        Adapters.INT.writeBits(this.tier, buffer);
        Adapters.INT.writeBits(this.requiredGreedTier, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A missing knowledge cost throws here, whereas tier and greed tier fall back to 0.
        this.learnKnowledgeCost = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        this.tier = Adapters.INT.readBits(buffer).orElse(0);
        this.requiredGreedTier = Adapters.INT.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.learnKnowledgeCost).ifPresent(tag -> nbt.m_128365_("learnKnowledgeCost", tag));
            Adapters.INT.writeNbt(this.tier).ifPresent(tag -> nbt.m_128365_("tier", tag));
            Adapters.INT.writeNbt(this.requiredGreedTier).ifPresent(tag -> nbt.m_128365_("requiredGreedTier", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.learnKnowledgeCost = Adapters.INT.readNbt(nbt.m_128423_("learnKnowledgeCost")).orElse(0);
        this.tier = Adapters.INT.readNbt(nbt.m_128423_("tier")).orElse(0);
        this.requiredGreedTier = Adapters.INT.readNbt(nbt.m_128423_("requiredGreedTier")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.learnKnowledgeCost).ifPresent(element -> json.add("learnKnowledgeCost", element));
            Adapters.INT.writeJson(this.tier).ifPresent(element -> json.add("tier", element));
            Adapters.INT.writeJson(this.requiredGreedTier).ifPresent(element -> json.add("requiredGreedTier", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.learnKnowledgeCost = Adapters.INT.readJson(json.get("learnKnowledgeCost")).orElse(0);
        this.tier = Adapters.INT.readJson(json.get("tier")).orElse(0);
        this.requiredGreedTier = Adapters.INT.readJson(json.get("requiredGreedTier")).orElse(0);
    }
}
