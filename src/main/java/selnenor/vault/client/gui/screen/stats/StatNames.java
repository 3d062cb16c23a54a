/*
 * Turns attribute ids into shorter display names by looking each id up in a fixed table, and
 * passes the caller's full name through unchanged for any id the table does not list.
 */
package selnenor.vault.client.gui.screen.stats;

import java.util.Map;

/**
 * Short display names for stats, keyed by attribute id.
 */
public final class StatNames {

    /**
     * Map.ofEntries builds an immutable map that rejects duplicate keys and null keys or values,
     * so listing an id twice fails when the class first loads.
     */
    private static final Map<String, String> SHORT_NAMES = Map.ofEntries(
            Map.entry("damage_increase", "Damage Increase"),
            Map.entry("double_hit_chance", "Double Damage"),
            Map.entry("lucky_hit_chance", "Lucky Hit"),
            Map.entry("sweeping_hit_chance", "Sweeping Hit"),
            Map.entry("shocking_hit_chance", "Shocking Hit"),
            Map.entry("on_hit_stun", "Stun Attack"),
            Map.entry("block", "Block"),
            Map.entry("critical_hit_mitigation", "Crit Resistance"),
            Map.entry("trap_disarming", "Trap Disarm"),
            Map.entry("hit_hearts", "Heart Fragments"),
            Map.entry("durability_wear_reduction", "Durability Saved"),
            Map.entry("mining_speed_percent", "Mining Speed Bonus"),
            Map.entry("damage_champion", "Champions"),
            Map.entry("damage_assassin", "Assassins"),
            Map.entry("damage_dungeon", "Dungeon Mobs"),
            Map.entry("damage_horde", "Horde Mobs"),
            Map.entry("damage_tank", "Tanks"),
            Map.entry("damage_dweller", "Dwellers")
    );

    private StatNames() {
    }

    /** The short name for the attribute, or the full name when it has none. */
    public static String shortName(String attributeId, String fullName) {
        // An unlisted id such as "armor" returns fullName as given, while "block" returns "Block";
        // a null attributeId throws NullPointerException, because this kind of map rejects null
        // lookups.
        return SHORT_NAMES.getOrDefault(attributeId, fullName);
    }
}
