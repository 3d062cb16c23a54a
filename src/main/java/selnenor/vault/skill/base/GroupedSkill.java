/*
 * Groups several learnable skills in one slot. Learning, regretting and the learn cost act on the
 * selected member only. The group counts as unlocked when any member is learned, sums the points
 * its members hold and ticks every learned member that ticks. A cap on the group's total spent
 * points limits how many members may be learned. Each saved form stores the children with their
 * types and sets their parent links again after reading; the selection is kept in bit and NBT form
 * but goes back to the first member on JSON load.
 */
package selnenor.vault.skill.base;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Several skills that share one place in a tree: the selected member is the one learning and
 * regretting act on. Every learned member stays in effect and ticks.
 */
public class GroupedSkill extends LearnableSkill implements TickingSkill {

    /**
     * Starts empty, so a group built with the no-argument constructor has no selection and
     * getSelected returns null.
     */
    private List<LearnableSkill> children = new ArrayList<>();
    private int selectedIndex;
    /**
     * The most points the whole group may take; members can be learned until it is reached.
     */
    private int maxSpentLearnPoints = Integer.MAX_VALUE;

    public GroupedSkill(int unlockLevel, int learnPointCost, int regretPointCost, List<? extends LearnableSkill> children) {
        super(unlockLevel, learnPointCost, regretPointCost);
        // Copied so later changes to the caller's list leave the group alone; then each child gets
        // this group as its parent.
        this.children = new ArrayList<>(children);
        this.linkChildren();
    }

    public GroupedSkill() {
    }

    public List<LearnableSkill> getChildren() {
        return this.children;
    }

    @Override
    protected List<? extends Skill> getSubSkills() {
        return this.children;
    }

    public int getMaxSpentLearnPoints() {
        return this.maxSpentLearnPoints;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    @Nullable
    public LearnableSkill getSelected() {
        // Clamps to the last member: with 3 children and selectedIndex 5, member 2 is returned.
        return this.children.isEmpty() ? null : this.children.get(Math.min(this.selectedIndex, this.children.size() - 1));
    }

    /**
     * Selects the member with the id; an unknown id leaves the selection as it is.
     */
    public void select(@Nullable String id) {
        for (int i = 0; i < this.children.size(); i++) {
            // Members without an id never match, and a null id matches none, so select(null)
            // changes nothing.
            if (this.children.get(i).getId() != null && this.children.get(i).getId().equals(id)) {
                this.selectedIndex = i;
                return;
            }
        }
    }

    @Override
    public boolean isUnlocked() {
        for (LearnableSkill child : this.children) {
            if (child.isUnlocked()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getSpentLearnPoints() {
        int spent = 0;

        for (LearnableSkill child : this.children) {
            spent += child.getSpentLearnPoints();
        }

        return spent;
    }

    @Override
    public int getLearnPointCost() {
        LearnableSkill selected = this.getSelected();
        // Falls back to the group's own cost only when it has no members.
        return selected == null ? this.learnPointCost : selected.getLearnPointCost();
    }

    @Override
    public boolean canLearn(SkillContext context) {
        LearnableSkill selected = this.getSelected();
        // The group's unlock level is checked on top of the member's own check. The sum is taken
        // as a long so that a cap of Integer.MAX_VALUE cannot overflow. E.g. cap 6, members
        // holding 4, selected cost 3: 7 > 6, so learning is refused.
        return selected != null && context.getLevel() >= this.unlockLevel && selected.canLearn(context)
                && (long) this.getSpentLearnPoints() + selected.getLearnPointCost() <= this.maxSpentLearnPoints;
    }

    @Override
    public void learn(SkillContext context) {
        LearnableSkill selected = this.getSelected();

        if (selected != null) {
            // learn does not check canLearn; the member's learn takes its cost from the context's
            // points and runs onAdd, so call canLearn first.
            selected.learn(context);
        }
    }

    @Override
    public boolean canRegret(SkillContext context) {
        LearnableSkill selected = this.getSelected();
        return selected != null && selected.canRegret(context);
    }

    @Override
    public void regret(SkillContext context) {
        LearnableSkill selected = this.getSelected();

        if (selected != null) {
            // Only the selected member is regretted, so a learned member that is not selected
            // can't be regretted through the group.
            selected.regret(context);
        }
    }

    @Override
    public void onTick(SkillContext context) {
        for (LearnableSkill child : this.children) {
            // Unlearned members are skipped, so a member starts and stops ticking when it is
            // learned and regretted.
            if (child.isUnlocked() && child instanceof TickingSkill ticking) {
                ticking.onTick(context);
            }
        }
    }

    @Override
    public void onClientTick(SkillContext context) {
        for (LearnableSkill child : this.children) {
            if (child.isUnlocked() && child instanceof TickingSkill ticking) {
                ticking.onClientTick(context);
            }
        }
    }

    public static Skill restoreGrouped(SkillProgress progress, @Nullable Skill current, SkillContext context) {
        if (current instanceof GroupedSkill grouped) {
            // Clamps the saved index into 0..size-1, with 0 for an empty group, before the
            // children's progress is restored.
            grouped.selectedIndex = Math.max(0, Math.min(progress.selectedIndex(), Math.max(0, grouped.children.size() - 1)));
            SpecializedSkill.restoreChildren(progress, grouped.children, context);
        }

        return current;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        ContainerSkillSupport.writeBits(this.children, buffer);
        // Order must match readBits: superclass fields, then children, selected index and cap.
        Adapters.INT_SEGMENTED_3.writeBits(this.selectedIndex, buffer);
        Adapters.INT.writeBits(this.maxSpentLearnPoints, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.children = ContainerSkillSupport.readBits(buffer);
        this.selectedIndex = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
        this.maxSpentLearnPoints = Adapters.INT.readBits(buffer).orElse(Integer.MAX_VALUE);
        // The children are new objects after reading, so their parents must be set again.
        this.linkChildren();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            ContainerSkillSupport.writeNbt(this.children, nbt, "children");
            nbt.m_128405_("selectedIndex", this.selectedIndex);
            nbt.m_128405_("maxSpentLearnPoints", this.maxSpentLearnPoints);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.children = ContainerSkillSupport.readNbt(nbt, "children");
        this.selectedIndex = nbt.m_128451_("selectedIndex");
        // An absent cap reads as no cap, not as 0.
        this.maxSpentLearnPoints = nbt.m_128441_("maxSpentLearnPoints") ? nbt.m_128451_("maxSpentLearnPoints") : Integer.MAX_VALUE;
        this.linkChildren();
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            ContainerSkillSupport.writeJson(this.children, json, "children");

            // No cap is the default, so it is left out of the config form; readJson gives back
            // Integer.MAX_VALUE when the key is absent.
            if (this.maxSpentLearnPoints != Integer.MAX_VALUE) {
                json.addProperty("maxSpentLearnPoints", this.maxSpentLearnPoints);
            }

            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.children = ContainerSkillSupport.readJson(json, "children");
        // The selection is not part of the JSON form, so loading always starts at the first
        // member.
        this.selectedIndex = 0;
        this.maxSpentLearnPoints = json.has("maxSpentLearnPoints") ? json.get("maxSpentLearnPoints").getAsInt() : Integer.MAX_VALUE;
        this.linkChildren();
    }
}
