/*
 * Forms the root of one kind of player skill: a LearnableSkill that always reports unlocked and
 * holds an ordered list of child skills. It sums the learn points spent by LearnableSkill children
 * and passes server and client ticks to unlocked ticking children. It serializes the list through
 * the SKILL adapter in bit buffers, NBT and JSON after the base data, calling linkChildren after
 * every read. restoreTree and restoreChildren copy saved progress onto a freshly configured tree
 * by matching ids, and subclasses provide sync.
 */
package selnenor.vault.skill.tree;

import com.google.gson.JsonObject;

import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.SkillProgress;
import selnenor.vault.skill.base.TickingSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import selnenor.vault.core.data.adapter.Adapters;

/**
 * The root of a player's skills of one kind. It holds its top-level skills in {@link #skills},
 * ticks those in effect, and counts the points spent on them.
 */
public class SkillTree extends LearnableSkill implements TickingSkill {

    /**
     * Each read method replaces this list wholesale. add sets the child's parent; code that fills
     * the list directly skips that step.
     */
    public List<Skill> skills = new ArrayList<>();

    public SkillTree() {
    }

    @Override
    protected List<? extends Skill> getSubSkills() {
        return this.skills;
    }

    public void add(Skill skill) {
        this.skills.add(skill);
        skill.setParent(this);
    }

    @Override
    public boolean isUnlocked() {
        // Reports unlocked no matter what state was saved, so the tree never has to be learned.
        return true;
    }

    @Override
    public int getSpentLearnPoints() {
        // Sums only direct children and counts nothing for children that are not LearnableSkill;
        // deeper points count only through each child's own getSpentLearnPoints.
        int spent = 0;

        for (Skill skill : this.skills) {
            if (skill instanceof LearnableSkill learnable) {
                spent += learnable.getSpentLearnPoints();
            }
        }

        return spent;
    }

    @Override
    public void onTick(SkillContext context) {
        // Iterates a copy, so a child that changes this list during its tick does not break the
        // loop. Locked children are skipped.
        for (Skill skill : new ArrayList<>(this.skills)) {
            if (skill.isUnlocked() && skill instanceof TickingSkill ticking) {
                ticking.onTick(context);
            }
        }
    }

    @Override
    public void onClientTick(SkillContext context) {
        for (Skill skill : new ArrayList<>(this.skills)) {
            if (skill.isUnlocked() && skill instanceof TickingSkill ticking) {
                ticking.onClientTick(context);
            }
        }
    }

    /**
     * Sends the tree to the context's player; each kind of tree has its own message.
     */
    public void sync(SkillContext context) {
    }

    /**
     * Restores saved progress into the config copy of a tree, child by child.
     */
    public static Skill restoreTree(SkillProgress progress, @Nullable Skill current, SkillContext context) {
        if (current instanceof SkillTree tree) {
            restoreChildren(progress, tree.skills, context);
        }

        return current;
    }

    protected static void restoreChildren(SkillProgress progress, List<? extends Skill> children, SkillContext context) {
        // Pairs each saved child with every configured child of the same id. Configured children
        // with a null id or no saved entry keep their configured state, and saved entries whose id
        // the config lacks are ignored.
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
        // The count comes first so readBits knows how many skills follow.
        Adapters.INT_SEGMENTED_7.writeBits(this.skills.size(), buffer);

        for (Skill skill : this.skills) {
            Adapters.SKILL.writeBits(skill, buffer);
        }
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A missing count reads as 0 and leaves the tree empty. Skills the adapter returns empty
        // for are skipped, so the list can end up shorter than size.
        int size = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        this.skills = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            Adapters.SKILL.readBits(buffer).ifPresent(this.skills::add);
        }

        // Called only after the whole list has been read.
        this.linkChildren();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            ListTag list = new ListTag();

            for (Skill skill : this.skills) {
                Adapters.SKILL.writeNbt(skill).ifPresent(list::add);
            }

            nbt.m_128365_("skills", list);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.skills = new ArrayList<>();
        // Entries come from m_128437_ with Tag.TAG_COMPOUND; entries the adapter cannot read are
        // dropped.
        ListTag list = nbt.m_128437_("skills", Tag.TAG_COMPOUND);

        for (int i = 0; i < list.size(); i++) {
            Adapters.SKILL.readNbt(list.m_128728_(i)).ifPresent(this.skills::add);
        }

        this.linkChildren();
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            com.google.gson.JsonArray array = new com.google.gson.JsonArray();

            for (Skill skill : this.skills) {
                Adapters.SKILL.writeJson(skill).ifPresent(array::add);
            }

            json.add("skills", array);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.skills = new ArrayList<>();

        // A missing or non-array "skills" value leaves the tree empty instead of failing.
        if (json.has("skills") && json.get("skills").isJsonArray()) {
            for (com.google.gson.JsonElement element : json.getAsJsonArray("skills")) {
                Adapters.SKILL.readJson(element).ifPresent(this.skills::add);
            }
        }

        this.linkChildren();
    }
}
