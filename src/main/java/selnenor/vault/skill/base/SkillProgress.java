/*
 * Turns a live skill tree into an immutable tree of SkillProgress records, writes it to NBT and
 * reads it back, and hands each node to the restore method for its kind. of() picks a Kind by
 * testing the skill's class in a fixed order, and container kinds recurse into their children,
 * keeping only children whose restore would change something. toNbt writes kind always and every
 * other field only when it is not at its default. restoreInto dispatches on kind to the static
 * restore method of the matching skill class, passing the current skill, which may be null.
 */
package selnenor.vault.skill.base;

import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.skill.tree.SkillTree;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Server-saved skill state keyed by skill IDs, nested in the same shape as the skill tree.
 */
public record SkillProgress(
        Kind kind,
        @Nullable String id,
        int spentLearnPoints,
        boolean unlocked,
        @Nullable String selectedId,
        int selectedIndex,
        int highestUnlockedTier,
        List<SkillProgress> children
) {
    /**
     * These key strings are the saved format, so changing one changes what existing data is read
     * from.
     */
    private static final String KIND_KEY = "kind";
    private static final String ID_KEY = "id";
    private static final String SPENT_KEY = "spent";
    private static final String UNLOCKED_KEY = "unlocked";
    private static final String SELECTED_ID_KEY = "selectedId";
    private static final String SELECTED_INDEX_KEY = "selectedIndex";
    private static final String HIGHEST_TIER_KEY = "highestTier";
    private static final String CHILDREN_KEY = "children";

    /**
     * The saved name, not the constant name, is what gets stored, so saved names must stay stable
     * while constants could be renamed.
     */
    public enum Kind {
        PLAIN("plain"),
        LEARNABLE("learnable"),
        TIERED("tiered"),
        PRESTIGE_TIERED("prestige_tiered"),
        SPECIALIZED("specialized"),
        GROUPED("grouped"),
        TREE("tree"),
        ABILITY_TREE("ability_tree");

        private final String savedName;

        Kind(String savedName) {
            this.savedName = savedName;
        }

        private static Kind fromSavedName(String savedName) {
            for (Kind kind : values()) {
                if (kind.savedName.equals(savedName)) return kind;
            }
            // An unknown name throws, so fromNbt fails as a whole instead of skipping that node.
            throw new IllegalArgumentException("Unknown saved skill progress kind: " + savedName);
        }
    }

    /**
     * Checks run top to bottom and the first match wins, so a skill that is an instance of several
     * of these classes is saved with the earliest Kind it matches.
     */
    public static SkillProgress of(Skill skill) {
        if (skill instanceof PrestigeTree) {
            // Prestige trees are restored by PrestigeTree itself, not through saved progress.
            throw new IllegalArgumentException("Prestige trees restore through PrestigeTree.mergeFrom, not saved progress: "
                    + skill.getId());
        }
        if (skill instanceof AbilityTree tree) {
            // A tree with no selection is saved with a null selectedId.
            SpecializedSkill selected = tree.getSelected();
            return container(
                    Kind.ABILITY_TREE,
                    tree,
                    selected == null ? null : selected.getId(),
                    0,
                    tree.skills
            );
        }
        if (skill instanceof SkillTree tree) {
            return container(Kind.TREE, tree, null, 0, tree.skills);
        }
        if (skill instanceof GroupedSkill grouped) {
            return container(Kind.GROUPED, grouped, null, grouped.getSelectedIndex(), grouped.getChildren());
        }
        if (skill instanceof SpecializedSkill specialized) {
            return container(
                    Kind.SPECIALIZED,
                    specialized,
                    specialized.getSpecialization().getId(),
                    0,
                    specialized.getSpecializations()
            );
        }
        if (skill instanceof TieredSkill tiered) {
            // Only prestige-tiered skills keep highestUnlockedTier; plain tiered skills save 0,
            // and neither kind records unlocked.
            if (tiered.hasPrestigePowerTiers()) {
                return new SkillProgress(
                        Kind.PRESTIGE_TIERED,
                        tiered.getId(),
                        tiered.getSpentLearnPoints(),
                        false,
                        null,
                        0,
                        tiered.getHighestUnlockedTier(),
                        List.of()
                );
            }
            return new SkillProgress(
                    Kind.TIERED,
                    tiered.getId(),
                    tiered.getSpentLearnPoints(),
                    false,
                    null,
                    0,
                    0,
                    List.of()
            );
        }
        if (skill instanceof LearnableSkill learnable) {
            return new SkillProgress(
                    Kind.LEARNABLE,
                    learnable.getId(),
                    learnable.getSpentLearnPoints(),
                    learnable.isUnlocked(),
                    null,
                    0,
                    0,
                    List.of()
            );
        }
        // Any other skill saves only its id, and a parent container drops it because a PLAIN node
        // changes nothing when restored.
        return new SkillProgress(Kind.PLAIN, skill.getId(), 0, false, null, 0, 0, List.of());
    }

    /**
     * Container nodes always save unlocked as false and tier 0, and their children come from
     * recursive calls to of().
     */
    private static SkillProgress container(
            Kind kind,
            LearnableSkill skill,
            @Nullable String selectedId,
            int selectedIndex,
            List<? extends Skill> children
    ) {
        List<SkillProgress> childProgress = new ArrayList<>();
        for (Skill child : children) {
            SkillProgress progress = SkillProgress.of(child);
            // Only child nodes are filtered; the node of() is called on directly is always
            // returned.
            if (progress.changesSomethingWhenRestored()) {
                childProgress.add(progress);
            }
        }
        return new SkillProgress(
                kind,
                skill.getId(),
                skill.getSpentLearnPoints(),
                false,
                selectedId,
                selectedIndex,
                0,
                childProgress
        );
    }

    /**
     * PLAIN never counts, a LEARNABLE counts only when unlocked, and every other kind always
     * counts.
     */
    private boolean changesSomethingWhenRestored() {
        return switch (this.kind) {
            case PLAIN -> false;
            case LEARNABLE -> this.unlocked;
            default -> true;
        };
    }

    public Skill restoreInto(@Nullable Skill current, SkillContext context) {
        return switch (this.kind) {
            case PLAIN -> current;
            case LEARNABLE -> LearnableSkill.restoreLearnable(this, current, context);
            // Both tiered kinds share one restore path, which receives the record and so can read
            // kind and highestUnlockedTier.
            case TIERED, PRESTIGE_TIERED ->
                    TieredSkill.restoreTiered(this, current, context);
            case SPECIALIZED -> SpecializedSkill.restoreSpecialized(this, current, context);
            case GROUPED -> GroupedSkill.restoreGrouped(this, current, context);
            case TREE -> SkillTree.restoreTree(this, current, context);
            case ABILITY_TREE -> AbilityTree.restoreAbilityTree(this, current, context);
        };
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        // Each non-kind field is written only when not null, 0 or false, so a default-valued node
        // saves as just its kind.
        nbt.m_128359_(KIND_KEY, this.kind.savedName);
        if (id != null) nbt.m_128359_(ID_KEY, id);
        if (spentLearnPoints != 0) nbt.m_128405_(SPENT_KEY, spentLearnPoints);
        if (unlocked) nbt.m_128379_(UNLOCKED_KEY, true);
        if (selectedId != null) nbt.m_128359_(SELECTED_ID_KEY, selectedId);
        if (selectedIndex != 0) nbt.m_128405_(SELECTED_INDEX_KEY, selectedIndex);
        if (highestUnlockedTier != 0) nbt.m_128405_(HIGHEST_TIER_KEY, highestUnlockedTier);
        if (!children.isEmpty()) {
            ListTag childTags = new ListTag();
            children.forEach(child -> childTags.add(child.toNbt()));
            nbt.m_128365_(CHILDREN_KEY, childTags);
        }
        return nbt;
    }

    public static SkillProgress fromNbt(CompoundTag nbt) {
        List<SkillProgress> children = new ArrayList<>();
        // Type 10 requests compound entries for the children list, and 8 below tests for a string
        // tag before ids are read.
        ListTag childTags = nbt.m_128437_(CHILDREN_KEY, 10);
        for (int i = 0; i < childTags.size(); i++) {
            // Children are decoded recursively, depth first, before their parent record is built.
            children.add(fromNbt(childTags.m_128728_(i)));
        }
        return new SkillProgress(
                Kind.fromSavedName(nbt.m_128461_(KIND_KEY)),
                nbt.m_128425_(ID_KEY, 8) ? nbt.m_128461_(ID_KEY) : null,
                nbt.m_128451_(SPENT_KEY),
                nbt.m_128471_(UNLOCKED_KEY),
                nbt.m_128425_(SELECTED_ID_KEY, 8) ? nbt.m_128461_(SELECTED_ID_KEY) : null,
                nbt.m_128451_(SELECTED_INDEX_KEY),
                nbt.m_128451_(HIGHEST_TIER_KEY),
                children
        );
    }
}
