package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.talent.type.GearAttributeTalent;
import selnenor.vault.skill.tree.TalentTree;

import java.util.List;
import java.util.Optional;

/**
 * The talent tree: every talent and what learning it costs.
 */
public class TalentsConfig extends Config {

    @Expose
    public TalentTree tree;

    @Override
    public String getName() {
        return "talents";
    }

    @Override
    protected void reset() {
        this.tree = new TalentTree();
        // One talent of one tier (a preset talent id of the royale config), so a talent can be learned.
        GearAttributeTalent tier = new GearAttributeTalent(0, 1, 1, ModGearAttributes.ARMOR, 1.0D);
        tier.setId("Stoneskin_1");
        TieredSkill stoneskin = new TieredSkill(0, 1, 1, List.of(tier));
        stoneskin.setId("Stoneskin");
        stoneskin.setName("Stoneskin");
        this.tree.add(stoneskin);
    }

    @Override
    protected boolean isValid() {
        return this.tree != null;
    }

    /** Optional.of needs the tree, which isValid guarantees. */
    public Optional<TalentTree> get() {
        return Optional.of(this.tree);
    }

    public Optional<Skill> getTalentById(String id) {
        return this.tree.getForId(id);
    }
}
