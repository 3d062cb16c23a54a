/*
 * Holds a list of alternative learnable forms and an index that picks one of them. Every query and
 * action (unlocked state, spent points, cost, learn, regret and both ticks) goes to the form
 * returned by getSpecialization, with a fallback when the list is empty. The index can change only
 * while the chosen form is not unlocked. restoreSpecialized sets the index from saved progress
 * before restoring each child's progress by id. Bits and NBT carry both the children and the
 * index, while JSON carries only the children and resets the index to 0.
 */
package selnenor.vault.skill.base;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * A skill with alternative forms (specializations); the first is the base form. Exactly one is in
 * effect: choosing another is possible only while nothing is learned. Learning, regretting and
 * ticking go to the chosen form.
 */
public class SpecializedSkill extends LearnableSkill implements TickingSkill {

    /**
     * The forms in order, with index 0 as the base form. Each read method replaces the whole list
     * and then runs linkChildren again.
     */
    private List<LearnableSkill> specializations = new ArrayList<>();
    /**
     * Position of the chosen form, 0 by default. Restore and the read methods do not range-check
     * it, so getSpecialization caps it at the last form.
     */
    private int index;

    public SpecializedSkill(int unlockLevel, int learnPointCost, int regretPointCost, List<? extends LearnableSkill> specializations) {
        super(unlockLevel, learnPointCost, regretPointCost);
        // Copying the list means later changes to the caller's list do not alter the forms.
        this.specializations = new ArrayList<>(specializations);
        this.linkChildren();
    }

    /**
     * Leaves the list empty and the index at 0 until a read method fills them.
     */
    public SpecializedSkill() {
    }

    public List<LearnableSkill> getSpecializations() {
        // Returns the live list, so changes made through it affect this skill.
        return this.specializations;
    }

    public Stream<LearnableSkill> getChildren() {
        return this.specializations.stream();
    }

    @Override
    protected List<? extends Skill> getSubSkills() {
        // The same list the getters expose, seen as sub-skills.
        return this.specializations;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * The chosen form, the base form by default.
     */
    public LearnableSkill getSpecialization() {
        // With three forms and a stored index of 5, Math.min(5, 2) picks the last form. An empty
        // list gives null, and each forwarding method below checks for that.
        return this.specializations.isEmpty() ? null : this.specializations.get(Math.min(this.index, this.specializations.size() - 1));
    }

    /**
     * Chooses the form with the id. While the skill is learned the choice is left as it is.
     */
    public boolean specialize(@Nullable String id, SkillContext context) {
        // Only the chosen form is checked, because isUnlocked forwards to getSpecialization. A
        // different form that is unlocked does not block the switch.
        if (id == null || this.isUnlocked()) {
            return false;
        }

        // The first form whose id matches wins. An unknown id leaves the index as it was and
        // returns false.
        for (int i = 0; i < this.specializations.size(); i++) {
            if (id.equals(this.specializations.get(i).getId())) {
                this.index = i;
                return true;
            }
        }

        return false;
    }

    /**
     * Chooses the form at the index (0 is the base form), under the same rule as by id.
     */
    public boolean specialize(int index, SkillContext context) {
        // An index outside the list, such as 3 with three forms, returns false and changes
        // nothing.
        if (index < 0 || index >= this.specializations.size() || this.isUnlocked()) {
            return false;
        }

        this.index = index;
        return true;
    }

    @Override
    public boolean isUnlocked() {
        LearnableSkill specialization = this.getSpecialization();
        // An empty list counts as not learned.
        return specialization != null && specialization.isUnlocked();
    }

    @Override
    public int getSpentLearnPoints() {
        LearnableSkill specialization = this.getSpecialization();
        return specialization == null ? 0 : specialization.getSpentLearnPoints();
    }

    @Override
    public int getLearnPointCost() {
        LearnableSkill specialization = this.getSpecialization();
        // With no forms, this skill's own cost is used.
        return specialization == null ? this.learnPointCost : specialization.getLearnPointCost();
    }

    @Override
    public boolean canLearn(SkillContext context) {
        LearnableSkill specialization = this.getSpecialization();
        // This skill's unlock level and the chosen form's own canLearn rules must both pass.
        return specialization != null && context.getLevel() >= this.unlockLevel && specialization.canLearn(context);
    }

    @Override
    public void learn(SkillContext context) {
        LearnableSkill specialization = this.getSpecialization();

        // With no forms, learning does nothing.
        if (specialization != null) {
            specialization.learn(context);
        }
    }

    @Override
    public boolean canRegret(SkillContext context) {
        LearnableSkill specialization = this.getSpecialization();
        return specialization != null && specialization.canRegret(context);
    }

    @Override
    public void regret(SkillContext context) {
        LearnableSkill specialization = this.getSpecialization();

        if (specialization != null) {
            specialization.regret(context);
        }
    }

    @Override
    public void onTick(SkillContext context) {
        // A null or non-ticking form fails the pattern match, so nothing ticks.
        if (this.getSpecialization() instanceof TickingSkill ticking) {
            ticking.onTick(context);
        }
    }

    @Override
    public void onClientTick(SkillContext context) {
        if (this.getSpecialization() instanceof TickingSkill ticking) {
            ticking.onClientTick(context);
        }
    }

    /**
     * Restores the chosen form, then the form's own progress.
     */
    public static Skill restoreSpecialized(SkillProgress progress, @Nullable Skill current, SkillContext context) {
        if (current instanceof SpecializedSkill specialized) {
            for (int i = 0; i < specialized.specializations.size(); i++) {
                // Forms with a null id are skipped. If several match, the last one wins, and if
                // none matches, the index stays where the current copy had it.
                if (specialized.specializations.get(i).getId() != null && specialized.specializations.get(i).getId().equals(progress.selectedId())) {
                    specialized.index = i;
                }
            }

            // Runs after the index is set, and it restores every child by id, not only the chosen
            // one.
            restoreChildren(progress, specialized.specializations, context);
        }

        // Returns the same object, and anything that is not a SpecializedSkill passes through
        // untouched.
        return current;
    }

    /**
     * Restores each saved child progress into the child with the same id.
     */
    static void restoreChildren(SkillProgress progress, List<? extends Skill> children, SkillContext context) {
        // Each saved child goes into every child with an equal id. A saved child whose id matches
        // none is dropped.
        for (SkillProgress childProgress : progress.children()) {
            for (Skill child : children) {
                if (child.getId() != null && child.getId().equals(childProgress.id())) {
                    childProgress.restoreInto(child, context);
                }
            }
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The order (parent fields, then children, then index) must match readBits exactly.
        ContainerSkillSupport.writeBits(this.specializations, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.index, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.specializations = ContainerSkillSupport.readBits(buffer);
        // A missing index reads as 0, the base form.
        this.index = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
        this.linkChildren();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            ContainerSkillSupport.writeNbt(this.specializations, nbt, "specializations");
            nbt.m_128405_("index", this.index);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.specializations = ContainerSkillSupport.readNbt(nbt, "specializations");
        this.index = nbt.m_128451_("index");
        this.linkChildren();
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            ContainerSkillSupport.writeJson(this.specializations, json, "specializations");
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.specializations = ContainerSkillSupport.readJson(json, "specializations");
        // Config JSON stores no index, so reading always starts at the base form.
        this.index = 0;
        this.linkChildren();
    }
}
