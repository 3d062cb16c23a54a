package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.tree.TalentTree;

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
