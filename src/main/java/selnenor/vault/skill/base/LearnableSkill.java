package selnenor.vault.skill.base;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * A skill the player learns with points once their vault level reaches the unlock level, and may
 * regret (unlearn) for its regret cost. Learning puts the skill in effect ({@link #onAdd}),
 * regretting takes it out ({@link #onRemove}).
 */
public abstract class LearnableSkill extends Skill {

    protected int unlockLevel;
    protected int learnPointCost;
    protected int regretPointCost;
    private boolean present;

    public LearnableSkill(int unlockLevel, int learnPointCost, int regretPointCost) {
        this.unlockLevel = unlockLevel;
        this.learnPointCost = learnPointCost;
        this.regretPointCost = regretPointCost;
    }

    protected LearnableSkill() {
    }

    public int getUnlockLevel() {
        return this.unlockLevel;
    }

    public int getLearnPointCost() {
        return this.learnPointCost;
    }

    public int getRegretPointCost() {
        return this.regretPointCost;
    }

    /**
     * The points spent on this skill: its cost while learned, else 0.
     */
    public int getSpentLearnPoints() {
        return this.present ? this.learnPointCost : 0;
    }

    @Override
    public boolean isUnlocked() {
        return this.present;
    }

    public boolean canLearn(SkillContext context) {
        return !this.present && context.getLevel() >= this.unlockLevel && context.getLearnPoints() >= this.learnPointCost;
    }

    public void learn(SkillContext context) {
        context.setLearnPoints(context.getLearnPoints() - this.learnPointCost);
        this.setPresent(true, context);
    }

    public boolean canRegret(SkillContext context) {
        return this.present;
    }

    /**
     * Unlearns the skill and gives its learn points back.
     */
    public void regret(SkillContext context) {
        context.setLearnPoints(context.getLearnPoints() + this.learnPointCost);
        this.setPresent(false, context);
    }

    /**
     * Marks the skill learned or not, running onAdd or onRemove when that changes.
     */
    public void setPresent(boolean present, SkillContext context) {
        if (this.present == present) {
            return;
        }

        this.present = present;

        if (present) {
            this.onAdd(context);
        } else {
            this.onRemove(context);
        }
    }

    /**
     * Marks the skill learned or not without running the hooks (for loading and restoring).
     */
    public void setPresent(boolean present) {
        this.present = present;
    }

    /**
     * Applies saved progress to the current (config) copy of the skill: a learned skill is marked
     * learned again without spending points.
     */
    public static Skill restoreLearnable(SkillProgress progress, @Nullable Skill current, SkillContext context) {
        if (current instanceof LearnableSkill learnable && progress.unlocked()) {
            learnable.setPresent(true);
        }

        return current;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.unlockLevel, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.learnPointCost, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.regretPointCost, buffer);
        Adapters.BOOLEAN.writeBits(this.present, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.unlockLevel = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        this.learnPointCost = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
        this.regretPointCost = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
        this.present = Adapters.BOOLEAN.readBits(buffer).orElse(false);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.unlockLevel).ifPresent(tag -> nbt.m_128365_("unlockLevel", tag));
            Adapters.INT.writeNbt(this.learnPointCost).ifPresent(tag -> nbt.m_128365_("learnPointCost", tag));
            Adapters.INT.writeNbt(this.regretPointCost).ifPresent(tag -> nbt.m_128365_("regretPointCost", tag));
            Adapters.BOOLEAN.writeNbt(this.present).ifPresent(tag -> nbt.m_128365_("present", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.unlockLevel = Adapters.INT.readNbt(nbt.m_128423_("unlockLevel")).orElse(0);
        this.learnPointCost = Adapters.INT.readNbt(nbt.m_128423_("learnPointCost")).orElse(0);
        this.regretPointCost = Adapters.INT.readNbt(nbt.m_128423_("regretPointCost")).orElse(0);
        this.present = Adapters.BOOLEAN.readNbt(nbt.m_128423_("present")).orElse(false);
    }

    /**
     * Config form: the costs only; whether it is learned is player state and not written.
     */
    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.unlockLevel).ifPresent(element -> json.add("unlockLevel", element));
            Adapters.INT.writeJson(this.learnPointCost).ifPresent(element -> json.add("learnPointCost", element));
            Adapters.INT.writeJson(this.regretPointCost).ifPresent(element -> json.add("regretPointCost", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.unlockLevel = Adapters.INT.readJson(json.get("unlockLevel")).orElse(0);
        this.learnPointCost = Adapters.INT.readJson(json.get("learnPointCost")).orElse(0);
        this.regretPointCost = Adapters.INT.readJson(json.get("regretPointCost")).orElse(0);
    }
}
