/*
 * Holds a share per modification id. reset seeds nine defaults, and getMaxPotentialLossShare looks
 * a share up by the modification's registry name.
 */
package selnenor.vault.config.gear;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.gear.modification.GearModification;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Artisan gear modifications: the most crafting potential one use of a modification can take from
 * the gear, as a share of its maximum potential, by modification id. Modifications not listed take
 * none.
 */
public class VaultGearModificationConfig extends Config {

    @Expose
    private Map<ResourceLocation, Float> maxPotentialLossShare;

    @Override
    public String getName() {
        // The file sits in a gear subfolder, joined with the platform's separator rather than a
        // fixed slash.
        return "gear" + java.io.File.separator + "gear_modifications";
    }

    @Override
    protected void reset() {
        // A LinkedHashMap keeps these ids in the order written here whenever the map is iterated.
        this.maxPotentialLossShare = new LinkedHashMap<>();
        this.maxPotentialLossShare.put(VaultMod.id("reforge_all_modifiers"), 0.2F);
        this.maxPotentialLossShare.put(VaultMod.id("reforge_prefixes"), 0.15F);
        this.maxPotentialLossShare.put(VaultMod.id("reforge_suffixes"), 0.15F);
        this.maxPotentialLossShare.put(VaultMod.id("reforge_all_implicits"), 0.1F);
        this.maxPotentialLossShare.put(VaultMod.id("reforge_random_tier"), 0.1F);
        // Shares are fractions: 0.25 for adding a modifier means a quarter of the maximum
        // potential.
        this.maxPotentialLossShare.put(VaultMod.id("add_modifier"), 0.25F);
        this.maxPotentialLossShare.put(VaultMod.id("remove_modifier"), 0.1F);
        this.maxPotentialLossShare.put(VaultMod.id("improve_modifier"), 0.15F);
        this.maxPotentialLossShare.put(VaultMod.id("improve_rarity"), 0.25F);
    }

    public float getMaxPotentialLossShare(GearModification modification) {
        // An id missing from the map gives 0.0, so that modification takes no potential.
        return this.maxPotentialLossShare.getOrDefault(modification.getRegistryName(), 0.0F);
    }
}
