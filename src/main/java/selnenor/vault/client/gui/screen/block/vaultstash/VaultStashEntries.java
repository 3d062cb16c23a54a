/*
 * Turns the stash catalogue and a stash view into the grid entries for one category, search query
 * and sort mode, and memoises that list. entries() first calls prepareNames(), which rebuilds the
 * per-form name, search text and icon maps only when the catalogue instance changes. It then
 * compares a CacheKey of view revision and arguments with the previous key and returns the
 * previous list on a match. Otherwise it filters the catalogue's forms, then either sorts them or,
 * when holding order, lays them out in the order last shown. The cached list also serves as the
 * memory of that shown order, so it is replaced only at the end of entries().
 */
package selnenor.vault.client.gui.screen.block.vaultstash;

import selnenor.vault.config.gear.VaultGearTagConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.stash.StashCatalogue;
import selnenor.vault.stash.StashCategory;
import selnenor.vault.stash.StashForm;
import selnenor.vault.stash.VaultStashView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/**
 * Builds and caches the entries the vault stash grid shows for a category, a search query
 * and a sort mode.
 *
 * <p><b>Ghosts</b>: locked base forms stay visible with a count of 0 even without supply.
 */
final class VaultStashEntries {

    /** One grid item. {@code ghost} marks an entry with no supply. */
    record Entry(String id, StashForm form, long count, boolean ghost, ItemStack icon) {
    }

    /** Everything the cached entry list depends on. */
    private record CacheKey(int revision, String category, String query, VaultStashSort sort,
                            StashCatalogue catalogue, boolean holdingOrder) {

        /** Same category, query, sort and catalogue; revision and holdingOrder may differ. */
        boolean showsSameListAs(CacheKey other) {
            // Revision and holdingOrder are left out, so a newer view revision, or a previous call
            // made without holding, still counts as the same list.
            return category.equals(other.category) && query.equals(other.query)
                    && sort == other.sort && catalogue.equals(other.catalogue);
        }
    }

    // Names, search texts and icons are built once per catalogue, not per entry per frame.
    private final Map<StashForm, String> names = new HashMap<>();
    private final Map<StashForm, String> searchTexts = new HashMap<>();
    private final Map<StashForm, ItemStack> icons = new HashMap<>();
    /**
     * The catalogue instance the three maps were built for; null until the first call.
     */
    private @Nullable StashCatalogue namedFor;
    /**
     * Key of the list in cached; null before the first build and after prepareNames resets it,
     * which forces a rebuild.
     */
    private @Nullable CacheKey cachedKey;
    /**
     * The last returned list; inShownOrder reads it as the order the grid currently shows.
     */
    private List<Entry> cached = List.of();

    /**
     * Entries sorted by the sort mode, ties broken by the catalogue's order.
     *
     * <p>With {@code holdOrder} and the same category, query, sort and catalogue as last
     * time, entries keep the order they were last shown in instead of being re-sorted.
     */
    List<Entry> entries(VaultStashView view, String category, String query, VaultStashSort sort, boolean holdOrder) {
        StashCatalogue catalogue = StashCatalogue.get();
        // This must run before the key check: a new catalogue clears cachedKey, so a list built
        // from the old catalogue is never returned for the new one.
        prepareNames(catalogue);
        CacheKey key = new CacheKey(view.getRevision(), category, query, sort, catalogue, holdOrder);
        // Record equality covers all six parts: the same revision and arguments again return the
        // very same list object without filtering.
        if (key.equals(cachedKey)) return cached;

        // Trimmed and lower-cased to match the lower-cased search texts, so the query " Gem "
        // looks for "gem" anywhere in a name or category name; a blank query matches every form.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<Entry> fresh = new ArrayList<>();
        for (StashForm form : catalogue.forms()) {
            // The search text includes the category name, so a category name matches too.
            if (!category.isEmpty() && !form.categoryId().equals(category)) continue;
            // A form missing from searchTexts gets an empty text and is dropped by any non-empty
            // query.
            if (!needle.isEmpty() && !searchTexts.getOrDefault(form, "").contains(needle)) continue;

            long count = view.available(form);
            // A locked base form stays visible as a ghost; anything else without supply is hidden.
            boolean locked = form.isBaseForm() && view.isLocked(form.baseKey());
            // A count of 0 or less is hidden unless the form is a locked base form, which is kept
            // and flagged as a ghost.
            if (count <= 0 && !locked) continue;

            // The form key is the id that inShownOrder matches entries by.
            fresh.add(new Entry(form.key(), form, count, count <= 0, iconOf(form)));
        }

        List<Entry> entries;
        // Holding needs a previous list for the same category, query, sort and catalogue; on the
        // first call or after a catalogue change cachedKey is null, so the entries are sorted
        // normally.
        if (holdOrder && cachedKey != null && key.showsSameListAs(cachedKey)) {
            entries = inShownOrder(fresh);
        } else {
            fresh.sort(comparator(sort));
            entries = fresh;
        }

        cachedKey = key;
        // The unmodifiable copy keeps callers from altering the list the next call compares
        // against.
        cached = List.copyOf(entries);
        return cached;
    }

    /**
     * The fresh entries in the order last shown: each shown id keeps its place, and new
     * entries go to the back.
     *
     * <p>Entries that vanished stay in place as ghosts with a count of 0.
     */
    private List<Entry> inShownOrder(List<Entry> fresh) {
        Map<String, Entry> new_ = new LinkedHashMap<>();
        // The LinkedHashMap keeps the catalogue order for the entries that end up at the back; a
        // repeated id keeps only its last entry.
        for (Entry entry : fresh) new_.put(entry.id(), entry);

        List<Entry> held = new ArrayList<>(cached.size() + fresh.size());
        for (Entry shown : cached) {
            // Removing each matched id leaves only never-shown entries in new_: shown [a, b, c]
            // with fresh [c, d, a] gives [a, ghost b, c, d].
            Entry now = new_.remove(shown.id());
            // A vanished entry keeps its old form and icon but gets a count of 0 and the ghost
            // flag.
            held.add(now != null ? now
                    : new Entry(shown.id(), shown.form(), 0, true, shown.icon()));
        }
        // Entries not shown before go to the back.
        held.addAll(new_.values());
        return held;
    }

    private Comparator<Entry> comparator(VaultStashSort sort) {
        // The catalogue's order breaks every tie.
        Comparator<Entry> authored = Comparator.comparingInt(e -> e.form().order());
        return switch (sort) {
            case CATEGORY -> authored;
            // Names compare in String's natural, case-sensitive order, and equal names fall back
            // to catalogue order.
            case NAME -> Comparator.<Entry, String>comparing(e -> nameOf(e.form())).thenComparing(authored);
            // reversed() applies only to the count comparison, because the tie-break is added
            // after it: counts 12, 5, 5, 0 come out 12, both 5s in catalogue order, then 0.
            case MOST_FIRST -> Comparator.<Entry, Long>comparing(Entry::count).reversed().thenComparing(authored);
        };
    }

    /**
     * Display name: the form's own, with its facet's group noted in brackets when it has one.
     */
    String nameOf(StashForm form) {
        // Returns an empty string for a form not in the current catalogue's maps.
        return names.getOrDefault(form, "");
    }

    ItemStack iconOf(StashForm form) {
        // Falls back to ItemStack.f_41583_ for a form without a prepared icon.
        return icons.getOrDefault(form, ItemStack.f_41583_);
    }

    /**
     * Builds every catalogue form's name, search text and icon once per catalogue.
     */
    private void prepareNames(StashCatalogue catalogue) {
        // This compares by identity, so a new catalogue instance triggers a rebuild even if it
        // equals the old one.
        if (namedFor == catalogue) return;
        namedFor = catalogue;
        names.clear();
        searchTexts.clear();
        icons.clear();
        cachedKey = null; // entries came from freshly-built forms; the cached list is stale

        // Category names are searched too.
        Map<String, String> categoryNames = new HashMap<>();
        for (StashCategory category : catalogue.categories())
            categoryNames.put(category.id(), category.name());

        for (StashForm form : catalogue.forms()) {
            // One stack per form serves as both its icon and the source of its name.
            ItemStack icon = form.createStack(1);
            String named = icon.m_41786_().getString();
            // With no facet tag, or no group for that tag, the plain name is kept; a name N whose
            // group is G shows as "N (G)".
            VaultGearTagConfig.ModTagGroup facet = form.facetTag() == null ? null
                    : ModConfigs.VAULT_GEAR_TAG_CONFIG.getGroupTag(form.facetTag());
            String shown = facet == null ? named : named + " (" + facet.getDisplayName() + ")";
            icons.put(form, icon);
            names.put(form, shown);
            // Search text: shown name plus category name, lower-cased.
            searchTexts.put(form, (shown + " "
                    + Objects.requireNonNullElse(categoryNames.get(form.categoryId()), ""))
                    .toLowerCase(Locale.ROOT));
        }
    }
}
