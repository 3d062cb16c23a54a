/*
 * Maps theme ids to lore series and describes each series' display data. augments groups active
 * theme ids under series keys, retiredThemes maps ids that are no longer active to a key, and
 * series holds the AugmentLore for each key. getAugmentLore chains getSeriesKey into a series
 * lookup. The reset defaults hold one "plastic" series with one theme and no retired themes.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.DescriptionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class ThemeAugmentLoreConfig extends Config {

    @Expose
    public Map<String, AugmentLore> series;
    @Expose
    public Map<String, List<ResourceLocation>> augments;
    /** Retired theme id → series key. */
    @Expose
    public Map<ResourceLocation, String> retiredThemes;
    /** Average number of spawners per common room. */
    @Expose
    public double spawnersPerCommonRoom;

    @Override
    protected void reset() {
        this.series = new LinkedHashMap<>();
        this.series.put("plastic", new AugmentLore("Plastic", new DescriptionData[] {DescriptionData.getDefault("Classic Vault Plastic")}, 0xFFFFFF));
        // Anonymous HashMap subclass filled in an initializer block; HashMap keeps no iteration
        // order, so if an id is listed under several keys, which key getSeriesKey returns is not
        // fixed.
        this.augments = new HashMap<>() {{
            this.put("plastic", List.of(VaultMod.id("classic_vault_plastic")));
        }};
        this.retiredThemes = new LinkedHashMap<>();
        this.spawnersPerCommonRoom = 10.06;
    }

    @Override
    public String getName() {
        return "theme_augment_lore";
    }

    public Optional<AugmentLore> getAugmentLore(ResourceLocation augmentId) {
        // If a key resolves but series has no entry for it, the mapper returns null and the
        // Optional becomes empty.
        return this.getSeriesKey(augmentId).map(this.series::get);
    }

    /**
     * Active groups are searched before retired ones, so an id listed in both resolves to its
     * active series; a retired mapping to an empty string counts as absent.
     */
    public Optional<String> getSeriesKey(ResourceLocation themeId) {
        // Check active augments
        for (var entry : this.augments.entrySet()) {
            if (entry.getValue().contains(themeId)) return Optional.of(entry.getKey());
        }
        // Check retired themes
        if (this.retiredThemes != null) {
            var retiredSeries = this.retiredThemes.get(themeId);
            if (retiredSeries != null && !retiredSeries.isEmpty()) return Optional.of(retiredSeries);
        }
        return Optional.empty();
    }

    /**
     * True for any listed retired id, even one mapped to an empty key, which getSeriesKey would
     * ignore.
     */
    public boolean isRetiredTheme(ResourceLocation themeId) {
        return this.retiredThemes != null && this.retiredThemes.containsKey(themeId);
    }

    public static class AugmentLore {
        @Expose
        public String displayName;
        @Expose
        public DescriptionData[] description;
        @Expose
        public int colour;
        @Expose
        @Nullable
        public ResourceLocation atmosphere;
        @Expose
        public int minLevel;
        @Expose
        public boolean seasonal;
        @Expose
        @Nullable
        public String perk;
        @Expose
        @Nullable
        public Flair flair;
        /**
         * The only field initialised at construction; the nullable fields start as null.
         */
        @Expose
        public List<ResourceLocation> mobPalettes = new ArrayList<>();

        public AugmentLore(String displayName, DescriptionData[] description, int colour) {
            this.displayName = displayName;
            this.description = description;
            this.colour = colour;
        }

        /**
         * Placeholder lore named "Unknown", with no description lines and a white colour.
         */
        public static AugmentLore empty() {
            return new AugmentLore("Unknown", new DescriptionData[0], 0xFFFFFF);
        }
    }

    /** Flair palette keys. */
    public static class Flair {
        @Expose
        public ResourceLocation floor;
        @Expose
        public ResourceLocation wall;
        @Expose
        public ResourceLocation accent;
        @Expose
        public ResourceLocation particle;
    }
}
