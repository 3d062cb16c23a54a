package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.tree.AbilityTree;

import java.util.Optional;

/**
 * The ability tree: every ability, its specializations and what learning them costs.
 */
public class AbilitiesConfig extends Config {

    @Expose
    public AbilityTree tree;

    @Override
    public String getName() {
        return "abilities";
    }

    @Override
    protected void reset() {
        this.tree = new AbilityTree();
    }

    @Override
    protected boolean isValid() {
        return this.tree != null;
    }

    /** Optional.of needs the tree, which isValid guarantees. */
    public Optional<AbilityTree> get() {
        return Optional.of(this.tree);
    }

    /** The ability or specialization with this id. */
    public Optional<Skill> getAbilityById(String id) {
        return this.tree.getForId(id);
    }

    /**
     * The id of the ability a specialization belongs to, so all specializations of one ability
     * count as one family. An id that is no specialization is its own family.
     */
    public String getAbilityFamilyId(String abilityId) {
        for (Skill skill : this.tree.skills) {
            if (skill instanceof SpecializedSkill spec
                    && (spec.getId().equals(abilityId) || spec.getChildren().anyMatch(child -> child.getId().equals(abilityId)))) {
                return spec.getId();
            }
        }
        return abilityId;
    }
}
