/*
 * Keeps unique gear definitions by id and weighted pools of those ids. reset builds two hand-made
 * uniques plus thirteen more from a table of id, name, item and implicit modifier, then puts every
 * registered id at weight 1.0 into the default pool and sets a second "collection" pool from a
 * copy of it. Because an entry's id is not exposed, onLoad sets each id from its map key after
 * loading. The query methods walk these maps: model ids are unioned across entries, jewel colour
 * strings are parsed to RGB with unparsable ones dropped, and fixed modifiers are gathered only
 * from uniques that some pool lists and the registry holds.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Unique gear: every unique by id (its item, name, lore, models, jewel colours and the modifiers
 * it always or optionally rolls), and weighted pools of unique ids that drops and rewards roll
 * from. A unique counts as live while some pool can roll it.
 */
public class UniqueGearConfig extends Config {

    /**
     * Id of the pool that reset fills with every registered unique.
     */
    public static final ResourceLocation DEFAULT_POOL = VaultMod.id("default");

    /**
     * Insertion-ordered, so reset's order is kept in the written file; ids inside entries are set
     * from these keys on load.
     */
    @Expose
    private LinkedHashMap<ResourceLocation, Entry> registry;
    /**
     * Pool id to weighted unique ids; the same unique may sit in several pools, and a pool may
     * name an id the registry lacks.
     */
    @Expose
    private LinkedHashMap<ResourceLocation, WeightedList<ResourceLocation>> pools;

    @Override
    public String getName() {
        return "unique_gear";
    }

    @Override
    protected void reset() {
        this.registry = new LinkedHashMap<>();
        Entry jester = new Entry(VaultMod.id("jester"), "Jester Hat", ModItems.HELMET,
            "A hat for those who laugh at danger.");
        // Wrapped in ArrayList because List.of gives an immutable list, and these lists stay
        // editable after reset.
        jester.modifierIdentifiers.put(AffixTarget.PREFIX, new ArrayList<>(List.of(VaultMod.id("helmet_damage"))));
        jester.modifierIdentifiers.put(AffixTarget.IMPLICIT, new ArrayList<>(List.of(VaultMod.id("u_jesters_coin"), VaultMod.id("u_fatal_strike_chance"))));
        jester.jewelColors.add("#E0457B");
        this.registry.put(jester.getId(), jester);
        Entry castle = new Entry(VaultMod.id("castle"), "The Castle", ModItems.SHIELD,
            "Walls that walk with you.");
        castle.modifierIdentifiers.put(AffixTarget.PREFIX, new ArrayList<>(List.of(VaultMod.id("shield_health"))));
        castle.jewelColors.add("#8A8A8A");
        this.registry.put(castle.getId(), castle);
        // One unique per unique effect, rolling that effect (the unique tier config's group of that id).
        Object[][] effects = {
            {"beckon", "Beckon", ModItems.HELMET, "u_beckon"}, {"blindside", "Blindside", ModItems.SWORD, "u_blindside"},
            {"bone_storm", "Bone Storm", ModItems.SHIELD, "u_bone_storm"}, {"bully", "Bully", ModItems.AXE, "u_bully"},
            {"stormcrown", "Stormcrown", ModItems.HELMET, "u_crown_of_the_storm"}, {"firebrand", "Firebrand", ModItems.SWORD, "u_firebrand"},
            {"crystalplate", "Crystal Plate", ModItems.CHESTPLATE, "u_glass_cannon"}, {"inferno_reach", "Inferno Reach", ModItems.WAND, "u_inferno"},
            {"iskallium", "Iskallium", ModItems.SWORD, "u_iskallium"}, {"plague_bearer", "Plague Bearer", ModItems.SHIELD, "u_plague_bearer"},
            {"skydive", "Skydive", ModItems.CHESTPLATE, "u_skydive"}, {"spearhead", "Spearhead", ModItems.FOCUS, "u_spearhead"},
            {"well_fed", "Well Fed", ModItems.LEGGINGS, "u_well_fed"}};
        // Each row is id path, name, item and implicit modifier id, in that order; the casts below
        // depend on that column order.
        for (Object[] effect : effects) {
            // Table uniques get no lore, so getLore returns null for them.
            Entry unique = new Entry(VaultMod.id((String) effect[0]), (String) effect[1], (Item) effect[2], null);
            unique.modifierIdentifiers.put(AffixTarget.IMPLICIT, new ArrayList<>(List.of(VaultMod.id((String) effect[3]))));
            this.registry.put(unique.getId(), unique);
        }

        this.pools = new LinkedHashMap<>();
        WeightedList<ResourceLocation> all = new WeightedList<>();
        // Runs after every registry put, so every unique built above is in the pool, each at
        // weight 1.0 and so equally likely.
        this.registry.keySet().forEach(id -> all.add(id, 1.0));
        this.pools.put(DEFAULT_POOL, all);
        // Set from all.copy(), so it starts out with the default pool's ids and weights.
        this.pools.put(VaultMod.id("collection"), all.copy());
    }

    @Override
    protected boolean isValid() {
        return this.registry != null && this.pools != null;
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        // The base load step runs before ids are set from keys below.
        super.onLoad(oldConfigInstance);
        // An entry's id is its key, whatever the file says inside it.
        this.registry.forEach((id, entry) -> entry.id = id);
    }

    public Map<ResourceLocation, Entry> getRegistry() {
        return this.registry;
    }

    public Optional<Entry> getEntry(ResourceLocation id) {
        // An unknown id gives an empty Optional rather than null.
        return Optional.ofNullable(this.registry.get(id));
    }

    public Map<ResourceLocation, WeightedList<ResourceLocation>> getPools() {
        return this.pools;
    }

    /** Every model some unique can show. */
    public Set<ResourceLocation> getAllModels() {
        // A set, so a model shown by several uniques appears once, in first-seen order.
        Set<ResourceLocation> models = new LinkedHashSet<>();
        for (Entry entry : this.registry.values()) {
            // Models may be null for an entry loaded from a file that omits them; reset's entries
            // always have a list from the constructor.
            if (entry.getModels() != null) {
                models.addAll(entry.getModels().keySet());
            }
        }
        return models;
    }

    /** The configured jewel colours of a unique as RGB; empty when it has none. */
    public List<Integer> getJewelColorsRgb(ResourceLocation uniqueId) {
        Entry entry = this.registry.get(uniqueId);
        List<Integer> colors = new ArrayList<>();
        // An unknown id or a null colour list yields an empty list, never null.
        if (entry != null && entry.jewelColors != null) {
            for (String color : entry.jewelColors) {
                // A hex string such as "#E0457B" parses to 0xE0457B, which is 14697851; a string
                // that fails to parse gives null and is skipped.
                TextColor parsed = TextColor.m_131268_(color);
                if (parsed != null) {
                    colors.add(parsed.m_131265_());
                }
            }
        }
        return colors;
    }

    /** The fixed modifier identifiers of every unique some pool can still roll. */
    public Set<ResourceLocation> getModifierIdentifiersOnLiveUniques() {
        Set<ResourceLocation> live = new LinkedHashSet<>();
        for (WeightedList<ResourceLocation> pool : this.pools.values()) {
            // A unique listed by two pools adds its modifiers once, since the result is a set.
            for (ResourceLocation id : pool.keySet()) {
                Entry entry = this.registry.get(id);
                // Pool ids with no registry entry are skipped instead of failing.
                if (entry != null) {
                    // Only the fixed identifiers are gathered; modifier choices and tags are left
                    // out.
                    entry.getModifierIdentifiers().values().forEach(live::addAll);
                }
            }
        }
        return live;
    }

    /** Where a unique's modifier lands on the gear. */
    public enum AffixTarget {
        /**
         * Each constant maps to the gear affix type of the same name, returned by affixType.
         */
        IMPLICIT(VaultGearModifier.AffixType.IMPLICIT),
        PREFIX(VaultGearModifier.AffixType.PREFIX),
        SUFFIX(VaultGearModifier.AffixType.SUFFIX);

        private final VaultGearModifier.AffixType affixType;

        AffixTarget(VaultGearModifier.AffixType affixType) {
            this.affixType = affixType;
        }

        public VaultGearModifier.AffixType affixType() {
            return this.affixType;
        }
    }

    /**
     * One unique's definition; all fields but the id are read from the config file.
     */
    public static class Entry {
        /**
         * Not exposed, so Gson leaves it unset on load until onLoad copies in the map key.
         */
        private ResourceLocation id;
        @Expose
        private String name;
        /**
         * Held as a registry id and turned into an Item only when getItem is called.
         */
        @Expose
        private ResourceLocation item;
        @Expose
        @Nullable
        private String lore;
        @Expose
        @Nullable
        private WeightedList<ResourceLocation> models;
        @Expose
        private List<String> jewelColors = new ArrayList<>();
        /** Modifiers the unique always rolls, by where they land. */
        @Expose
        private Map<AffixTarget, List<ResourceLocation>> modifierIdentifiers = new LinkedHashMap<>();
        /** Slots of which the unique rolls one of the listed modifiers each, by where they land. */
        @Expose
        private Map<AffixTarget, List<List<ResourceLocation>>> modifierChoices = new LinkedHashMap<>();
        /** Modifier tags whose groups the unique also rolls from. */
        @Expose
        private List<String> modifierTags = new ArrayList<>();

        public Entry(ResourceLocation id, String name, Item item, @Nullable String lore) {
            this.id = id;
            this.name = name;
            this.item = item.getRegistryName();
            this.lore = lore;
            // Every constructed entry starts with an empty model list, so only loaded entries can
            // have null models.
            this.models = new WeightedList<>();
        }

        public ResourceLocation getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        /** The gear item, or air when the id names none. */
        public Item getItem() {
            // A null id is checked first so the registry lookup never gets null; an id with no
            // item falls back to air.
            Item found = this.item == null ? null : ForgeRegistries.ITEMS.getValue(this.item);
            return found != null ? found : net.minecraft.world.item.Items.f_41852_;
        }

        @Nullable
        public String getLore() {
            return this.lore;
        }

        @Nullable
        public WeightedList<ResourceLocation> getModels() {
            return this.models;
        }

        public Map<AffixTarget, List<ResourceLocation>> getModifierIdentifiers() {
            // A file that omits the field gives an empty immutable map, so callers read it safely
            // but cannot add through it.
            return this.modifierIdentifiers == null ? Map.of() : this.modifierIdentifiers;
        }

        public Map<AffixTarget, List<List<ResourceLocation>>> getModifierChoices() {
            return this.modifierChoices == null ? Map.of() : this.modifierChoices;
        }

        public List<String> getModifierTags() {
            return this.modifierTags == null ? List.of() : this.modifierTags;
        }
    }
}
