/*
 * Holds a table from unique item identifiers to short hint text naming where each item can be
 * found. reset() rebuilds the table with its default entries, and getDiscoveryHint() looks an item
 * up by its resource location, falling back to an empty string when no hint exists.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class UniqueDiscoveryConfig extends Config {

    @Expose
    private Map<String, String> discoveryHints = new LinkedHashMap<>();

    @Override
    public String getName() {
        return "unique_discovery";
    }

    @Override
    protected void reset() {
        // Assigning a fresh map, rather than clearing the old one, ensures the defaults never mix
        // with entries held before the reset.
        this.discoveryHints = new LinkedHashMap<>();

        // Keys must match ResourceLocation.toString() exactly, since lookups compare strings. Many
        // items may share one hint, but a repeated key would overwrite the earlier value.
        discoveryHints.put("the_vault:jester", "The Laboratory");
        discoveryHints.put("the_vault:warbound_helmet", "Raid Vaults");
        discoveryHints.put("the_vault:stormcrown", "Raid Vaults");
        discoveryHints.put("the_vault:crystalplate", "The Laboratory");
        discoveryHints.put("the_vault:castle", "Raid Vaults");
        discoveryHints.put("the_vault:frozen_throne", "Villages");
        discoveryHints.put("the_vault:moonlit_charm", "X-Mark");
        discoveryHints.put("the_vault:vitalis", "Dragon Room");
        discoveryHints.put("the_vault:crashguards", "The Laboratory");
        discoveryHints.put("the_vault:swarmwalkers", "Raid Vaults");
        discoveryHints.put("the_vault:pacifist_sandals", "The Laboratory");
        discoveryHints.put("the_vault:frostguards", "The Factory");
        discoveryHints.put("the_vault:starlit_sword", "X-Mark Room");
        discoveryHints.put("the_vault:inflated_justice", "Raid Vaults");
        discoveryHints.put("the_vault:honey_stick", "Villages");
        discoveryHints.put("the_vault:butcher_axe", "Villages");
        discoveryHints.put("the_vault:starforge", "Raid Vaults");
        discoveryHints.put("the_vault:grim", "Raid Vaults");
        discoveryHints.put("the_vault:ivy", "X-Mark Room");
        discoveryHints.put("the_vault:pestilence_wall", "The Laboratory");
        discoveryHints.put("the_vault:gladiator_buckler", "Villages");
        discoveryHints.put("the_vault:frostwarden", "Memory Room");
        discoveryHints.put("the_vault:inferno_reach", "Raid Vaults");
        discoveryHints.put("the_vault:chainlash", "The Laboratory");
        discoveryHints.put("the_vault:baguette", "The Laboratory");
        discoveryHints.put("the_vault:frozen_orb", "Raid Vaults");
        discoveryHints.put("the_vault:ender_rings", "Memory Room");
        discoveryHints.put("the_vault:echoflare", "Dragon Room");
        discoveryHints.put("the_vault:manabloom", "X-Mark Room");
        discoveryHints.put("the_vault:frozen_heart", "Dragon Room");
        discoveryHints.put("the_vault:quickstone", "Memory Room");
    }

    public String getDiscoveryHint(ResourceLocation uniqueKey) {
        // For example, the id the_vault:grim becomes "the_vault:grim" and yields "Raid Vaults",
        // while an unlisted id yields "". A null key throws NullPointerException.
        return this.discoveryHints.getOrDefault(uniqueKey.toString(),"");
    }
}
