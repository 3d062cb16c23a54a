/*
 * Builds, on the client, the list of cosmetics shown for one looks category by turning config data
 * into Entry records. Each entry gets its unlocked state from the client's discovered-data caches
 * or from the local player's active Patreon tier. `entries` picks the builder for the category,
 * then sorts the results so Patreon-gated items come just before unavailable ones.
 * `ClientSeenData` decides which unlocked entries count as new, and `anyNew` and `categoryHasNew`
 * use that to drive the new-item markers.
 */
package selnenor.vault.client.gui.screen.player.looks;

import selnenor.vault.client.data.ClientDiscoveredEmblemsData;
import selnenor.vault.client.data.ClientDiscoveredTitlesData;
import selnenor.vault.client.data.ClientDiscoveredTrailsData;
import selnenor.vault.client.data.ClientSeenData;
import selnenor.vault.config.EmblemConfig;
import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.config.customisation.CustomisationDiscovery;
import selnenor.vault.config.customisation.PatronAurasConfig;
import selnenor.vault.config.customisation.TrailsConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.looks.LooksCategory;
import selnenor.vault.looks.LooksKeys;
import selnenor.vault.world.data.PlayerTitlesData;
import selnenor.vault.www.patreon.PatreonManager;
import selnenor.vault.www.patreon.PatreonTier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Builds the catalog of cosmetics for each looks category: titles, emblems, trails and auras.
 */
@OnlyIn(Dist.CLIENT)
public final class LooksCatalog {

    /**
     * Fallback packed RGB colour, used when a title's chat display has no component and for every
     * trail entry.
     */
    private static final int DEFAULT_RGB = 0xFFFFFF;
    /** Sort key for entries with no requirement yet — they always trail the catalog. */
    private static final int NOT_AVAILABLE_SORT_KEY = Integer.MAX_VALUE;
    /** Patreon-tier entries sort near the end, ordered by tier ordinal. */
    private static final int PATRON_SORT_KEY_BASE = NOT_AVAILABLE_SORT_KEY - PatreonTier.values().length - 1;
    private static final String PATRON_REQUIREMENT = "Patreon";
    private static final String TIER_NAME_LEAD = "Vault ";

    private LooksCatalog() {
    }

    /**
     * One row of the catalog. `glyph` is set only for emblems (their symbol) and auras (the tier's
     * display prefix), `trail` only for trail entries, and `patronTier` only for Patreon trails
     * and auras. A null `unlock` with no tier means the entry has no requirement yet.
     */
    public record Entry(LooksCategory category, String id, String key, String label, int rgb, boolean unlocked,
                        @Nullable CustomisationDiscovery unlock, @Nullable String glyph,
                        @Nullable TrailsConfig.Trail trail, @Nullable PatreonTier patronTier) {
        /** Ordering key: patron tiers near the end, otherwise the discovery's own key. */
        public int sortKey() {
            // The tier check comes before the `unlock` check, so a Patreon entry never reads a
            // discovery. Patron trails and auras are built with a null `unlock` anyway.
            if (this.patronTier != null)
                return PATRON_SORT_KEY_BASE + this.patronTier.ordinal();
            return this.unlock == null ? NOT_AVAILABLE_SORT_KEY : this.unlock.getSortKey();
        }

        /** The short requirement text for the entry. */
        public String shortRequirement() {
            if (this.patronTier != null)
                return PATRON_REQUIREMENT;
            return this.unlock == null ? "Not available yet" : this.unlock.getShortRequirement();
        }

        /** Full requirement sentence; Patreon wording for tier-gated entries. */
        public String requirementSentence() {
            if (this.patronTier != null)
                return "For " + this.patronTier.getName() + " patrons and up";
            // The category's enum name is lowercased with `Locale.ROOT`, so the text passed to the
            // requirement wording does not change with the user's locale.
            return this.unlock == null
                    ? "Not available yet"
                    : this.unlock.getRequirementText(this.category.name().toLowerCase(Locale.ROOT)).getString();
        }

        /** Unlocked, not tier-gated, and not yet seen by the player. */
        public boolean isNew() {
            // Entries with a tier are never new, so auras and Patreon trails never raise the new
            // marker, even while unlocked.
            return this.unlocked && this.patronTier == null && ClientSeenData.isNew(this.key);
        }
    }

    /** Every cosmetic of the category, sorted by sort key, then label. */
    public static List<Entry> entries(LooksCategory category) {
        // This switch expression must cover every `LooksCategory` constant. Adding a constant
        // without a case here stops compilation.
        List<Entry> entries = switch (category) {
            case PREFIX -> titles(PlayerTitlesConfig.Affix.PREFIX);
            case SUFFIX -> titles(PlayerTitlesConfig.Affix.SUFFIX);
            case EMBLEM -> emblems();
            case TRAIL -> trails();
            case AURA -> auras();
        };
        // Equal sort keys fall back to a case-sensitive label comparison. For example, two entries
        // that are both "Not available yet" end up in alphabetical order at the end of the list.
        // The list is rebuilt on each call, so sorting it in place does not affect other callers.
        entries.sort(Comparator.comparingInt(Entry::sortKey).thenComparing(Entry::label));
        return entries;
    }

    /** Whether any discovered title, emblem or trail has not been seen yet. */
    public static boolean anyNew() {
        // This reads the discovered caches directly rather than building full catalogs. Auras are
        // not checked, since they can never be new.
        for (String id : ClientDiscoveredTitlesData.getDiscoveredPrefixes())
            if (ClientSeenData.isNew(LooksKeys.prefix(id))) return true;
        for (String id : ClientDiscoveredTitlesData.getDiscoveredSuffixes())
            if (ClientSeenData.isNew(LooksKeys.suffix(id))) return true;
        for (EmblemConfig emblem : ClientDiscoveredEmblemsData.getDiscoveredEmblems())
            if (ClientSeenData.isNew(LooksKeys.emblem(emblem))) return true;
        for (String id : ClientDiscoveredTrailsData.getDiscoveredTrails())
            if (ClientSeenData.isNew(LooksKeys.trail(id))) return true;
        return false;
    }

    /**
     * Builds and sorts the whole category just to test `isNew`. It stops at the first new entry.
     */
    public static boolean categoryHasNew(LooksCategory category) {
        for (Entry entry : entries(category))
            if (entry.isNew()) return true;
        return false;
    }

    private static List<Entry> titles(PlayerTitlesConfig.Affix affix) {
        List<Entry> entries = new ArrayList<>();
        Map<String, PlayerTitlesConfig.Title> titles = ModConfigs.PLAYER_TITLES.getAll(affix);
        // A missing title map yields an empty list rather than null.
        if (titles == null)
            return entries;

        boolean prefix = affix == PlayerTitlesConfig.Affix.PREFIX;
        titles.forEach((id, title) -> {
            // Only the chat display is used for the label and colour. A title with no chat text
            // never appears in the catalog.
            PlayerTitlesConfig.Display display = title.getDisplay(PlayerTitlesData.Type.CHAT);
            if (display == null || display.getText() == null)
                return; // Titles without chat text are skipped.
            // When the display has no component, the optional chain ends empty and the colour
            // falls back to DEFAULT_RGB.
            int rgb = display.getComponent()
                    .map(c -> c.m_7383_().m_131135_())
                    .map(TextColor::m_131265_)
                    .orElse(DEFAULT_RGB);
            // Prefix and suffix titles use separate discovered sets and key namespaces, so the
            // same id can be unlocked as a prefix but not as a suffix.
            boolean unlocked = prefix
                    ? ClientDiscoveredTitlesData.hasDiscoveredPrefix(id)
                    : ClientDiscoveredTitlesData.hasDiscoveredSuffix(id);
            // The discovery lookup may return null. In that case the entry sorts last and reads
            // "Not available yet".
            entries.add(new Entry(
                    prefix ? LooksCategory.PREFIX : LooksCategory.SUFFIX,
                    id,
                    prefix ? LooksKeys.prefix(id) : LooksKeys.suffix(id),
                    display.getText().trim(),
                    rgb,
                    unlocked,
                    ModConfigs.CUSTOMISATION_DISCOVERY.getDiscovery(affix, id),
                    null,
                    null,
                    null));
        });
        return entries;
    }

    private static List<Entry> emblems() {
        List<Entry> entries = new ArrayList<>();
        // One entry is added for every emblem constant, whether or not it has been discovered.
        // Locked ones still appear, with `unlocked` false.
        for (EmblemConfig emblem : EmblemConfig.values()) {
            entries.add(new Entry(
                    LooksCategory.EMBLEM,
                    emblem.name(),
                    LooksKeys.emblem(emblem),
                    emblem.getDisplayName(),
                    emblem.getColor().m_131265_(),
                    ClientDiscoveredEmblemsData.hasDiscoveredEmblem(emblem),
                    ModConfigs.CUSTOMISATION_DISCOVERY.getDiscovery(emblem),
                    emblem.getSymbol(),
                    null,
                    null));
        }
        return entries;
    }

    private static List<Entry> trails() {
        List<Entry> entries = new ArrayList<>();
        for (String id : ModConfigs.TRAILS.getTrailIds()) {
            TrailsConfig.Trail trail = ModConfigs.TRAILS.getTrail(id);
            Optional<PatreonTier> patronTier = PatreonTier.tierForTrail(id);
            // Patron trails follow the live Patreon tier; other trails need to be discovered.
            boolean unlocked = patronTier
                    .map(LooksCatalog::hasActiveTier)
                    .orElseGet(() -> ClientDiscoveredTrailsData.hasDiscoveredTrail(id));
            // A patron trail gets no discovery, so its requirement text and sort key come from the
            // tier instead.
            CustomisationDiscovery unlock = patronTier.isPresent()
                    ? null
                    : ModConfigs.CUSTOMISATION_DISCOVERY.getTrailDiscovery(id);
            entries.add(new Entry(
                    LooksCategory.TRAIL,
                    id,
                    LooksKeys.trail(id),
                    trail.getName(),
                    DEFAULT_RGB,
                    unlocked,
                    unlock,
                    null,
                    trail,
                    patronTier.orElse(null)));
        }
        return entries;
    }

    /** Patreon tiers that can have an aura entry. */
    private static final List<PatreonTier> AURA_TIERS = List.of(
            PatreonTier.DWELLER, PatreonTier.CHEESER,
            PatreonTier.GOBLIN, PatreonTier.CHAMPION, PatreonTier.LEGEND);

    // One entry per tier with a configured aura, unlocked while the player has that tier active.
    private static List<Entry> auras() {
        List<Entry> entries = new ArrayList<>();
        // The order of AURA_TIERS does not decide display order, because `entries` re-sorts the
        // list by tier ordinal.
        for (PatreonTier tier : AURA_TIERS) {
            // Tiers with no aura in the config get no entry at all, rather than a locked one.
            if (ModConfigs.PATRON_AURAS.getAura(tier) == null)
                continue;
            // The same tier id serves as the entry id and as the source of the aura's looks key.
            String id = PatronAurasConfig.tierId(tier);
            entries.add(new Entry(
                    LooksCategory.AURA,
                    id,
                    LooksKeys.aura(id),
                    auraName(tier),
                    tier.getColor().m_131265_(),
                    hasActiveTier(tier),
                    null,
                    tier.getDisplayPrefix(),
                    null,
                    tier));
        }
        return entries;
    }

    /** Whether the local player has the given Patreon tier active. */
    private static boolean hasActiveTier(PatreonTier tier) {
        // Returns false when there is no local player, so every Patreon-gated entry shows as
        // locked.
        Player player = Minecraft.m_91087_().f_91074_;
        return player != null && PatreonManager.getInstance()
                .hasActiveTier(player.m_142081_(), tier);
    }

    /** "<Tier> Aura". */
    public static String auraName(PatreonTier tier) {
        return tierShortName(tier) + " Aura";
    }

    /** The tier's display name minus the "Vault " lead. */
    public static String tierShortName(PatreonTier tier) {
        String name = tier.getName();
        // The prefix match is case-sensitive. A name "Vault X" becomes "X", and names without the
        // lead are returned unchanged.
        return name.startsWith(TIER_NAME_LEAD) ? name.substring(TIER_NAME_LEAD.length()) : name;
    }
}
