/*
 * Every static lookup calls current(), which compares the config objects now held in ModConfigs
 * with the ones the cached Snapshot was built from and rebuilds the whole Snapshot when either
 * differs. No reload call or call order is needed. A Snapshot holds one sorted list and four
 * immutable index maps derived from that list, and all static lookups read them. The instance
 * methods read only the series' own fields and the theme registry.
 */
package selnenor.vault.world.theme;

import selnenor.vault.config.AugmentStationConfig;
import selnenor.vault.config.ThemeAugmentLoreConfig;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.theme.SeriesCrystalTheme;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * A craftable family of vault themes: a name, a set of installed biome themes, one shared
 * atmosphere, a crafting tier and display fields. The definitions come from
 * {@code ThemeAugmentLoreConfig} and the crafting tiers from {@code AugmentStationConfig};
 * this class only joins the two and serves the result.
 *
 * <p>The join rebuilds whenever either underlying config object is replaced. The ordered list
 * puts non-seasonal series first, then sorts by crafting tier and minimum level.
 */
public record ThemeSeries(
        String id,
        String displayName,
        int color,
        List<ResourceLocation> members,
        ResourceLocation atmosphere,
        int minLevel,
        boolean seasonal,
        int craftTier,
        String perk,
        @Nullable ResourceLocation floorTexture,
        @Nullable ResourceLocation wallTexture,
        @Nullable ResourceLocation accentTexture,
        @Nullable ResourceLocation particle,
        List<ResourceLocation> mobPalettes
) {

    // ---- lookups --------------------------------------------------------------------------------

    public static List<ThemeSeries> all()
    {
        // The returned list is an immutable copy, so callers cannot reorder or extend the cached
        // order.
        return current().ordered;
    }

    public static Optional<ThemeSeries> byId(@Nullable String id)
    {
        // A null id returns empty before the cache is touched; an unknown id also gives empty.
        return id == null ? Optional.empty() : Optional.ofNullable(current().byId.get(id));
    }

    /** The series a raw installed biome theme belongs to. */
    public static Optional<ThemeSeries> ofTheme(@Nullable ResourceLocation themeId)
    {
        if (themeId == null) {
            return Optional.empty();
        }
        var snapshot = current();
        // Membership wins over retirement: a theme that a series lists as a member and that is
        // also retired resolves to that series.
        var member = snapshot.byMember.get(themeId);
        if (member != null) {
            return Optional.of(member);
        }
        // A retired theme resolves through the series it was moved to.
        var retiredTarget = snapshot.retiredTargets.get(themeId);
        // Targets were already filtered at build time to known series ids, so every surviving
        // retired entry finds its series here.
        return retiredTarget == null
                ? Optional.empty()
                : Optional.ofNullable(snapshot.byId.get(retiredTarget));
    }

    /** The series that owns a crafted atmosphere. */
    public static Optional<ThemeSeries> ofAtmosphere(@Nullable ResourceLocation worldThemeId)
    {
        // When two series share an atmosphere, the one later in the sorted order owns it, because
        // the index is filled in that order and later puts overwrite earlier ones.
        return worldThemeId == null
                ? Optional.empty()
                : Optional.ofNullable(current().byAtmosphere.get(worldThemeId));
    }

    /**
     * The series a crystal belongs to. Series crystals resolve by their series id; theme-valued
     * crystals resolve through the theme they carry.
     */
    public static Optional<ThemeSeries> ofCrystal(CrystalData crystal)
    {
        var theme = crystal.getTheme();
        if (theme instanceof SeriesCrystalTheme seriesCrystal) {
            return byId(seriesCrystal.getSeriesId());
        }
        if (theme instanceof ValueCrystalTheme valueCrystal) {
            return ofTheme(valueCrystal.getId());
        }
        // Any other crystal theme type, and a null theme, belongs to no series.
        return Optional.empty();
    }

    /**
     * A retired theme that no series took over.
     */
    public static boolean isLegacyTheme(@Nullable ResourceLocation themeId)
    {
        // Returns false while the lore config is not loaded. Otherwise a theme is legacy only when
        // the lore config marks it retired and the current snapshot kept no valid target for it,
        // so a retired theme whose target names an unknown series also counts as legacy.
        return themeId != null
                && ModConfigs.THEME_AUGMENT_LORE != null
                && ModConfigs.THEME_AUGMENT_LORE.isRetiredTheme(themeId)
                && !current().retiredTargets.containsKey(themeId);
    }

    // ---- display --------------------------------------------------------------------------------

    /**
     * {@link #color} lifted far enough from black to read.
     */
    public int readableColor()
    {
        var red = (color >> 16) & 0xFF;
        var green = (color >> 8) & 0xFF;
        var blue = color & 0xFF;
        // Channels are weighted by the Rec.709 coefficients and normalised to 0..1; for example
        // 0x202020 gives 32/255, about 0.125, which is below the threshold.
        var luminance = (0.2126 * red + 0.7152 * green + 0.0722 * blue) / 255.0;
        if (luminance >= DARK_LUMINANCE) {
            return color;
        }
        // Continuing the example, each channel 32 becomes 132, so 0x202020 is returned as
        // 0x848484.
        return (lift(red) << 16) | (lift(green) << 8) | lift(blue);
    }

    private static int lift(int channel)
    {
        // Moves the channel the given percentage of the way to 255 using integer division: 32 +
        // 223*45/100 = 32 + 100 = 132, while 255 stays 255.
        return channel + (255 - channel) * READABLE_LIFT_PERCENT / 100;
    }

    /** Display names of the installed member themes. */
    public List<String> biomeNames()
    {
        var names = new ArrayList<String>();
        for (var member : members) {
            // Members the theme registry has no key for are skipped, so the result keeps member
            // order but can be shorter than members.
            var key = VaultRegistry.THEME.getKey(member);
            if (key != null) {
                names.add(key.getName());
            }
        }
        return names;
    }

    public boolean isMember(ResourceLocation themeId)
    {
        // Checks only this series' own list, not retired themes that resolve to it through
        // ofTheme.
        return members.contains(themeId);
    }

    // ---- cache ----------------------------------------------------------------------------------

    private static volatile Snapshot snapshot = Snapshot.EMPTY;

    private static Snapshot current()
    {
        var lore = ModConfigs.THEME_AUGMENT_LORE;
        var station = ModConfigs.AUGMENT_STATION;
        var current = snapshot;
        // Compares by reference, not equals: a reloaded config arrives as a new object and
        // triggers a rebuild. The initial EMPTY snapshot already matches two null configs, so
        // nothing is built until a config appears.
        if (current.lore == lore && current.station == station) {
            return current;
        }
        // Concurrent callers may each build a snapshot; the volatile write publishes a fully built
        // one, and the last write is kept.
        var rebuilt = Snapshot.build(lore, station);
        snapshot = rebuilt;
        return rebuilt;
    }

    /**
     * Records the two config objects it came from next to the derived indexes, so current() can
     * tell whether it is stale.
     */
    public record Snapshot(
            @Nullable ThemeAugmentLoreConfig lore,
            @Nullable AugmentStationConfig station,
            List<ThemeSeries> ordered,
            Map<String, ThemeSeries> byId,
            Map<ResourceLocation, ThemeSeries> byMember,
            Map<ResourceLocation, ThemeSeries> byAtmosphere,
            /** retired theme to the id of the series it moved to */
            Map<ResourceLocation, String> retiredTargets
    ) {
        private static final Snapshot EMPTY = new Snapshot(
                null, null, List.of(), Map.of(), Map.of(), Map.of(), Map.of());

        private static Snapshot build(
                @Nullable ThemeAugmentLoreConfig lore,
                @Nullable AugmentStationConfig station
        ) {
            if (lore == null || lore.series == null || lore.augments == null) {
                // The incomplete config references are still stored, so current() does not rebuild
                // on every call while the config stays incomplete.
                return new Snapshot(lore, station, List.of(), Map.of(), Map.of(), Map.of(), Map.of());
            }

            var ordered = new ArrayList<ThemeSeries>();
            lore.series.forEach((id, entry) -> {
                if (entry.atmosphere == null) {
                    // Entries without an atmosphere are not series.
                    return;
                }
                // A missing augment list yields a series with no members, and a missing station
                // config gives every series crafting tier 0.
                ordered.add(fromLore(
                        id, entry, lore.augments.getOrDefault(id, List.of()),
                        station == null ? 0 : station.tierOf(id)));
            });
            // Non-seasonal series first, then by crafting tier and minimum level.
            ordered.sort(Comparator
                    .comparing(ThemeSeries::seasonal)
                    .thenComparingInt(ThemeSeries::craftTier)
                    .thenComparingInt(ThemeSeries::minLevel));

            // Booleans order false before true, so a seasonal tier-1 series still comes after a
            // non-seasonal tier-3 one. List.sort is stable, so series tied on all three keys keep
            // the iteration order of lore.series.
            var byId = new HashMap<String, ThemeSeries>();
            var byMember = new HashMap<ResourceLocation, ThemeSeries>();
            var byAtmosphere = new HashMap<ResourceLocation, ThemeSeries>();
            // Indexes are filled in sorted order, so a theme listed by two series maps in byMember
            // to the later one.
            for (var series : ordered) {
                byId.put(series.id(), series);
                byAtmosphere.put(series.atmosphere(), series);
                series.members().forEach(member -> byMember.put(member, series));
            }

            var retiredTargets = new HashMap<ResourceLocation, String>();
            if (lore.retiredThemes != null) {
                lore.retiredThemes.forEach((theme, target) -> {
                    // Keep only targets that name a known series.
                    if (target != null && byId.containsKey(target)) {
                        retiredTargets.put(theme, target);
                    }
                });
            }

            // Every collection is copied into an unmodifiable one, so callers cannot change the
            // shared snapshot.
            return new Snapshot(
                    lore, station, List.copyOf(ordered), Map.copyOf(byId),
                    Map.copyOf(byMember), Map.copyOf(byAtmosphere), Map.copyOf(retiredTargets));
        }

        private static ThemeSeries fromLore(
                String id,
                ThemeAugmentLoreConfig.AugmentLore entry,
                List<ResourceLocation> members,
                int craftTier
        ) {
            // Optional lore fields are normalised here: a missing perk becomes an empty string,
            // missing mob palettes become an empty list, and a missing flair block leaves all four
            // texture and particle fields null.
            var flair = entry.flair;
            return new ThemeSeries(
                    id,
                    entry.displayName,
                    entry.colour,
                    List.copyOf(members),
                    entry.atmosphere,
                    entry.minLevel,
                    entry.seasonal,
                    craftTier,
                    entry.perk == null ? "" : entry.perk,
                    flair == null ? null : flair.floor,
                    flair == null ? null : flair.wall,
                    flair == null ? null : flair.accent,
                    flair == null ? null : flair.particle,
                    entry.mobPalettes == null ? List.of() : List.copyOf(entry.mobPalettes));
        }
    }

    /**
     * Integer percentage used by lift(); 45 moves each dark channel 45 percent of its distance to
     * 255.
     */
    private static final int READABLE_LIFT_PERCENT = 45;
    /** Below this Rec.709 luminance the colour is lifted towards white. */
    private static final double DARK_LUMINANCE = 0.35;
}
