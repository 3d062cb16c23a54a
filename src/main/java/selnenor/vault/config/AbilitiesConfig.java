package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.skill.ability.effect.DashAbility;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.AbilityTree;

import java.util.List;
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
        // One ability (the royale preset's Dash_Base) of one tier, so an ability can be learned and cast.
        DashAbility dash = new DashAbility(0, 1, 1, 100, 10.0F, 1);
        dash.setId("Dash_Base_1");
        TieredSkill base = new TieredSkill(0, 1, 1, List.of(dash));
        base.setId("Dash_Base");
        SpecializedSkill family = new SpecializedSkill(0, 1, 1, List.of(base));
        family.setId("Dash");
        family.setName("Dash");
        this.tree.add(family);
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
