/*
 * Keeps the client-side pickup notifier's categories, each a named, ordered set of item ids with
 * shown and starred flags and an optional name colour, plus "everything else" flags for items in
 * no category and a map of counted items with running totals. A lazily created singleton loads the
 * JSON settings file, or else migrates the older groups, presets and pinned files, or else starts
 * from the built-in defaults. Every mutator calls markChanged, and the file is written only when
 * saveWhenQuiet or saveIfChanged is called. Any change to category membership is followed by
 * reindex, which rebuilds the item-to-category map that isShown, isStarred and nameColourOf read.
 * Several mutators return undo runnables, and exportSetup and importSetup move a whole setup
 * through a Base64 string of gzipped JSON.
 */
package selnenor.vault.client.gui.overlay.pickupnotifier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PickupCategories {

    /**
     * settingsFile resolves this name inside the vault-settings folder; the file holds the
     * categories, the everythingElse flags, the counters and the version.
     */
    private static final String FILE_NAME = "pickup_notifier_categories.json";
    // Files of the older groups/presets/pinned setup, read once for migration.
    private static final String OLD_GROUPS_FILE = "pickup_notifier_groups.json";
    private static final String OLD_PRESETS_FILE = "pickup_notifier_presets.json";
    private static final String OLD_PINNED_FILE = "pickup_notifier_pinned.json";
    /**
     * Written into saved files and exports; load compares a file's version with
     * RESPECT_RARITY_FILE_VERSION, and a file without "version" reads as 0, so it is migrated.
     */
    private static final int FILE_VERSION = 2;
    // Files saved with an older version get the Loot, Gear and everything-else
    // defaults applied on load.
    private static final int RESPECT_RARITY_FILE_VERSION = 2;

    // Type stamp of exported setups (Base64 of gzipped JSON).
    private static final String SHARE_TYPE = "vault_pickup_setup";

    // Changes are written once no further change happened for this long.
    private static final long SAVE_AFTER_QUIET_MS = 2_000L;
    /**
     * Enforced in setName: a 40-character name keeps only its first 32 characters.
     */
    private static final int MAX_NAME_LENGTH = 32;

    // Mask for the 24 colour bits of a name colour.
    private static final int RGB = 0x00FFFFFF;
    // Default name colour of the decor category.
    private static final int LIGHT_GRAY = 0xAAAAAA;

    /**
     * Stored as the "colour" value of a category without a name colour; readNameColour turns it
     * back into null.
     */
    private static final String ITEM_COLOUR = "item";

    /**
     * Created on the first get(); while it is null, saveWhenQuiet and saveIfChanged do nothing.
     */
    @Nullable
    private static PickupCategories instance;

    /**
     * load runs before the instance is returned, so the first caller already sees the stored or
     * migrated state.
     */
    public static PickupCategories get() {
        if (instance == null) {
            instance = new PickupCategories();
            instance.load();
        }
        return instance;
    }

    /**
     * An inner class, so its setters can reach the outer markChanged. Its items are changed
     * through the outer setItems and removeItem, which also rebuild the item index; the setters
     * here change only flags, name and colour, so they need no reindex.
     */
    public final class Category {

        /**
         * Fixed for the category's life; it links a category to its BuiltIn entry, while
         * addCategory and migration give custom ones a "custom_" prefix.
         */
        private final String id;
        private String name;
        private ResourceLocation icon;
        private boolean shown;
        private boolean starred;
        @Nullable
        private Integer nameColour;
        private final Set<ResourceLocation> items = new LinkedHashSet<>();

        private Category(
                String id,
                String name,
                ResourceLocation icon,
                boolean shown,
                boolean starred,
                @Nullable Integer nameColour,
                Collection<ResourceLocation> items
        ) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.shown = shown;
            this.starred = starred;
            this.nameColour = nameColour;
            // Adding into the insertion-ordered set drops repeated ids and keeps first-seen order,
            // which later decides the fallback icon and the order in the JSON.
            this.items.addAll(items);
        }

        public String id() {
            return id;
        }

        public String name() {
            return name;
        }

        public void setName(String name) {
            // substring keeps characters 0 to 31, so "A" repeated 40 times becomes 32 of them;
            // shorter names are kept as they are.
            this.name = name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name;
            markChanged();
        }

        public ResourceLocation icon() {
            return icon;
        }

        public boolean isShown() {
            return shown;
        }

        public void setShown(boolean shown) {
            this.shown = shown;
            markChanged();
        }

        public boolean isStarred() {
            return starred;
        }

        public void setStarred(boolean starred) {
            this.starred = starred;
            markChanged();
        }

        @Nullable
        public Integer nameColour() {
            return nameColour;
        }

        public void setNameColour(@Nullable Integer rgb) {
            // Keep only the real colour bits and let absence mean "item colours".
            this.nameColour = rgb == null ? null : rgb & RGB;
            markChanged();
        }

        @Nullable
        public Integer defaultNameColour() {
            // Custom categories yield null; the decor category yields LIGHT_GRAY, the only
            // built-in with a colour.
            BuiltIn builtIn = BuiltIn.byId(this.id);
            return builtIn == null ? null : builtIn.nameColour;
        }

        public List<ResourceLocation> items() {
            // Returns a copy, so a caller cannot change membership past setItems and leave
            // categoryOfItem out of date.
            return List.copyOf(this.items);
        }

        public boolean isBuiltIn() {
            // Built-in status is decided by the id alone, so any category whose id matches a
            // BuiltIn id counts as built-in, including one read from JSON.
            return BuiltIn.byId(this.id) != null;
        }
    }

    /**
     * The default categories, each built from an id, a display name, an icon path, the name of its
     * group in the old groups file, a default shown flag, an optional name colour and its item
     * paths. Declaration order is the order in which useDefaults lists them and in which missing
     * built-ins are appended.
     */
    private enum BuiltIn {
        GEMS("gems", "Gems and Ores", "gem_alexandrite", "Gems & Ores", true, null, items(
                "gem_alexandrite",
                "gem_ashium",
                "gem_benitoite",
                "gem_black_opal",
                "gem_bomignite",
                "gem_echo",
                "gem_gorginite",
                "gem_iskallium",
                "gem_larimar",
                "gem_painite",
                "gem_petzanite",
                "gem_sparkletine",
                "gem_tubium",
                "gem_upaline",
                "gem_wutodie",
                "gem_xenium",
                "ore_alexandrite",
                "ore_ashium",
                "ore_benitoite",
                "ore_black_opal",
                "ore_bomignite",
                "ore_echo",
                "ore_gorginite",
                "ore_iskallium",
                "ore_larimar",
                "ore_painite",
                "ore_petzanite",
                "ore_sparkletine",
                "ore_tubium",
                "ore_upaline",
                "ore_vault_rock",
                "ore_wutodie",
                "ore_xenium"
        )),
        GEAR("gear", "Gear", "axe", "Gear", true, null, items(
                "axe",
                "boots",
                "chestplate",
                "focus",
                "helmet",
                "leggings",
                "magnet",
                "shield",
                "sword",
                "trinket",
                "vault_god_charm",
                "greedy_charm",
                "vault_necklace",
                "wand"
        )),
        LOOT("loot", "Loot", "treasure_chest_scroll", "Loot", true, null, items(
                "altar_chest_scroll",
                "amplifying_focus",
                "booster_pack",
                "carbon_nugget",
                "chaotic_focus",
                "chromatic_iron_ingot",
                "chromatic_iron_nugget",
                "cryonic_focus",
                "deck_socket",
                "empowered_chaotic_focus",
                "enigma_chest_scroll",
                "faceted_focus",
                "flesh_chest_scroll",
                "fundamental_focus",
                "gem_pog",
                "gilded_chest_scroll",
                "hardened_chest_scroll",
                "inscription",
                "inscription_piece",
                "jewel_pouch",
                "key_piece",
                "knowledge_star_essence",
                "living_chest_scroll",
                "magic_silk",
                "mystery_egg",
                "nullifying_focus",
                "opportunistic_focus",
                "ornate_chest_scroll",
                "pyretic_focus",
                "raw_chromatic_iron",
                "resilient_focus",
                "silver_scrap",
                "treasure_chest_scroll",
                "unique_crate_scroll",
                "vault_diamond",
                "vault_essence",
                "vault_plating",
                "waning_focus",
                "waxing_focus",
                "wild_focus",
                "wooden_chest_scroll"
        )),
        SCAVENGER("scavenger", "Scavenger", "scavenger_goblet", "Scavenger", true, null, items(
                "scavenger_cracked_pearl",
                "scavenger_cracked_script",
                "scavenger_creeper_eye",
                "scavenger_drowned_hide",
                "scavenger_earrings",
                "scavenger_empty_jar",
                "scavenger_goblet",
                "scavenger_green_bangle",
                "scavenger_mob_black",
                "scavenger_mob_green",
                "scavenger_mob_purple",
                "scavenger_old_book",
                "scavenger_pottery_shard",
                "scavenger_red_scroll",
                "scavenger_ripped_page",
                "scavenger_sack",
                "scavenger_saddle_bag",
                "scavenger_skeleton_bone_shard",
                "scavenger_skeleton_ribcage",
                "scavenger_skeleton_skull",
                "scavenger_skeleton_wishbone",
                "scavenger_spider_soul_charm",
                "scavenger_spider_webbing_spool",
                "scavenger_wizard_wand",
                "scavenger_zombie_arm",
                "scavenger_zombie_blood_vial",
                "scavenger_zombie_brain"
        )),
        /**
         * The only built-in with a name colour; the others pass null and so show item colours.
         */
        DECOR("decor", "Decor Items", "velvet", "Decor Items", true, LIGHT_GRAY, items(
                "ancient_copper_ingot",
                "gilded_ingot",
                "gilded_sconce",
                "living_rock",
                "mossy_bone",
                "ornate_chain",
                "ornate_chain_rusty",
                "overgrown_wooden_chunk",
                "rotten_meat",
                "sandy_rocks",
                "soot",
                "topaz_shard",
                "vault_moss",
                "vault_sweets",
                "velvet",
                "wooden_chunk"
        )),
        /**
         * Soul shards and currency have no old group name, so migrateOldGroups gives them
         * shownByDefault instead of the old preset's choice.
         */
        SOUL_SHARDS("soul_shards", "Soul Shards", "soul_shard", null, true, null, items("soul_shard")),
        CURRENCY("currency", "Currency", "vault_gold", null, true, null, items(
                "vault_bronze",
                "vault_silver",
                "vault_gold",
                "vault_platinum"
        ));

        private final String id;
        private final String displayName;
        private final ResourceLocation icon;
        /**
         * Matched case-insensitively against group names in the old groups file by byOldGroupName.
         */
        @Nullable
        private final String oldGroupName;
        private final boolean shownByDefault;
        @Nullable
        private final Integer nameColour;
        private final List<ResourceLocation> items;

        BuiltIn(
                String id,
                String displayName,
                String icon,
                @Nullable String oldGroupName,
                boolean shownByDefault,
                @Nullable Integer nameColour,
                List<ResourceLocation> items
        ) {
            this.id = id;
            this.displayName = displayName;
            // The icon path goes through VaultMod.id just like the item paths in items().
            this.icon = VaultMod.id(icon);
            this.oldGroupName = oldGroupName;
            this.shownByDefault = shownByDefault;
            this.nameColour = nameColour;
            this.items = items;
        }

        /**
         * Stream.toList gives an unmodifiable list; Category copies it into its own set, so
         * built-in lists are not changed by editing a category.
         */
        private static List<ResourceLocation> items(String... paths) {
            return Arrays.stream(paths).map(VaultMod::id).toList();
        }

        @Nullable
        private static BuiltIn byId(String id) {
            // A linear scan of the seven constants; null means the id is custom.
            for (BuiltIn builtIn : values()) {
                if (builtIn.id.equals(id)) {
                    return builtIn;
                }
            }

            return null;
        }

        @Nullable
        private static BuiltIn byOldGroupName(String name) {
            for (BuiltIn builtIn : values()) {
                if (builtIn.oldGroupName != null && builtIn.oldGroupName.equalsIgnoreCase(name)) {
                    return builtIn;
                }
            }

            return null;
        }
    }

    /**
     * List order is kept in saves and exports, and in reindex an earlier category wins an item
     * that several categories list.
     */
    private final List<Category> categories = new ArrayList<>();
    /**
     * Derived from categories by reindex and never saved; it must be rebuilt after any change to a
     * category's items or to the list.
     */
    private final Map<ResourceLocation, Category> categoryOfItem = new HashMap<>();
    /**
     * Only items already present as keys are counted; insertion order is kept so saves, exports
     * and stopCounting's undo keep the user's order.
     */
    private final Map<ResourceLocation, Long> counters = new LinkedHashMap<>();
    /**
     * Used by isShown and isStarred for items that categoryOfItem does not map.
     */
    private boolean everythingElseShown;
    private boolean everythingElseStarred;
    /**
     * changed marks unsaved edits and lastChangeMs holds the time of the latest one; together they
     * drive saveWhenQuiet.
     */
    private boolean changed;
    private long lastChangeMs;

    private PickupCategories() {
    }

    @Nullable
    public Category categoryOf(ResourceLocation item) {
        // Returns null for items that belong to no category.
        return this.categoryOfItem.get(item);
    }

    public boolean isShown(ItemStack stack) {
        // The stack's registry name picks the category; with none, the everything-else flag
        // decides.
        Category category = categoryOf(stack.m_41720_().getRegistryName());

        return category != null ? category.shown : this.everythingElseShown;
    }

    public boolean isStarred(ItemStack stack) {
        Category category = categoryOf(stack.m_41720_().getRegistryName());

        return category != null ? category.starred : this.everythingElseStarred;
    }

    public boolean isCounted(ResourceLocation item) {
        return this.counters.containsKey(item);
    }

    public void count(ResourceLocation item, int amount) {
        // computeIfPresent leaves items that are not counted untouched; a count of 5 plus an
        // amount of 3 becomes 8.
        this.counters.computeIfPresent(item, (loc, count) -> count + amount);
        markChanged();
    }

    public List<Category> categories() {
        return List.copyOf(this.categories);
    }

    public boolean isEverythingElseShown() {
        return this.everythingElseShown;
    }

    public void setEverythingElseShown(boolean shown) {
        this.everythingElseShown = shown;
        markChanged();
    }

    public boolean isEverythingElseStarred() {
        return this.everythingElseStarred;
    }

    public void setEverythingElseStarred(boolean starred) {
        this.everythingElseStarred = starred;
        markChanged();
    }

    /**
     * The id is "custom_" followed by the first 8 characters of a random UUID, for example
     * "custom_3f2a9c1b". The new category is shown, unstarred, has no colour and no items, so no
     * reindex is needed; setItems later replaces the mystery_egg icon.
     */
    public Category addCategory(String name) {
        Category category = new Category(
                "custom_" + UUID.randomUUID().toString().substring(0, 8),
                name,
                VaultMod.id("mystery_egg"),
                true,
                false,
                null,
                List.of()
        );
        this.categories.add(category);
        markChanged();

        return category;
    }

    /**
     * Removes the category and returns a runnable that puts it back where it was.
     */
    public Runnable removeCategory(Category category) {
        // indexOf compares with equals, which Category does not override, so only this very object
        // is found; an unknown category gets a no-op undo.
        int index = this.categories.indexOf(category);
        if (index < 0) {
            return () -> {
            };
        }

        this.categories.remove(index);
        // Items of the removed category stop mapping to it and may fall to a later category that
        // also lists them, or to everything else.
        reindex();
        markChanged();

        return () -> {
            // Math.min clamps the old index if the list shrank meanwhile: removed at index 5 from
            // a list now 3 long, it is appended at index 3.
            this.categories.add(Math.min(index, this.categories.size()), category);
            // Earlier categories keep any item they also list, because reindex lets the first
            // category win.
            reindex();
            markChanged();
        };
    }

    public void setItems(Category category, Collection<ResourceLocation> items) {
        // Keeps items exclusive: every given item is first taken out of all other categories, so
        // moving an item here takes it from its old owner.
        for (Category other : this.categories) {
            if (other != category) {
                other.items.removeAll(items);
            }
        }

        category.items.clear();
        category.items.addAll(items);
        // Custom categories whose icon is not among the new items take the first item as icon:
        // with items [b, c] and icon a, the icon becomes b. Built-ins keep their icon, and an
        // empty item list leaves any icon alone.
        if (!category.items.isEmpty() && (category.icon == null || !category.items.contains(category.icon))
                && !category.isBuiltIn()) {
            category.icon = category.items.iterator().next();
        }
        reindex();
        markChanged();
    }

    /**
     * Removes the item from the category and returns a runnable that puts it back.
     */
    public Runnable removeItem(Category category, ResourceLocation item) {
        // Set.remove returns false when the item was not in the category, and the returned undo
        // then does nothing.
        if (!category.items.remove(item)) {
            return () -> {
            };
        }

        reindex();
        markChanged();

        return () -> {
            // Only put it back if no other category has taken the item meanwhile.
            Category owner = categoryOf(item);
            // categoryOf is non-null when setItems or another category now holds the item, and the
            // undo then leaves it there.
            if (owner == null) {
                category.items.add(item);
                reindex();
                markChanged();
            }
        };
    }

    public Map<ResourceLocation, Long> counters() {
        return Collections.unmodifiableMap(this.counters);
    }

    /**
     * Counters {a=4, b=2} with items [b, c] become {b=2, c=0}, in the order of the given items.
     */
    public void setCountedItems(Collection<ResourceLocation> items) {
        // Counts of items that stay count, including totals from earlier runs.
        Map<ResourceLocation, Long> kept = new LinkedHashMap<>();
        for (ResourceLocation item : items) {
            kept.put(item, this.counters.getOrDefault(item, 0L));
        }
        this.counters.clear();
        this.counters.putAll(kept);
        markChanged();
    }

    public void resetCount(ResourceLocation item) {
        // Sets the total to 0 but keeps the item counted; items that are not counted are left out.
        this.counters.computeIfPresent(item, (loc, count) -> 0L);
        markChanged();
    }

    /**
     * Stops counting the item and returns a runnable that puts it back with its
     * count and at its place.
     */
    public Runnable stopCounting(ResourceLocation item) {
        // Snapshot, not just the value: counters is an insertion-ordered map and
        // putting the entry back at the end would change the order.
        List<Map.Entry<ResourceLocation, Long>> before = new ArrayList<>(this.counters.entrySet());
        // remove returns null when the item was not counted, which gives a no-op undo.
        if (this.counters.remove(item) == null) {
            return () -> {
            };
        }

        markChanged();

        return () -> {
            this.counters.clear();
            // Every entry goes back with the value it had when the item was removed, in its old
            // order.
            before.forEach(entry -> this.counters.put(entry.getKey(), entry.getValue()));

            markChanged();
        };
    }

    /** The categories setup as Base64 of gzipped JSON, ready for the clipboard.
     *  The counted items ride along as item ids, without their counts. */
    public String exportSetup() {
        // The packed JSON is {"type", "version", "data"}, where data is toJson's layout plus
        // "counters" as an array of item ids.
        JsonObject root = new JsonObject();
        root.addProperty("type", SHARE_TYPE);
        root.addProperty("version", FILE_VERSION);

        JsonObject data = toJson();
        JsonArray counted = new JsonArray();
        this.counters.keySet().forEach(item -> counted.add(item.toString()));
        data.add("counters", counted);
        root.add("data", data);

        var buffer = new ByteArrayOutputStream();
        try (var out = new GZIPOutputStream(buffer)) {
            out.write(Config.GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // IOException is checked, so it is rethrown unchecked to keep exportSetup's signature
            // free of it.
            throw new IllegalStateException("Could not pack the pickup setup", e);
        }

        return Base64.getEncoder().encodeToString(buffer.toByteArray());
    }

    /** The inverse of {@link #exportSetup()}: returns a runnable that restores the
     *  previous categories, or null when the text is not an exported setup. */
    @Nullable
    public Runnable importSetup(String text) {
        final JsonObject data;
        // trim drops whitespace copied around the text; the Base64 decoder throws
        // IllegalArgumentException on bad characters and GZIPInputStream throws IOException for
        // data that is not gzip, and both end in the null result below.
        try (var in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text.trim())))) {
            JsonObject root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // A JSON object without the right type stamp or without data is not a setup, so
            // nothing is changed.
            if (!root.has("type") || !SHARE_TYPE.equals(root.get("type").getAsString()) || !root.has("data")) {
                return null;
            }

            data = root.getAsJsonObject("data");
        } catch (IOException | IllegalArgumentException | IllegalStateException | JsonParseException e) {
            return null;
        }

        // The snapshot is taken before readJson clears the list; undo reads it back with exact
        // set, so built-ins are not appended a second time.
        JsonObject before = toJson();
        Map<ResourceLocation, Long> counted = new LinkedHashMap<>(this.counters);
        // With exact false, built-ins missing from the imported setup are added with their
        // defaults.
        readJson(data, false);
        // Keep the imported set, but preserve progress that already existed.
        if (data.has("counters")) {
            Map<ResourceLocation, Long> next = new LinkedHashMap<>();
            for (JsonElement entry : data.getAsJsonArray("counters")) {
                // Ids for which m_135820_ yields null are skipped; items new to the set start at
                // 0, existing ones keep their totals.
                ResourceLocation item = ResourceLocation.m_135820_(entry.getAsString());
                if (item != null) {
                    next.put(item, counted.getOrDefault(item, 0L));
                }
            }
            this.counters.clear();
            this.counters.putAll(next);
        }
        markChanged();

        return () -> {
            // Reading the snapshot rebuilds categories, everything-else flags and the index as
            // they were before the import.
            readJson(before, true);
            if (data.has("counters")) {
                // The counted items from before the import come back, keeping any newer counts.
                Map<ResourceLocation, Long> restored = new LinkedHashMap<>();
                // getOrDefault prefers the current total: counters {a=5, b=1} before an import
                // that counts only a, with a grown to 7 after it, come back as {a=7, b=1}. Without
                // "counters" in the import, the counters were not touched and are left as they
                // are.
                counted.forEach((item, count) -> restored.put(item, this.counters.getOrDefault(item, count)));
                this.counters.clear();
                this.counters.putAll(restored);
            }
            markChanged();
        };
    }

    private void markChanged() {
        this.changed = true;
        // The time from Util.m_137550_ is what saveWhenQuiet measures the quiet gap against.
        this.lastChangeMs = Util.m_137550_();
    }

    // Writes only when something changed and no change happened for the quiet time.
    public static void saveWhenQuiet() {
        // A change at time t is written by the first call made at t + 2000 or later; a further
        // change at t + 1500 moves that to t + 3500. Nothing is written unless this is called.
        if (instance != null
                && instance.changed
                && Util.m_137550_() - instance.lastChangeMs >= SAVE_AFTER_QUIET_MS) {
            instance.save();
        }
    }

    // Writes any pending change right away.
    public static void saveIfChanged() {
        // Ignores the quiet time, writing any pending change at once.
        if (instance != null && instance.changed) {
            instance.save();
        }
    }

    private static Path settingsFile(String name) {
        // The vault-settings folder sits under the path given by f_91069_; migration reads the old
        // files from the same folder.
        return Minecraft.m_91087_().f_91069_.toPath().resolve("vault-settings").resolve(name);
    }

    private void save() {
        // Counters are saved as an object of id to total, unlike exportSetup, which writes only
        // the ids as an array.
        JsonObject root = toJson();
        root.addProperty("version", FILE_VERSION);
        JsonObject counts = new JsonObject();
        this.counters.forEach((item, count) -> counts.addProperty(item.toString(), count));
        root.add("counters", counts);

        Path file = settingsFile(FILE_NAME);

        try {
            // Creates the vault-settings folder on the first save.
            Files.createDirectories(file.getParent());

            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                Config.GSON.toJson(root, writer);
            }

            // changed is cleared only after a successful write; after an IOException it stays set,
            // so later save calls try again.
            this.changed = false;
        } catch (IOException e) {
            VaultMod.LOGGER.error("Could not save the pickup notifier categories to {}", file, e);
        }
    }

    /**
     * The current file wins when it can be read; otherwise the old files are migrated, or the
     * defaults are used, and the result is written at once.
     */
    private void load() {
        Path file = settingsFile(FILE_NAME);
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                readJson(root, false);
                // Files without "version" read as 0 and so below 2, which triggers the migration.
                boolean migrateToRespectRarity = readFileVersion(root) < RESPECT_RARITY_FILE_VERSION;

                if (root.has("counters") && root.get("counters").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("counters").entrySet()) {
                        ResourceLocation item = ResourceLocation.m_135820_(entry.getKey());
                        if (item != null) {
                            // Totals from the file are put in file order, which sets the counters'
                            // insertion order.
                            this.counters.put(item, entry.getValue().getAsLong());
                        }
                    }
                }

                if (migrateToRespectRarity) {
                    // Older files get the new defaults and are rewritten at once.
                    showLootAndEverythingElseUnstarGear();
                    save();
                }

                // Returning here skips the old-file migration and the save below.
                return;
            } catch (IOException | IllegalStateException | JsonParseException e) {
                // After a read failure the code below rebuilds categories from the old files or
                // the defaults, since both paths clear the list first.
                VaultMod.LOGGER.error(
                        "Could not read the pickup notifier categories from {}, starting from the defaults",
                        file,
                        e
                );
            }
        }

        // migrateOldGroups returns false without an old groups file.
        if (!migrateOldGroups()) {
            useDefaults();
        }

        // Pinned items from the old setup become counted items with their totals, after either
        // path.
        migrateOldPinnedItems();
        // Writing at once means the next load finds the current file and takes the first branch.
        save();
    }

    private void useDefaults() {
        this.categories.clear();

        for (BuiltIn builtIn : BuiltIn.values()) {
            this.categories.add(builtInCategory(builtIn, builtIn.shownByDefault));
        }

        // Fresh defaults show every item outside the categories and star none.
        this.everythingElseShown = true;
        this.everythingElseStarred = false;
        reindex();
    }

    private void showLootAndEverythingElseUnstarGear() {
        for (Category category : this.categories) {
            // Only the loot shown flag, the gear starred flag and the everything-else shown flag
            // are changed; every other setting in the file is kept.
            if (category.id.equals(BuiltIn.LOOT.id)) {
                category.shown = true;
            }
            if (category.id.equals(BuiltIn.GEAR.id)) {
                category.starred = false;
            }
        }
        this.everythingElseShown = true;
    }

    private static int readFileVersion(JsonObject root) {
        // A missing or non-primitive "version" counts as 0.
        return root.has("version") && root.get("version").isJsonPrimitive()
                ? root.get("version").getAsInt()
                : 0;
    }

    private Category builtInCategory(BuiltIn builtIn, boolean shown) {
        // Built-in categories are created unstarred, with the enum's name, icon, colour and items.
        return new Category(builtIn.id, builtIn.displayName, builtIn.icon, shown, false, builtIn.nameColour, builtIn.items);
    }

    /**
     * Builds categories from the old groups file, with the shown flags taken from the active
     * preset in the presets file.
     */
    private boolean migrateOldGroups() {
        JsonObject groupsFile = readOldFile(OLD_GROUPS_FILE);
        if (groupsFile == null || !groupsFile.has("groups")) {
            return false;
        }

        Set<String> activeGroupIds = new LinkedHashSet<>();
        boolean showsEverything = true;

        JsonObject presetsFile = readOldFile(OLD_PRESETS_FILE);
        // Without an active preset, showsEverything stays true and every migrated group is shown.
        if (presetsFile != null && presetsFile.has("activePresetId") && !presetsFile.get("activePresetId").isJsonNull()) {
            String activeId = presetsFile.get("activePresetId").getAsString();
            for (JsonElement presetElement : presetsFile.getAsJsonArray("presets")) {
                JsonObject preset = presetElement.getAsJsonObject();
                if (activeId.equals(preset.get("id").getAsString())) {
                    preset.getAsJsonArray("groupIds").forEach(groupId -> activeGroupIds.add(groupId.getAsString()));
                    // An active preset with an empty group list also means show everything.
                    showsEverything = activeGroupIds.isEmpty();
                }
            }
        }

        this.categories.clear();
        Set<BuiltIn> migratedBuiltIns = new LinkedHashSet<>();

        for (JsonElement groupElement : groupsFile.getAsJsonArray("groups")) {
            JsonObject group = groupElement.getAsJsonObject();
            String groupId = group.get("id").getAsString();
            String name = group.get("name").getAsString();
            List<ResourceLocation> items = new ArrayList<>();

            group.getAsJsonArray("items").forEach(item -> {
                ResourceLocation id = ResourceLocation.m_135820_(item.getAsString());
                if (id != null) {
                    items.add(id);
                }
            });

            // With a preset that lists groups, only those groups are shown.
            boolean shown = showsEverything || activeGroupIds.contains(groupId);
            BuiltIn builtIn = BuiltIn.byOldGroupName(name);
            // add returns false when a group of the same built-in name was already migrated, so a
            // second such group becomes a custom category and each built-in id appears once.
            if (builtIn != null && migratedBuiltIns.add(builtIn)) {
                this.categories.add(new Category(builtIn.id, builtIn.displayName, builtIn.icon, shown, false, builtIn.nameColour, items));
            } else {
                // Group id "1234abcd-ef" gives "custom_1234abcd"; ids shorter than 8 characters
                // are used whole. An empty group gets the mystery_egg icon.
                ResourceLocation icon = items.isEmpty() ? VaultMod.id("mystery_egg") : items.get(0);
                this.categories.add(new Category(
                        "custom_" + groupId.substring(0, Math.min(8, groupId.length())),
                        name,
                        icon,
                        shown,
                        false,
                        null,
                        items
                ));
            }
        }

        for (BuiltIn builtIn : BuiltIn.values()) {
            if (!migratedBuiltIns.contains(builtIn)) {
                // Built-ins with no old group follow their default; built-ins whose old group was
                // missing follow showsEverything.
                boolean shown = builtIn.oldGroupName == null ? builtIn.shownByDefault : showsEverything;
                this.categories.add(builtInCategory(builtIn, shown));
            }
        }

        // Everything outside the categories is shown only when the old setup showed everything.
        this.everythingElseShown = showsEverything;
        this.everythingElseStarred = false;
        reindex();

        return true;
    }

    private void migrateOldPinnedItems() {
        JsonObject pinnedFile = readOldFile(OLD_PINNED_FILE);
        if (pinnedFile == null || !pinnedFile.has("pinnedItems")) {
            return;
        }

        // The pinned totals are put into counters, replacing any total already there for the same
        // item.
        for (Map.Entry<String, JsonElement> entry : pinnedFile.getAsJsonObject("pinnedItems").entrySet()) {
            ResourceLocation item = ResourceLocation.m_135820_(entry.getKey());
            if (item != null) {
                this.counters.put(item, entry.getValue().getAsLong());
            }
        }
    }

    @Nullable
    private static JsonObject readOldFile(String name) {
        // Returns null both for a missing file and for one that cannot be read or is not a JSON
        // object, which is logged.
        Path file = settingsFile(name);
        if (!Files.exists(file)) {
            return null;
        }

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | IllegalStateException | JsonParseException e) {
            VaultMod.LOGGER.error("Could not read the old pickup notifier file {}", file, e);
        }

        return null;
    }

    /**
     * Builds the categories array and the everythingElse object shared by save and exportSetup;
     * version and counters are added by the callers.
     */
    private JsonObject toJson() {
        JsonObject root = new JsonObject();
        JsonArray categories = new JsonArray();

        for (Category category : this.categories) {
            JsonObject json = new JsonObject();
            json.addProperty("id", category.id);
            json.addProperty("name", category.name);
            json.addProperty("icon", category.icon.toString());
            json.addProperty("show", category.shown);
            json.addProperty("star", category.starred);
            // %06X pads to six upper-case hex digits: a colour of 0x00FF00 is stored as "#00FF00",
            // and no colour as "item".
            json.addProperty(
                    "colour",
                    category.nameColour == null
                            ? ITEM_COLOUR
                            : String.format(java.util.Locale.ROOT, "#%06X", category.nameColour)
            );

            JsonArray items = new JsonArray();
            category.items.forEach(item -> items.add(item.toString()));
            json.add("items", items);
            categories.add(json);
        }

        root.add("categories", categories);

        JsonObject everythingElse = new JsonObject();
        everythingElse.addProperty("show", this.everythingElseShown);
        everythingElse.addProperty("star", this.everythingElseStarred);
        root.add("everythingElse", everythingElse);

        return root;
    }

    /** With {@code exact}, the categories are taken exactly as stored; otherwise
     *  built-ins missing from the JSON are added with their defaults. */
    private void readJson(JsonObject root, boolean exact) {
        // Clears the list first, so the JSON replaces the whole current setup.
        this.categories.clear();
        Set<String> ids = new LinkedHashSet<>();

        if (root.has("categories")) {
            for (JsonElement element : root.getAsJsonArray("categories")) {
                JsonObject json = element.getAsJsonObject();
                // Ids are lower-cased; a repeat after lower-casing, such as "Gems" after "gems",
                // is skipped and the first one is kept.
                String id = json.get("id").getAsString().toLowerCase(java.util.Locale.ROOT);
                if (!ids.add(id)) {
                    continue;
                }

                List<ResourceLocation> items = new ArrayList<>();
                json.getAsJsonArray("items").forEach(item -> {
                    ResourceLocation itemId = ResourceLocation.m_135820_(item.getAsString());
                    if (itemId != null) {
                        items.add(itemId);
                    }
                });

                // An icon for which m_135820_ yields null falls back to mystery_egg.
                ResourceLocation icon = ResourceLocation.m_135820_(json.get("icon").getAsString());
                this.categories.add(new Category(
                        id,
                        json.get("name").getAsString(),
                        icon == null ? VaultMod.id("mystery_egg") : icon,
                        json.get("show").getAsBoolean(),
                        json.has("star") && json.get("star").getAsBoolean(),
                        readNameColour(json, id),
                        items
                ));
            }
        }

        if (!exact) {
            for (BuiltIn builtIn : BuiltIn.values()) {
                if (!ids.contains(builtIn.id)) {
                    this.categories.add(builtInCategory(builtIn, builtIn.shownByDefault));
                }
            }
        }

        JsonObject everythingElse = root.has("everythingElse") ? root.getAsJsonObject("everythingElse") : new JsonObject();
        // Without everythingElse or its keys, both flags read as false.
        this.everythingElseShown = everythingElse.has("show") && everythingElse.get("show").getAsBoolean();
        this.everythingElseStarred = everythingElse.has("star") && everythingElse.get("star").getAsBoolean();
        reindex();
    }

    /** Reads a category's name colour; without the key a built-in's default is
     *  used, and null means the item colours. */
    @Nullable
    private static Integer readNameColour(JsonObject json, String categoryId) {
        // Missing key: a built-in gets its default colour and a custom category null. "item" or
        // text without "#" gives null, meaning item colours.
        if (!json.has("colour")) {
            BuiltIn builtIn = BuiltIn.byId(categoryId);
            return builtIn == null ? null : builtIn.nameColour;
        }

        String value = json.get("colour").getAsString();
        if (ITEM_COLOUR.equals(value) || !value.startsWith("#")) {
            return null;
        }

        try {
            // "#aaaaaa" gives 0xAAAAAA and "#12AAAAAA" is masked to 0xAAAAAA; "#FFAAAAAA" is too
            // large for parseInt and lands in the catch.
            return Integer.parseInt(value.substring(1), 16) & RGB;
        } catch (NumberFormatException e) {
            VaultMod.LOGGER.warn(
                    "Pickup category {} has an unreadable colour '{}', using the item colours",
                    categoryId,
                    value
            );

            return null;
        }
    }

    /** The name colour of the stack's category, or {@code null} for the item colours. */
    @Nullable
    public Integer nameColourOf(ItemStack stack) {
        // Items in no category give null, so they show item colours.
        Category category = categoryOf(stack.m_41720_().getRegistryName());
        return category == null ? null : category.nameColour;
    }

    private void reindex() {
        // putIfAbsent lets the earliest category in the list keep an item that several categories
        // list, as JSON reading or migration can produce.
        this.categoryOfItem.clear();

        for (Category category : this.categories) {
            for (ResourceLocation item : category.items) {
                this.categoryOfItem.putIfAbsent(item, category);
            }
        }
    }

}
