/*
 * Sorts gear attribute ids into display categories, each with a title and an ordered id list.
 * ofAttribute scans the groups in declaration order and returns the first group whose list
 * contains the id, falling back to OTHER. orderOf gives an id's position inside one group so its
 * rows can be sorted, and ids the group does not list sort after all listed ones.
 */
package selnenor.vault.client.gui.screen.stats;

import java.util.List;
import java.util.Locale;

/**
 * Category buckets for gear attributes; each lists its attributes in display order.
 */
public enum GearStatGroup {

    OFFENSE("Offense", List.of(
            "attack_damage",
            "damage_increase",
            "greed_all_damage",
            "attack_speed",
            "attack_speed_percent",
            "double_hit_chance",
            "lucky_hit_chance",
            "sweeping_hit_chance",
            "shocking_hit_chance",
            "on_hit_chain",
            "on_hit_stun",
            "thorns_damage_flat",
            "attack_range")),

    ABILITIES("Abilities", List.of(
            "ability_power",
            "ability_power_percent",
            "cooldown_reduction",
            "area_of_effect",
            "area_of_effect_amplification",
            "effect_duration",
            "mana_additive",
            "mana_additive_percentile",
            "mana_regen")),

    DEFENSE("Defense", List.of(
            "health",
            "health_percentile",
            "armor",
            "armor_percentile",
            "resistance",
            "block",
            "critical_hit_mitigation",
            "greed_toughness",
            "knockback_resistance",
            "healing_effectiveness",
            "hit_hearts",
            "effect_avoidance")),

    MOB_DAMAGE("Mob Damage", List.of(
            "damage_champion",
            "damage_assassin",
            "damage_dungeon",
            "damage_horde",
            "damage_tank",
            "damage_dweller")),

    LOOT("Loot", List.of(
            "item_quantity",
            "item_rarity",
            "copiously",
            "soul_chance")),

    UTILITY("Utility", List.of(
            "movement_speed",
            "mining_speed",
            "mining_speed_percent",
            "reach",
            "trap_disarming",
            "durability_wear_reduction",
            "fruit_effectiveness",
            "range",
            "velocity")),

    /**
     * These three groups list no ids, so ofAttribute never returns RESOURCES or CORES, and it
     * returns OTHER only through its fallback.
     */
    OTHER("Other", List.of()),
    RESOURCES("Resources", List.of()),
    CORES("Cores", List.of());

    private final String title;
    private final List<String> attributeOrder;

    GearStatGroup(String title, List<String> attributeOrder) {
        this.title = title;
        this.attributeOrder = attributeOrder;
    }

    public String getTitle() {
        return this.title;
    }

    /** The attribute ids of this group, in display order. */
    public List<String> getAttributeOrder() {
        // Each list here comes from List.of, so callers cannot modify it.
        return this.attributeOrder;
    }

    public String getKey() {
        // The key is the lower-cased constant name, so MOB_DAMAGE becomes "mob_damage".
        // Locale.ROOT keeps the result the same under any user locale.
        return this.name().toLowerCase(Locale.ROOT);
    }

    public static GearStatGroup ofAttribute(String attributeId) {
        // If an id were listed in two groups, the group declared first would win.
        for (GearStatGroup group : GearStatGroup.values()) {
            if (group.attributeOrder.contains(attributeId)) {
                return group;
            }
        }

        return OTHER;
    }

    public int orderOf(String attributeId) {
        int index = this.attributeOrder.indexOf(attributeId);
        // In LOOT, "soul_chance" gives 3, while an unlisted id gives the list size, 4. In an empty
        // group such as OTHER, every id gives 0.
        return index < 0 ? this.attributeOrder.size() : index;
    }
}
