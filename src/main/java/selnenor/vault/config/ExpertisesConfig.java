/*
 * Builds a default expertise tree in reset from seven expertises, each wrapped by tiered as the
 * only tier of a TieredSkill. isValid rejects a missing tree, which get then relies on.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.expertise.type.AngelExpertise;
import selnenor.vault.skill.expertise.type.BarteringExpertise;
import selnenor.vault.skill.expertise.type.BountyHunterExpertise;
import selnenor.vault.skill.expertise.type.CompanionCooldownExpertise;
import selnenor.vault.skill.expertise.type.FarmerExpertise;
import selnenor.vault.skill.expertise.type.FarmerTwerker;
import selnenor.vault.skill.expertise.type.JewelExpertise;
import selnenor.vault.skill.tree.ExpertiseTree;

import java.util.List;
import java.util.Optional;

/**
 * The expertise tree: every expertise and what learning it costs in expertise points.
 */
public class ExpertisesConfig extends Config {

    @Expose
    public ExpertiseTree tree;

    @Override
    public String getName() {
        return "expertises";
    }

    @Override
    protected void reset() {
        this.tree = new ExpertiseTree();
        // Every expertise type of one tier, so each can be learned.
        this.tree.add(tiered("Angel", new AngelExpertise(0, 1, 1)));
        this.tree.add(tiered("Bartering", new BarteringExpertise(0, 1, 1, 0.1F)));
        this.tree.add(tiered("Bounty_Hunter", new BountyHunterExpertise(0, 1, 1, 2)));
        this.tree.add(tiered("Companion_Cooldown", new CompanionCooldownExpertise(0, 1, 1, 0.1F)));
        this.tree.add(tiered("Farmer", new FarmerExpertise(0, 1, 1, 20, 2, 1)));
        this.tree.add(tiered("Farmer_Twerker", new FarmerTwerker(0, 1, 1, 20, 2, 1)));
        this.tree.add(tiered("Jewel", new JewelExpertise(0, 1, 1, 1)));
    }

    /**
     * Derives every id from one base. For "Bounty_Hunter", the tier id becomes "Bounty_Hunter_1",
     * the tiered skill's id "Bounty_Hunter" and its name "Bounty Hunter".
     */
    private static TieredSkill tiered(String id, LearnableSkill tier) {
        tier.setId(id + "_1");
        // List.of gives an immutable list holding the single tier.
        TieredSkill tiered = new TieredSkill(0, 1, 1, List.of(tier));
        tiered.setId(id);
        tiered.setName(id.replace('_', ' '));
        return tiered;
    }

    @Override
    protected boolean isValid() {
        // Only checks that the tree exists, not what it contains.
        return this.tree != null;
    }

    /** Optional.of needs the tree, which isValid guarantees. */
    public Optional<ExpertiseTree> get() {
        return Optional.of(this.tree);
    }
}
