/*
 * Holds the settings of the greed progression tree: a master on/off flag, the id of the root node,
 * and a map from branch id to BranchConfig, where each branch has its own flag and an ordered list
 * of node ids. reset() fills in the defaults: everything enabled, root "greed_root", and three
 * branches ("offensive", "defensive", "utility") holding 16, 13 and 13 node ids. isBranchEnabled
 * combines the map lookup with the branch flag.
 */
package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GreedProgressionConfig extends Config {

    @Expose
    private boolean enabled;

    @Expose
    private String rootNodeId;

    /**
     * Keys are the branch ids that isBranchEnabled looks up; values carry that branch's flag and
     * node list.
     */
    @Expose
    private Map<String, BranchConfig> branches;

    @Override
    public String getName() {
        return "greed/greed_progression";
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getRootNodeId() {
        return this.rootNodeId;
    }

    public Map<String, BranchConfig> getBranches() {
        return this.branches;
    }

    /**
     * An unknown branch id gives false instead of an error. The top-level enabled flag is not
     * checked here, so callers must test isEnabled() on their own to honour the master switch.
     */
    public boolean isBranchEnabled(String branchId) {
        BranchConfig branch = this.branches.get(branchId);
        return branch != null && branch.isEnabled();
    }

    @Override
    protected void reset() {
        this.enabled = true;
        this.rootNodeId = "greed_root";

        // A new map replaces any earlier one, so reset drops every branch loaded before it.
        // HashMap does not keep insertion order, so iterating branches will not follow offensive,
        // defensive, utility.
        this.branches = new HashMap<>();

        // Offensive Branch
        BranchConfig offensiveBranch = new BranchConfig();
        offensiveBranch.enabled = true;
        // List.of returns an unmodifiable list, so callers of getNodeIds cannot add or remove
        // nodes from the defaults. Each list runs root, then t1, then t2, then the super nodes.
        offensiveBranch.nodeIds = List.of(
                "offensive_root",
                "offensive_t1_atk_dmg_ap",
                "offensive_t1_dweller_dmg",
                "offensive_t1_tank_dmg",
                "offensive_t1_dungeon_dmg",
                "offensive_t2_flat_atk_ap",
                "offensive_t2_stun_chance",
                "offensive_t2_lucky_hit",
                "offensive_t2_chain",
                "super_offensive_skill_point",
                "super_offensive_unique",
                "super_offensive_imbuement",
                "super_offensive_xp_gain",
                "super_offensive_assassin_dmg",
                "super_offensive_assassin_res",
                "super_offensive_cryonic");
        this.branches.put("offensive", offensiveBranch);

        // Defensive Branch
        BranchConfig defensiveBranch = new BranchConfig();
        defensiveBranch.enabled = true;
        defensiveBranch.nodeIds = List.of(
                "defensive_root",
                "defensive_t1_health",
                "defensive_t1_armor",
                "defensive_t1_knockback",
                "defensive_t2_hitpoints",
                "defensive_t2_flat_armor",
                "super_defensive_skill_point",
                "super_defensive_unique",
                "super_defensive_imbuement",
                "super_defensive_xp_gain",
                "super_defensive_assassin_dmg",
                "super_defensive_assassin_res",
                "super_defensive_cryonic");
        this.branches.put("defensive", defensiveBranch);

        // Utility Branch
        BranchConfig utilityBranch = new BranchConfig();
        utilityBranch.enabled = true;
        utilityBranch.nodeIds = List.of(
                "utility_root",
                "utility_t1_mana_regen",
                "utility_t1_effect_duration",
                "utility_t1_cooldown_reduction",
                "utility_t2_max_mana",
                "utility_t2_vault_time",
                "super_utility_skill_point",
                "super_utility_unique",
                "super_utility_imbuement",
                "super_utility_xp_gain",
                "super_utility_assassin_dmg",
                "super_utility_assassin_res",
                "super_utility_cryonic");
        this.branches.put("utility", utilityBranch);
    }

    /**
     * Settings for one branch; its enabled flag is only read through isBranchEnabled and
     * isEnabled.
     */
    public static class BranchConfig {

        @Expose
        private boolean enabled;

        @Expose
        private List<String> nodeIds;

        public boolean isEnabled() {
            return this.enabled;
        }

        public List<String> getNodeIds() {
            return this.nodeIds;
        }
    }
}
