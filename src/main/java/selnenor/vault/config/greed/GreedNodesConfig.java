/*
 * Holds a tree of greed nodes, each carrying a bonus, and builds its default shape. reset creates
 * a "greed_root" node and three wings (offensive, defensive, utility). Each wing hangs further
 * nodes below its own wing root by naming a parent id and a tier. addNode attaches every built
 * node to the shared tree and appends it to the tree's skills list, so list order is build order.
 * The lookups read that same tree and return an empty map, an empty list or null while it is null.
 * isValid accepts any configuration whose tree is present.
 */
package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.greed.GreedNode;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.greed.node.CryonicFocusGreedNode;
import selnenor.vault.greed.node.GearAttributeGreedNode;
import selnenor.vault.greed.node.ImbuementChanceGreedNode;
import selnenor.vault.greed.node.RootGreedNode;
import selnenor.vault.greed.node.SkillPointGreedNode;
import selnenor.vault.greed.node.VaultTimeGreedNode;
import selnenor.vault.greed.node.XpGainGreedNode;
import selnenor.vault.skill.base.Skill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class GreedNodesConfig extends Config {

   @Expose
   public GreedTree tree;

   @Override
   public String getName() {
      // The name is path-like ("greed" folder, "greed_nodes" entry) and is what this class hands
      // to the Config base class to identify itself.
      return "greed/greed_nodes";
   }

   public Optional<GreedTree> get() {
      // Wraps the tree so callers must handle its absence explicitly instead of receiving a bare
      // null.
      return Optional.ofNullable(this.tree);
   }

   public Map<String, GreedNode> getNodes() {
      // Without a tree, an immutable empty map is returned, so callers can iterate safely but must
      // not try to add to it.
      if (this.tree == null) {
         return Collections.emptyMap();
      }
      // Lookup by id is delegated to the tree's own map, so its keys are whatever ids the tree
      // registers for its nodes.
      return this.tree.getNodeMap();
   }

   public GreedNode getNode(String nodeId) {
      // Null here means either no tree at all or no node with that id; callers cannot tell the two
      // apart from the return value.
      if (this.tree == null) return null;
      // getForId may find an entry that is not a GreedNode; the filter then empties the Optional
      // and the method returns null for that id as well.
      return this.tree.getForId(nodeId)
              .filter(GreedNode.class::isInstance)
              .map(GreedNode.class::cast)
              .orElse(null);
   }

   public Set<String> getAllNodeIds() {
      // The key set of the same map getNodes returns, so with a null tree this is an empty set.
      return getNodes().keySet();
   }

   /**
    * Returns all nodes that have the given parentId in their parentIds.
    */
   public List<GreedNode> getChildNodes(String parentId) {
      // A fresh list is built on each call, so changing the result does not touch the tree.
      List<GreedNode> children = new ArrayList<>();
      if (this.tree == null) return children;
      // This scans the whole skills list in order, so the cost grows with tree size and children
      // come back in build order. Entries that are not GreedNode are skipped.
      for (Skill skill : this.tree.skills) {
         if (skill instanceof GreedNode node && node.hasParent(parentId)) {
            children.add(node);
         }
      }
      return children;
   }

   /**
    * Get the root node of the tree.
    */
   public GreedNode getRootNode() {
      if (this.tree == null) return null;
      // The first match in skills order wins. If isRoot holds for more than one node, the one
      // added earliest is returned; in the default build that is "greed_root", added first in
      // reset.
      for (Skill skill : this.tree.skills) {
         if (skill instanceof GreedNode node && node.isRoot()) {
            return node;
         }
      }
      return null;
   }

   // ==================== Helper methods for building nodes ====================

   private void addNode(GreedNode node) {
      // The tree must already exist. When tree is null this dereference throws
      // NullPointerException, so the wing builders can run only after reset has assigned a new
      // GreedTree.
      node.setParent(this.tree);
      // Nodes are only appended, never deduplicated. Adding two nodes with the same id leaves both
      // in skills, and the id lookups then depend on how the tree resolves that clash.
      this.tree.skills.add(node);
   }

   /**
    * Builds a one-bonus node. Percent labels are stored as fractions: "+10% Inc Dweller Dmg"
    * passes 0.10. Flat labels pass the raw amount: "+1 Attack Chain" passes 1.0.
    */
   private GearAttributeGreedNode gearNode(String id, String name, String parentId, int tier,
                                           ResourceLocation attr, double value) {
      GearAttributeGreedNode node = new GearAttributeGreedNode();
      node.setId(id);
      node.setName(name);
      node.setParentId(parentId);
      node.setTier(tier);
      // Exactly one attribute entry is added here, which is why the entry-less node in the utility
      // wing is built by hand instead of through this helper.
      node.addEntry(attr, value);
      return node;
   }

   /**
    * Same as gearNode but with two entries, added in argument order. The "+6% Inc Atk Dmg & 4%
    * Ability Power" nodes pass 0.06 and then 0.04.
    */
   private GearAttributeGreedNode dualGearNode(String id, String name, String parentId, int tier,
                                               ResourceLocation attr1, double value1,
                                               ResourceLocation attr2, double value2) {
      GearAttributeGreedNode node = new GearAttributeGreedNode();
      node.setId(id);
      node.setName(name);
      node.setParentId(parentId);
      node.setTier(tier);
      node.addEntry(attr1, value1);
      node.addEntry(attr2, value2);
      return node;
   }

   @Override
   protected void reset() {
      // The old tree is replaced wholesale, not cleared, so any node references taken before reset
      // keep pointing at the discarded tree.
      this.tree = new GreedTree();
      this.tree.setId("greed");

      // Create root node
      RootGreedNode root = new RootGreedNode();
      // This id is the string the three wing roots name as their parent, so renaming it means
      // updating each setParentId("greed_root") below.
      root.setId("greed_root");
      root.setName("Greed");
      // The top root is added directly and gets no parent id, unlike the wing roots. Its parent
      // link to the tree is set just after adding rather than through addNode.
      this.tree.skills.add(root);
      root.setParent(this.tree);

      // The wings are built in this fixed order, which fixes the order of nodes in skills and
      // therefore the order getChildNodes returns and which root getRootNode finds first.
      buildOffensiveWing();
      buildDefensiveWing();
      buildUtilityWing();
   }

   // ==================== OFFENSIVE WING ====================
   private void buildOffensiveWing() {
      // Wing root
      RootGreedNode offensiveRoot = new RootGreedNode();
      offensiveRoot.setId("offensive_root");
      offensiveRoot.setName("Offensive");
      // The wing root links to the top root by id string alone. Nothing here checks that the named
      // parent exists.
      offensiveRoot.setParentId("greed_root");
      addNode(offensiveRoot);

      // Tier 1 nodes (branch from offensive_root)
      addNode(dualGearNode("off_t1_atk_ap", "+6% Inc Atk Dmg & 4% Ability Power", "offensive_root", 1,
              VaultMod.id("damage_increase"), 0.06, VaultMod.id("ability_power_percent"), 0.04));
      // Four tier-1 nodes share "offensive_root" as parent. Tier is passed explicitly and is not
      // derived from depth.
      addNode(gearNode("off_t1_dweller", "+10% Inc Dweller Dmg", "offensive_root", 1,
              VaultMod.id("damage_dweller"), 0.10));
      addNode(gearNode("off_t1_tank", "+10% Inc Tank Dmg", "offensive_root", 1,
              VaultMod.id("damage_tank"), 0.10));
      addNode(gearNode("off_t1_dungeon", "+10% Inc Dungeon Dmg", "offensive_root", 1,
              VaultMod.id("damage_dungeon"), 0.10));

      // These hang under "off_t1_atk_ap" while still tier 1, so depth in the tree and tier value
      // are independent settings.
      addNode(gearNode("off_t1_crit", "+2% Crit Chance", "off_t1_atk_ap", 1,
              VaultMod.id("critical_hit_chance"), 0.02));
      addNode(gearNode("off_t1_horde", "+10% Inc Horde Dmg", "off_t1_atk_ap", 1,
              VaultMod.id("damage_horde"), 0.10));
      addNode(gearNode("off_t1_atk_speed", "+3% Attack Speed", "off_t1_atk_ap", 1,
              VaultMod.id("attack_speed_percent"), 0.03));

      addNode(gearNode("off_t1_leech", "+1% Leech", "off_t1_dweller", 1,
              VaultMod.id("leech"), 0.01));
      addNode(gearNode("off_t1_baby", "+10% Inc Toddler Dmg", "off_t1_dweller", 1,
              VaultMod.id("damage_baby"), 0.10));

      addNode(gearNode("off_t1_lucky", "+1% Lucky Hit Chance", "off_t1_tank", 1,
              VaultMod.id("lucky_hit_chance"), 0.01));
      // Same attribute and value as "off_t1_crit" under a different id, so the same bonus is
      // reachable from two branches.
      addNode(gearNode("off_t1_crit_2", "+2% Crit Chance", "off_t1_tank", 1,
              VaultMod.id("critical_hit_chance"), 0.02));

      addNode(gearNode("off_t1_assassin", "+10% Inc Assassin Dmg", "off_t1_dungeon", 1,
              VaultMod.id("damage_assassin"), 0.10));
      addNode(gearNode("off_t1_leech_2", "+1% Leech", "off_t1_dungeon", 1,
              VaultMod.id("leech"), 0.01));

      // Flat amounts here, not fractions: 10.0 attack damage and 5.0 ability power, matching the
      // label's plain "+10" and "+5".
      addNode(dualGearNode("off_t2_flat_atk_ap", "+10 Attack Damage & +5 Ability Power", "off_t1_crit", 2,
              VaultMod.id("attack_damage"), 10.0, VaultMod.id("ability_power"), 5.0));
      addNode(gearNode("off_t2_crit_multi", "+10% Crit Multiplier", "off_t1_crit", 2,
              VaultMod.id("critical_hit_multiplier"), 0.10));

      addNode(dualGearNode("off_t1_atk_ap_4", "+6% Inc Atk Dmg & 4% Ability Power", "off_t1_horde", 1,
              VaultMod.id("damage_increase"), 0.06, VaultMod.id("ability_power_percent"), 0.04));

      addNode(gearNode("off_t2_stun", "+2% Stun Chance", "off_t1_leech", 2,
              VaultMod.id("on_hit_stun"), 0.02));
      addNode(gearNode("off_t2_sweep", "+5% Sweeping Hit Chance", "off_t1_leech", 2,
              VaultMod.id("sweeping_hit_chance"), 0.05));

      addNode(gearNode("off_t2_chain", "+1 Attack Chain", "off_t1_lucky", 2,
              VaultMod.id("on_hit_chain"), 1.0));
      addNode(gearNode("off_t1_lucky_2", "+1% Lucky Hit Chance", "off_t1_lucky", 1,
              VaultMod.id("lucky_hit_chance"), 0.01));

      addNode(gearNode("off_t2_shock", "+3% Shocking Hit Chance", "off_t1_assassin", 2,
              VaultMod.id("shocking_hit_chance"), 0.03));
      addNode(gearNode("off_t1_leech_3", "+1% Leech", "off_t1_leech_2", 1,
              VaultMod.id("leech"), 0.01));

      // A tier-1 node placed below the tier-2 "off_t2_flat_atk_ap". Any logic that assumes tiers
      // rise with depth would misread this branch.
      addNode(gearNode("off_t1_atk_speed_2", "+3% Attack Speed", "off_t2_flat_atk_ap", 1,
              VaultMod.id("attack_speed_percent"), 0.03));
      addNode(gearNode("off_t2_double_hit", "+1% Double Hit Chance", "off_t2_flat_atk_ap", 2,
              VaultMod.id("double_hit_chance"), 0.01));

      // "+0.5%" becomes 0.005, keeping the same fraction convention used for the larger
      // percentages.
      addNode(gearNode("off_t1_fatal", "+0.5% Fatal Strike Chance", "off_t2_crit_multi", 1,
              VaultMod.id("fatal_strike_chance"), 0.005));
      addNode(gearNode("off_t1_atk_speed_3", "+3% Attack Speed", "off_t2_crit_multi", 1,
              VaultMod.id("attack_speed_percent"), 0.03));

      addNode(gearNode("off_t1_champ", "+10% Inc Champion Dmg", "off_t2_stun", 1,
              VaultMod.id("damage_champion"), 0.10));
      addNode(gearNode("off_t1_aoe", "+5% Area of Effect", "off_t2_stun", 1,
              VaultMod.id("area_of_effect"), 0.05));

      addNode(gearNode("off_t1_sweep_2", "+5% Sweeping Hit Chance", "off_t2_chain", 1,
              VaultMod.id("sweeping_hit_chance"), 0.05));
      addNode(gearNode("off_t1_shock_2", "+2% Shocking Hit Chance", "off_t2_chain", 1,
              VaultMod.id("shocking_hit_chance"), 0.02));

      addNode(dualGearNode("off_t1_atk_ap_3", "+6% Inc Atk Dmg & 4% Ability Power", "off_t2_shock", 1,
              VaultMod.id("damage_increase"), 0.06, VaultMod.id("ability_power_percent"), 0.04));

      // Tier 3 nodes
      SkillPointGreedNode offSkillPoint = new SkillPointGreedNode();
      // Tier-3 nodes are built by hand because their payloads (skill points, imbuement chance, a
      // focus effect) are not gear attribute entries that gearNode could carry.
      offSkillPoint.setId("off_t3_skillpoint");
      offSkillPoint.setName("+1 Skillpoint");
      offSkillPoint.setParentId("off_t1_atk_speed_2");
      offSkillPoint.setTier(3);
      // An integer count of points rather than a fraction: "+1 Skillpoint" passes 1.
      offSkillPoint.setSkillPoints(1);
      addNode(offSkillPoint);

      ImbuementChanceGreedNode offImbuement = new ImbuementChanceGreedNode();
      offImbuement.setId("off_t3_imbuement");
      offImbuement.setName("+10% Imbuement Chance");
      offImbuement.setParentId("off_t1_aoe");
      offImbuement.setTier(3);
      // A float fraction, so "+10%" passes 0.10f, unlike the double values used for gear entries.
      offImbuement.setImbuementChance(0.10f);
      addNode(offImbuement);

      // No value setter is called on this node type here; only id, name, parent and tier are set.
      CryonicFocusGreedNode offCryonic = new CryonicFocusGreedNode();
      offCryonic.setId("off_t3_cryonic");
      offCryonic.setName("Cryonic Focus always freezes a Legendary Modifier");
      offCryonic.setParentId("off_t1_atk_ap_3");
      offCryonic.setTier(3);
      addNode(offCryonic);
   }

   // ==================== DEFENSIVE WING ====================
   private void buildDefensiveWing() {
      // Wing root
      RootGreedNode defensiveRoot = new RootGreedNode();
      defensiveRoot.setId("defensive_root");
      defensiveRoot.setName("Defensive");
      defensiveRoot.setParentId("greed_root");
      addNode(defensiveRoot);

      // Tier 1 nodes
      addNode(gearNode("def_t1_health", "+2% Increased Health", "defensive_root", 1,
              VaultMod.id("health_percentile"), 0.02));
      addNode(gearNode("def_t1_armor", "+2% Armour", "defensive_root", 1,
              VaultMod.id("armor_percentile"), 0.02));
      // Knockback resistance is stored as a fraction too, so "+20%" passes 0.20.
      addNode(gearNode("def_t1_knockback", "+20% Knockback Resistance", "defensive_root", 1,
              VaultMod.id("knockback_resistance"), 0.20));
      addNode(gearNode("def_t1_resistance", "+2% Resistance", "defensive_root", 1,
              VaultMod.id("resistance"), 0.02));

      addNode(gearNode("def_t1_health_2", "+2% Increased Health", "def_t1_health", 1,
              VaultMod.id("health_percentile"), 0.02));
      addNode(gearNode("def_t1_heal_eff", "+5% Healing Effectiveness", "def_t1_health", 1,
              VaultMod.id("healing_effectiveness"), 0.05));

      addNode(gearNode("def_t1_block", "+2% Block Chance", "def_t1_armor", 1,
              VaultMod.id("block"), 0.02));
      addNode(gearNode("def_t1_armor_2", "+2% Armour", "def_t1_armor", 1,
              VaultMod.id("armor_percentile"), 0.02));

      addNode(gearNode("def_t1_thorns", "+3% Thorns Chance", "def_t1_knockback", 1,
              VaultMod.id("thorns_chance"), 0.03));
      addNode(gearNode("def_t1_durability_2", "+5% Durability Wear Reduction", "def_t1_knockback", 1,
              VaultMod.id("durability_wear_reduction"), 0.05));

      addNode(gearNode("def_t1_resistance_4", "+2% Resistance", "def_t1_resistance", 1,
              VaultMod.id("resistance"), 0.02));
      addNode(gearNode("def_t1_block_2", "+2% Block Chance", "def_t1_resistance", 1,
              VaultMod.id("block"), 0.02));

      // Tier 2 nodes
      addNode(gearNode("def_t2_hitpoints", "+2 Hitpoints", "def_t1_health_2", 2,
              VaultMod.id("health"), 2.0));
      addNode(gearNode("def_t2_heal_eff", "+8% Healing Effectiveness", "def_t1_heal_eff", 2,
              VaultMod.id("healing_effectiveness"), 0.08));

      addNode(gearNode("def_t2_block", "+3% Block Chance", "def_t1_block", 2,
              VaultMod.id("block"), 0.03));
      // Flat armour on "armor" (1.0), distinct from the "armor_percentile" fraction nodes in the
      // same wing.
      addNode(gearNode("def_t2_flat_armor", "+1 Armour", "def_t1_armor_2", 2,
              VaultMod.id("armor"), 1.0));

      addNode(gearNode("def_t2_thorns_dmg", "+5% Thorns Damage", "def_t1_thorns", 2,
              VaultMod.id("thorns_damage"), 0.05));
      addNode(gearNode("def_t2_crit_taken", "+5% Crit Taken Reduction", "def_t1_resistance_4", 2,
              VaultMod.id("critical_hit_mitigation"), 0.05));
      addNode(gearNode("def_t2_leech", "+2% Leech", "def_t1_block_2", 2,
              VaultMod.id("leech"), 0.02));

      // Tier-1 nodes again follow a tier-2 parent, so tier does not increase along this path.
      addNode(gearNode("def_t1_health_3", "+2% Increased Health", "def_t2_hitpoints", 1,
              VaultMod.id("health_percentile"), 0.02));
      addNode(gearNode("def_t1_resistance_2", "+2% Resistance", "def_t2_hitpoints", 1,
              VaultMod.id("resistance"), 0.02));
      addNode(gearNode("def_t1_heal_eff_2", "+5% Healing Effectiveness", "def_t2_heal_eff", 1,
              VaultMod.id("healing_effectiveness"), 0.05));
      addNode(gearNode("def_t1_leech", "+1% Leech", "def_t2_heal_eff", 1,
              VaultMod.id("leech"), 0.01));

      addNode(gearNode("def_t1_block_3", "+2% Block Chance", "def_t2_block", 1,
              VaultMod.id("block"), 0.02));
      addNode(gearNode("def_t1_health_heal", "+5% Healing Effectiveness", "def_t2_block", 1,
              VaultMod.id("healing_effectiveness"), 0.05));

      addNode(gearNode("def_t1_durability", "+5% Durability Wear Reduction", "def_t2_flat_armor", 1,
              VaultMod.id("durability_wear_reduction"), 0.05));
      addNode(gearNode("def_t1_armor_3", "+2% Armour", "def_t2_flat_armor", 1,
              VaultMod.id("armor_percentile"), 0.02));

      addNode(gearNode("def_t1_knockback_2", "+20% Knockback Resistance", "def_t2_thorns_dmg", 1,
              VaultMod.id("knockback_resistance"), 0.20));
      addNode(gearNode("def_t1_thorns_2", "+3% Thorns Chance", "def_t2_thorns_dmg", 1,
              VaultMod.id("thorns_chance"), 0.03));

      // The tier-1 value 0.10 here and the tier-3 child's 0.25 at "def_t3_assassin_res" use the
      // same attribute, so both entries apply to one resistance.
      addNode(gearNode("def_t1_assassin_res", "+10% Dmg Reduction from Greed Assassins", "def_t2_crit_taken", 1,
              VaultMod.id("resistance_greed_assassin"), 0.10));
      addNode(gearNode("def_t1_resistance_3", "+2% Resistance", "def_t2_crit_taken", 1,
              VaultMod.id("resistance"), 0.02));

      addNode(gearNode("def_t1_health_4", "+2% Increased Health", "def_t2_leech", 1,
              VaultMod.id("health_percentile"), 0.02));

      // Tier 3 nodes
      SkillPointGreedNode defSkillPoint = new SkillPointGreedNode();
      defSkillPoint.setId("def_t3_skillpoint");
      defSkillPoint.setName("+1 Skillpoint");
      defSkillPoint.setParentId("def_t1_health_3");
      defSkillPoint.setTier(3);
      defSkillPoint.setSkillPoints(1);
      addNode(defSkillPoint);

      XpGainGreedNode defXpGain = new XpGainGreedNode();
      defXpGain.setId("def_t3_xp_gain");
      defXpGain.setName("+10% XP Gain");
      defXpGain.setParentId("def_t1_knockback_2");
      defXpGain.setTier(3);
      // The xp bonus is a float fraction, so "+10% XP Gain" passes 0.10f.
      defXpGain.setXpMultiplier(0.10f);
      addNode(defXpGain);

      // Unlike the other wings' tier-3 nodes, this one is an ordinary gear node built through
      // gearNode with tier 3.
      addNode(gearNode("def_t3_assassin_res", "+25% Dmg Reduction from Greed Assassins", "def_t1_assassin_res", 3,
              VaultMod.id("resistance_greed_assassin"), 0.25));
   }

   // ==================== UTILITY WING ====================
   private void buildUtilityWing() {
      // Wing root
      RootGreedNode utilityRoot = new RootGreedNode();
      utilityRoot.setId("utility_root");
      utilityRoot.setName("Utility");
      utilityRoot.setParentId("greed_root");
      addNode(utilityRoot);

      // Tier 1 nodes
      addNode(gearNode("util_t1_mana_regen", "+10% Mana Regeneration", "utility_root", 1,
              VaultMod.id("mana_regen"), 0.10));
      addNode(gearNode("util_t1_effect_dur", "+10% Increased Effect Duration", "utility_root", 1,
              VaultMod.id("effect_duration"), 0.10));
      addNode(gearNode("util_t1_cooldown", "+1% Cooldown Reduction", "utility_root", 1,
              VaultMod.id("cooldown_reduction"), 0.01));
      addNode(gearNode("util_t1_movement", "+3% Movement Speed", "utility_root", 1,
              VaultMod.id("movement_speed"), 0.03));

      addNode(gearNode("util_t1_mana_regen_2", "+10% Mana Regeneration", "util_t1_mana_regen", 1,
              VaultMod.id("mana_regen"), 0.10));
      addNode(gearNode("util_t1_max_mana", "+5% Max Mana", "util_t1_mana_regen", 1,
              VaultMod.id("mana_additive_percentile"), 0.05));

      addNode(gearNode("util_t1_item_quantity", "+3% Item Quantity", "util_t1_effect_dur", 1,
              VaultMod.id("item_quantity"), 0.03));
      addNode(gearNode("util_t1_effect_dur_2", "+10% Increased Effect Duration", "util_t1_effect_dur", 1,
              VaultMod.id("effect_duration"), 0.10));

      addNode(gearNode("util_t1_cooldown_2", "+1% Cooldown Reduction", "util_t1_cooldown", 1,
              VaultMod.id("cooldown_reduction"), 0.01));
      // Reach is a flat amount: "+0.5 Reach" passes 0.5, and the tier-2 reach node later passes
      // 1.0 for "+1".
      addNode(gearNode("util_t1_reach", "+0.5 Reach", "util_t1_cooldown", 1,
              VaultMod.id("reach"), 0.5));

      // The label says quantity, but the value goes to the "soul_chance" attribute, as a fraction:
      // 0.05 for "+5%".
      addNode(gearNode("util_t1_soul_quantity", "+5% Soul Quantity", "util_t1_movement", 1,
              VaultMod.id("soul_chance"), 0.05));
      addNode(gearNode("util_t1_mining_speed", "+5% Mining Speed", "util_t1_movement", 1,
              VaultMod.id("mining_speed_percent"), 0.05));

      // Tier 2 nodes
      addNode(gearNode("util_t2_max_mana", "+5% Max Mana", "util_t1_mana_regen_2", 2,
              VaultMod.id("mana_additive_percentile"), 0.05));

      // Vault time is an integer count of seconds, so "+10 Seconds" passes 10, not a fraction.
      VaultTimeGreedNode vaultTime = new VaultTimeGreedNode();
      vaultTime.setId("util_t2_vault_time");
      vaultTime.setName("+10 Seconds Vault Time");
      vaultTime.setParentId("util_t1_max_mana");
      vaultTime.setTier(2);
      vaultTime.setAdditionalSeconds(10);
      addNode(vaultTime);

      addNode(gearNode("util_t2_item_rarity", "+3% Item Rarity", "util_t1_item_quantity", 2,
              VaultMod.id("item_rarity"), 0.03));

      addNode(gearNode("util_t2_reach", "+1 Reach", "util_t1_cooldown_2", 2,
              VaultMod.id("reach"), 1.0));
      addNode(gearNode("util_t2_trap_disarm", "+5% Trap Disarming", "util_t1_reach", 2,
              VaultMod.id("trap_disarming"), 0.05));

      addNode(gearNode("util_t2_fruit_eff", "+10% Fruit Effectiveness", "util_t1_soul_quantity", 2,
              VaultMod.id("fruit_effectiveness"), 0.10));
      addNode(gearNode("util_t2_mining_speed", "+8% Mining Speed", "util_t1_mining_speed", 2,
              VaultMod.id("mining_speed_percent"), 0.08));

      addNode(gearNode("util_t1_mana_regen_3", "+10% Mana Regeneration", "util_t2_max_mana", 1,
              VaultMod.id("mana_regen"), 0.10));
      addNode(gearNode("util_t1_cooldown_3", "+1% Cooldown Reduction", "util_t2_max_mana", 1,
              VaultMod.id("cooldown_reduction"), 0.01));

      VaultTimeGreedNode vaultTime2 = new VaultTimeGreedNode();
      // A tier-1 node hung under the tier-2 vault time node and adding 5 seconds, so reaching it
      // along this path gives 10 + 5 = 15 extra seconds from the two nodes.
      vaultTime2.setId("util_t1_vault_time_2");
      vaultTime2.setName("+5 Seconds Vault Time");
      vaultTime2.setParentId("util_t2_vault_time");
      vaultTime2.setTier(1);
      vaultTime2.setAdditionalSeconds(5);
      addNode(vaultTime2);

      addNode(gearNode("util_t1_max_mana_2", "+5% Max Mana", "util_t2_vault_time", 1,
              VaultMod.id("mana_additive_percentile"), 0.05));
      addNode(gearNode("util_t1_item_quantity_2", "+3% Item Quantity", "util_t2_item_rarity", 1,
              VaultMod.id("item_quantity"), 0.03));
      addNode(gearNode("util_t1_effect_dur_3", "+10% Increased Effect Duration", "util_t2_item_rarity", 1,
              VaultMod.id("effect_duration"), 0.10));
      addNode(gearNode("util_t1_mana_regen_4", "+10% Mana Regeneration", "util_t2_reach", 1,
              VaultMod.id("mana_regen"), 0.10));
      addNode(gearNode("util_t1_effect_dur_4", "+10% Increased Effect Duration", "util_t2_reach", 1,
              VaultMod.id("effect_duration"), 0.10));
      addNode(gearNode("util_t1_reach_2", "+0.5 Reach", "util_t2_trap_disarm", 1,
              VaultMod.id("reach"), 0.5));
      addNode(gearNode("util_t1_soul_quantity_2", "+5% Soul Quantity", "util_t2_fruit_eff", 1,
              VaultMod.id("soul_chance"), 0.05));
      addNode(gearNode("util_t1_movement_2", "+3% Movement Speed", "util_t2_fruit_eff", 1,
              VaultMod.id("movement_speed"), 0.03));
      addNode(gearNode("util_t1_mining_speed_2", "+5% Mining Speed", "util_t2_mining_speed", 1,
              VaultMod.id("mining_speed_percent"), 0.05));

      // Tier 3 nodes
      SkillPointGreedNode utilSkillPoint = new SkillPointGreedNode();
      utilSkillPoint.setId("util_t3_skillpoint");
      utilSkillPoint.setName("+1 Skillpoint");
      utilSkillPoint.setParentId("util_t1_mana_regen_3");
      utilSkillPoint.setTier(3);
      utilSkillPoint.setSkillPoints(1);
      addNode(utilSkillPoint);

      // Unique effect node - a GearAttributeGreedNode without attribute entries
      GearAttributeGreedNode utilUnique = new GearAttributeGreedNode();
      // The node is added with zero attribute entries, so it grants nothing through gear
      // attributes. This config supplies only its id, name, parent and tier.
      utilUnique.setId("util_t3_unique");
      utilUnique.setName("Unique Effect");
      utilUnique.setParentId("util_t1_mana_regen_4");
      utilUnique.setTier(3);
      addNode(utilUnique);

      // The attribute is "damage_assassin", the same id the offensive wing's "off_t1_assassin"
      // uses with 0.10; here the value is 0.25.
      addNode(gearNode("util_t3_assassin_dmg", "+25% Dmg to Greed Assassins", "util_t1_soul_quantity_2", 3,
              VaultMod.id("damage_assassin"), 0.25));
   }

   @Override
   protected boolean isValid() {
      // Only the tree's presence is checked. Node content, parent ids and duplicate ids are not
      // validated, so a present but empty or broken tree still counts as valid.
      return this.tree != null;
   }
}
