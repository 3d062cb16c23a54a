/*
 * Sorts vault modifier ids into good and bad by exact membership in two configured sets. reset
 * fills both sets with defaults and the three predicates only read them, so the sets must be
 * filled before any check.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Which vault modifiers a crystal catalyst counts as good and which as bad; the crystal tooltip
 * groups a crystal's modifiers by this, and lists the rest as other.
 */
public class VaultCrystalCatalystConfig extends Config {

    @Expose
    private Set<ResourceLocation> goodModifiers;
    @Expose
    private Set<ResourceLocation> badModifiers;

    @Override
    public String getName() {
        return "vault_crystal_catalyst";
    }

    @Override
    protected void reset() {
        // Insertion-ordered sets keep the listed order when saved and collapse a duplicate id into
        // one entry.
        this.goodModifiers = new LinkedHashSet<>();
        this.goodModifiers.add(new ResourceLocation("the_vault:plentiful"));
        this.goodModifiers.add(new ResourceLocation("the_vault:wooden_cascade"));
        this.goodModifiers.add(new ResourceLocation("the_vault:gilded_cascade"));
        this.goodModifiers.add(new ResourceLocation("the_vault:living_cascade"));
        this.goodModifiers.add(new ResourceLocation("the_vault:ornate_cascade"));
        this.goodModifiers.add(new ResourceLocation("the_vault:coin_cascade"));
        this.badModifiers = new LinkedHashSet<>();
        this.badModifiers.add(new ResourceLocation("the_vault:more_mobs_cata"));
        this.badModifiers.add(new ResourceLocation("the_vault:curse"));
    }

    public boolean isGood(ResourceLocation modifierId) {
        // An id placed in both sets answers true here and to isBad as well.
        return this.goodModifiers.contains(modifierId);
    }

    public boolean isBad(ResourceLocation modifierId) {
        return this.badModifiers.contains(modifierId);
    }

    /** Neither good nor bad. */
    public boolean isUnlisted(ResourceLocation modifierId) {
        // True only for ids in neither set, so a modifier listed in both is never unlisted; with
        // both sets empty, every modifier is unlisted.
        return !this.isGood(modifierId) && !this.isBad(modifierId);
    }
}
