/*
 * Builds and caches an index of every place loot can come from: blocks placed by room palettes,
 * completion crates, champion and bounty crates, bounty-board material crates, greed crates and
 * chests, and any sources that registered providers add. Each Source maps a scale, either vault
 * level or crate tier, to the loot tables that apply from that point upward. The Index
 * cross-references sources by id, table contents by table id, and sources by item. Every public
 * query goes through index(), which builds the index lazily after invalidate() or
 * registerProvider() has cleared it, and falls back to an empty index if the build throws.
 */
package selnenor.vault.core.world.loot;

import selnenor.vault.VaultMod;
import selnenor.vault.block.CardboardBoxBlock;
import selnenor.vault.block.TreasureContainerBlock;
import selnenor.vault.block.TreasurePedestalBlock;
import selnenor.vault.block.VaultBarrelBlock;
import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.config.LegacyLootTablesConfig;
import selnenor.vault.config.greed.GreedBoxConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.data.key.PaletteKey;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.core.world.loot.generator.TieredLootTableGenerator;
import selnenor.vault.core.world.processor.tile.BernoulliWeightedTileProcessor;
import selnenor.vault.core.world.processor.tile.LeveledTileProcessor;
import selnenor.vault.core.world.processor.tile.ReferenceTileProcessor;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.processor.tile.VaultLootTileProcessor;
import selnenor.vault.core.world.processor.tile.WeightedTileProcessor;
import selnenor.vault.core.world.template.data.DirectTemplateEntry;
import selnenor.vault.core.world.template.data.IndirectTemplateEntry;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.skill.ability.effect.spi.HunterAbility;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class LootSources {

    /**
     * Resolved once, and used for every registry and loot table lookup in the class, so all
     * sources read the same version.
     */
    private static final Version VERSION = Version.latest();
    /**
     * A palette whose id path starts with this prefix counts as generic, which gives it priority
     * when several palettes map the same block.
     */
    private static final String GENERIC_PALETTE_FOLDER = "generic/";
    /**
     * Indexed by bounty crate tier: tiers 0 and 1 get no suffix and tier 3 gets " III". Tiers
     * outside 0..5 get their number instead, so tier 7 becomes " 7".
     */
    private static final String[] TIER_NUMERALS = { "", "", " II", " III", " IV", " V" };
    /**
     * addGreedSources probes greed tiers 1 through this value and skips every tier without a crate
     * table.
     */
    private static final int HIGHEST_GREED_CRATE_TIER = 100;

    /**
     * Completion crate types that never become sources, even when the level configs reference
     * them.
     */
    private static final Set<VaultCrateBlock.Type> HIDDEN_CRATE_TYPES = Set.of(
        VaultCrateBlock.Type.PARADOX,
        VaultCrateBlock.Type.ROYALE
    );

    /** Contributes extra sources to the index. */
    @FunctionalInterface
    public interface Provider {
        /**
         * Runs during every build, after the built-in sources have been added, and appends to the
         * same list. An id that clashes with any other source makes the build throw, which leaves
         * the index empty.
         */
        void addSources(List<Source> sources);
    }

    /**
     * Decides which expectation call expectationOf makes and whether the player's item quantity
     * and rarity take part. Placed blocks get theirs from rollsOf, and every other built-in source
     * uses PLAIN.
     */
    public enum Rolls {
        VAULT_CHEST,
        VAULT_CHEST_WITHOUT_PLAYER,
        CARDBOARD_BOX,
        PLAIN
    }

    /**
     * VAULT_LEVEL is used by every level-configured source; only the two greed sources use
     * CRATE_TIER.
     */
    public enum Scale {
        VAULT_LEVEL,
        CRATE_TIER,
        NONE
    }

    /**
     * Placed blocks get their group from groupOf; each other built-in source has a fixed group.
     */
    public enum Group {
        CHESTS,
        COMPLETION_CRATES,
        DUNGEONS,
        TREASURE_ROOMS,
        OTHER,
        REWARDS,
        GREED
    }

    public enum Reach {
        /** In the tables the source rolls at the asked scale */
        HERE,
        /** In the tables at a higher scale */
        LATER,
        /** In the tables at a lower scale */
        EARLIER,
        /** In no tier of the source's tables */
        NOWHERE
    }

    /**
     * Where, and how far off, an item could be rolled by a source.
     *
     * @param reach HERE when the source rolls it at the asked scale, LATER at a higher scale, EARLIER at a lower one
     * @param bound the asked scale for HERE, the first later start for LATER, the last scale of the earlier range
     *              for EARLIER, 0 for NOWHERE
     */
    public record Availability(Reach reach, int bound) {}

    /**
     * One place loot can come from.
     *
     * @param id a namespaced id, unique across all sources
     * @param rolls how the loot table turns into items per open
     * @param scale the axis [tablesFrom] lives on
     * @param tablesFrom loot tables by the scale axis, each value holds from its key up to the next key
     * @param hunterTarget the hunter ability they can locate with, or null if not hunter targetable
     */
    public record Source(ResourceLocation id, Component name, ItemStack icon, Group group, Rolls rolls, Scale scale,
                         NavigableMap<Integer, List<LootTableKey>> tablesFrom, @Nullable HunterAbility.Target hunterTarget) {

        /** The loot tables rolled at this scale (empty = nothing rolls here) */
        public List<LootTableKey> tablesAt(int scale) {
            // floorEntry takes the greatest start at or below scale. With starts {0, 20, 50}, a
            // scale of 35 returns the tables listed at 20. A scale below the lowest start has no
            // floor entry and returns an empty list.
            var entry = this.tablesFrom.floorEntry(scale);
            return entry == null ? List.of() : entry.getValue();
        }

        /**
         * Matches expectationOf, which passes itemQuantity through only for these two kinds of
         * rolls.
         */
        public boolean usesPlayerItemQuantity() {
            return this.rolls == Rolls.VAULT_CHEST || this.rolls == Rolls.CARDBOARD_BOX;
        }

        /**
         * expectationOf passes itemRarity through only for VAULT_CHEST rolls.
         */
        public boolean usesPlayerItemRarity() {
            return this.rolls == Rolls.VAULT_CHEST;
        }
    }

    /**
     * Built once by build() and read-only afterwards. sources keeps build order. sourcesByItem
     * lists a source at most once per item and leaves out the items that keep their kind in NBT.
     * itemsByTable holds each table's item set, keyed by table id.
     */
    public record Index(List<Source> sources,
                        Map<ResourceLocation, Source> sourcesById,
                        Map<Item, List<Source>> sourcesByItem,
                        Map<ResourceLocation, Set<Item>> itemsByTable) {
    }

    /**
     * Cached when a build throws, so that every query returns nothing until invalidate() clears
     * it.
     */
    private static final Index EMPTY = new Index(List.of(), Map.of(), Map.of(), Map.of());
    /**
     * A build iterates over a snapshot of this list, so a provider registered during the loop does
     * not disturb it.
     */
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

    /**
     * Null means the index must be rebuilt. If two threads find it null at the same time, both
     * build a full index and the last write stays.
     */
    private static volatile Index current;
    /** Bumped by every invalidate(), so a build that started before it does not publish its result. */
    private static volatile int generation;
    private static final Object GENERATION_LOCK = new Object();

    private LootSources() {
    }

    /** Drops the cached index, callers rebuild it on next use. */
    public static void invalidate() {
        // The next index() call rebuilds. An Index that was already returned stays readable
        // because it is never modified.
        synchronized (GENERATION_LOCK) {
            generation++;
            current = null;
        }
    }

    /** Registers a [Provider] and drops the cached index. */
    public static void registerProvider(Provider provider) {
        // The provider is added before the cache is dropped, so any rebuild that follows already
        // includes it.
        PROVIDERS.add(provider);
        invalidate();
    }

    /**
     * Empty when no source has this id, which also happens whenever the last build failed.
     */
    public static Optional<Source> source(ResourceLocation id) {
        return Optional.ofNullable(index().sourcesById().get(id));
    }

    /** All sources, in build order. */
    public static List<Source> sources() {
        return index().sources();
    }

    /**
     * Items that no source rolls, or that were filtered out as NBT-kinded, get an empty list.
     */
    public static List<Source> sourcesOf(Item item) {
        return index().sourcesByItem().getOrDefault(item, List.of());
    }

    /** Every item [sourcesOf] would answer for, to check a stack against without looking up each one. */
    public static Set<Item> itemsWithSources() {
        // A read-only view of the keys of the unmodifiable map.
        return index().sourcesByItem().keySet();
    }

    /** Distinct items any tier of the source rolls. */
    public static Set<Item> itemsOf(Source source) {
        // Joins the cached item sets of every table in every tier; the LinkedHashSet keeps
        // first-seen order across tiers. A table missing from itemsByTable adds nothing.
        var index = index();
        var items = new LinkedHashSet<Item>();
        source.tablesFrom().values().forEach(tables -> tables.forEach(table ->
                items.addAll(index.itemsByTable().getOrDefault(table.getId(), Set.of()))));
        return items;
    }

    /**
     * Combines with and() the expectation of each table that applies at scale. Keys that resolve
     * to no table are skipped, and with no tables at that scale the result stays NONE.
     */
    public static LootTableOdds.ItemExpectation expectationAt(Source source, Item item, int scale,
                                                              float itemQuantity, float itemRarity) {
        var expectation = LootTableOdds.ItemExpectation.NONE;
        for (var key : source.tablesAt(scale)) {
            var table = key.get(VERSION);
            if (table == null) {
                continue;
            }
            expectation = expectation.and(expectationOf(source.rolls(), table, item, itemQuantity, itemRarity));
        }
        return expectation;
    }

    /**
     * Where along the source's scale the item can roll, [Reach.HERE] wins, then the nearest scale above,
     * then the nearest below, [Reach.NOWHERE] means it isnt in the source's rolls at all.
     */
    public static Availability availabilityOf(Source source, Item item, int scale) {
        // With starts {0→A, 20→B, 50→C} and the item only in A, asking at 35 misses B, misses the
        // later C, then walks down through B and A. A holds it, and the next start after 0 is 20,
        // so the result is EARLIER with bound 19. If the item were only in C, the result would be
        // LATER 50.
        var index = index();
        if (containsItem(index, source.tablesAt(scale), item)) {
            return new Availability(Reach.HERE, scale);
        }
        // Exclusive of scale, and walked in ascending order, so the first hit is the nearest later
        // start.
        for (var later : source.tablesFrom().tailMap(scale, false).entrySet()) {
            if (containsItem(index, later.getValue(), item)) {
                return new Availability(Reach.LATER, later.getKey());
            }
        }
        // Descending order puts the nearest lower start first. This range includes the floor entry
        // again, which the HERE check already ruled out.
        for (var earlier : source.tablesFrom().headMap(scale, true).descendingMap().entrySet()) {
            if (containsItem(index, earlier.getValue(), item)) {
                // Bound to the last scale the earlier tables still cover
                var nextStart = source.tablesFrom().higherKey(earlier.getKey());

                return new Availability(Reach.EARLIER, nextStart == null ? earlier.getKey() : nextStart - 1);
            }
        }

        return new Availability(Reach.NOWHERE, 0);
    }

    /**
     * VAULT_CHEST_WITHOUT_PLAYER zeroes both player stats, CARDBOARD_BOX scales quantity by 0.8
     * and ignores rarity, and PLAIN ignores both. For example, an itemQuantity of 0.5 becomes 0.4
     * for a cardboard box.
     */
    private static LootTableOdds.ItemExpectation expectationOf(Rolls rolls, LootTable table, Item item, float itemQuantity, float itemRarity) {
        return switch (rolls) {
            case VAULT_CHEST -> TieredLootTableGenerator.expectationOf(table, VERSION, item, itemQuantity, itemRarity, 54);
            case VAULT_CHEST_WITHOUT_PLAYER -> TieredLootTableGenerator.expectationOf(table, VERSION, item, 0F, 0F, 54);
            case CARDBOARD_BOX -> LootTableGenerator.expectationOf(table, VERSION, item, 0.8F * itemQuantity);
            case PLAIN -> LootTableGenerator.expectationOf(table, VERSION, item, 0F);
        };
    }

    /**
     * Checks only the precomputed sets, so no loot table is loaded here. Returns true as soon as
     * any table in the list contains the item.
     */
    private static boolean containsItem(Index index, List<LootTableKey> tables, Item item) {
        for (var table : tables) {
            if (index.itemsByTable().getOrDefault(table.getId(), Set.of()).contains(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The volatile field is read once into a local, so a concurrent invalidate() cannot make this
     * method return null.
     */
    private static Index index() {
        var startedAt = generation;
        var index = current;
        if (index == null) {
            try {
                index = build();
            } catch (RuntimeException exception) {
                // Never break the tooltip over what falls out of the loot configs, just skip the loot line and try next cfg reload.
                VaultMod.LOGGER.error("lootinfo: broke while readin loot configs, tooltip skip loot line until next cfg reload", exception);

                // EMPTY is cached as well, so a failing build is not retried on every query until
                // the next invalidate().
                index = EMPTY;
            }
            synchronized (GENERATION_LOCK) {
                if (startedAt == generation) {
                    current = index;
                }
            }
        }

        return index;
    }

    /**
     * Built-in sources come first and provider sources after them; that order is kept in both
     * sources() and sourcesById.
     */
    private static Index build() {
        var sources = new ArrayList<Source>();

        addPlacedBlockSources(sources);
        addCompletionCrateSources(sources);
        addLevelTableSource(sources, "champion", new TranslatableComponent("loot_info.the_vault.champion"), new ItemStack(ModBlocks.VAULT_CRATE_CHAMPION), level -> level.CHAMPION);
        addLevelTableSource(sources, "bounty_crate", ModBlocks.VAULT_CRATE_BOUNTY.m_49954_(), new ItemStack(ModBlocks.VAULT_CRATE_BOUNTY), level -> level.BOUNTY_CRATE);
        addBountyMaterialCrateSources(sources);
        addGreedSources(sources);

        for (var provider : PROVIDERS) {
            provider.addSources(sources);
        }

        var sourcesById = new LinkedHashMap<ResourceLocation, Source>();
        for (var source : sources) {
            // put returns the previous value for the id, so a second source with the same id
            // throws. index() catches that and caches EMPTY.
            if (sourcesById.put(source.id(), source) != null) {
                throw new IllegalStateException("Two loot sources share the id " + source.id() + ", every source needs its own id");
            }
        }

        var itemsByTable = new HashMap<ResourceLocation, Set<Item>>();
        var sourcesByItem = new HashMap<Item, List<Source>>();
        var itemsWithKindInNbt = itemsWithKindInNbt();

        for (var source : sources) {
            var sourceItems = new HashSet<Item>();

            for (var tables : source.tablesFrom().values()) {
                for (var table : tables) {
                    // computeIfAbsent lets sources that share a table share its item set, so each
                    // table is read only once per build.
                    sourceItems.addAll(itemsByTable.computeIfAbsent(table.getId(), unused -> itemsOf(table)));
                }
            }

            // Items the kind lives in the NBT wont resolve to a config of their own
            sourceItems.removeAll(itemsWithKindInNbt);
            sourceItems.forEach(item -> sourcesByItem.computeIfAbsent(item, unused -> new ArrayList<>()).add(source));
        }

        // Freezes each per-item list so that the finished Index cannot be changed through
        // sourcesOf.
        sourcesByItem.replaceAll((item, itemSources) -> List.copyOf(itemSources));

        return new Index(List.copyOf(sources), Collections.unmodifiableMap(sourcesById), Collections.unmodifiableMap(sourcesByItem), Collections.unmodifiableMap(itemsByTable));
    }

    private static Set<Item> itemsWithKindInNbt() {
        // Each holds the resolved content in its NBT, the bare item tells nothing
        return Set.of(
            ModItems.DECK_SOCKET,
            ModItems.BOOSTER_PACK,
            ModItems.COMPANION_RELIC,
            ModItems.INSCRIPTION
        );
    }

    /**
     * A key that resolves to no table gives an empty set. Otherwise the items of every entry's
     * pool are gathered, and the result is an immutable copy.
     */
    private static Set<Item> itemsOf(LootTableKey key) {
        var items = new HashSet<Item>();
        var table = key.get(VERSION);

        if (table != null) {
            table.getEntries().forEach(entry -> LootTableOdds.collectItems(entry.getPool(), VERSION, items));
        }

        return Set.copyOf(items);
    }

    /**
     * Walks breadth-first over every palette reachable from the template pools, following the
     * pools of ReferenceTileProcessor and the Palettes lists in tile NBT. For each palette it
     * records which loot table each block gets from which level. The visited set stops cycles and
     * repeats. Each block's mappings from all palettes are then merged into one source per block.
     */
    private static void addPlacedBlockSources(List<Source> sources) {
        record PaletteTables(boolean generic, Map<Block, TreeMap<Integer, ResourceLocation>> tablesByBlock) {
        }

        var paletteTables = new ArrayList<PaletteTables>();
        // Seeded with every palette named directly by a template pool entry; the visits add more
        // palettes to this queue.
        var palettesToVisit = new ArrayDeque<ResourceLocation>(roomPalettes());
        var visited = new HashSet<ResourceLocation>();

        while (!palettesToVisit.isEmpty()) {
            var paletteId = palettesToVisit.poll();
            // add returns false for a palette already seen, which also ends any reference cycle.
            if (!visited.add(paletteId)) {
                continue;
            }

            // Ids that are not registered, or whose palette does not resolve, are skipped.
            var paletteKey = VaultRegistry.PALETTE.getKey(paletteId);
            var palette = paletteKey == null ? null : paletteKey.get(VERSION);
            if (palette == null) {
                continue;
            }

            var tablesByBlock = new LinkedHashMap<Block, TreeMap<Integer, ResourceLocation>>();
            for (var processor : palette.getTileProcessors()) {
                // Top-level processors start at level 0; leveled processors nested inside replace
                // it with their own entry levels.
                visitProcessor(processor, 0, tablesByBlock, palettesToVisit);
            }
            // Palettes that place no loot-table blocks add nothing.
            if (!tablesByBlock.isEmpty()) {
                paletteTables.add(new PaletteTables(paletteId.m_135815_().startsWith(GENERIC_PALETTE_FOLDER), tablesByBlock));
            }
        }

        // Generic palettes come first, so they take priority in mergedTables
        paletteTables.sort((first, second) -> Boolean.compare(second.generic(), first.generic()));

        // Each block's list of mappings follows the sorted palette order, which mergedTables
        // treats as priority.
        var mappingsByBlock = new LinkedHashMap<Block, List<TreeMap<Integer, ResourceLocation>>>();

        paletteTables.forEach(tables -> tables.tablesByBlock().forEach((block, levels) ->
                mappingsByBlock.computeIfAbsent(block, unused -> new ArrayList<>()).add(levels)));

        // A block gets no source when none of its mapped tables resolve or when it has no registry
        // name. The source id is the block's registry name, so a provider that reuses that id
        // makes the build fail.
        mappingsByBlock.forEach((block, mappings) -> {
            var tablesFrom = mergedTables(mappings);
            if (tablesFrom.isEmpty() || block.getRegistryName() == null) {
                return;
            }

            sources.add(new Source(block.getRegistryName(), block.m_49954_(), new ItemStack(block), groupOf(block), rollsOf(block), Scale.VAULT_LEVEL, tablesFrom, HunterAbility.targetOf(block).orElse(null)));
        });
    }

    /**
     * The LinkedHashSet removes palettes named by several pool entries and keeps them in
     * first-seen order.
     */
    private static Set<ResourceLocation> roomPalettes() {
        var palettes = new LinkedHashSet<ResourceLocation>();

        for (var key : VaultRegistry.TEMPLATE_POOL.getKeys()) {
            var pool = key.get(VERSION);
            if (pool == null) {
                continue;
            }

            pool.iterate(entry -> {
                if (entry instanceof DirectTemplateEntry direct) {
                    addRegisteredPalettes(direct.getPalettes(), palettes);
                } else if (entry instanceof IndirectTemplateEntry indirect) {
                    addRegisteredPalettes(indirect.getPalettes(), palettes);
                }
                return true;
            });
        }

        return palettes;
    }

    /**
     * Null keys are skipped.
     */
    private static void addRegisteredPalettes(Iterable<PaletteKey> keys, Set<ResourceLocation> palettes) {
        for (var key : keys) {
            if (key != null) {
                palettes.add(key.getId());
            }
        }
    }

    /**
     * Recurses through nested processors and passes the level down; VaultLoot and Leveled
     * processors replace it with each entry's level. Both Bernoulli outcomes, and every weighted
     * output, are visited no matter what their odds are. Reference pools only queue palette ids,
     * and those palettes are later visited starting again at level 0.
     */
    private static void visitProcessor(TileProcessor processor, int level,
                                       Map<Block, TreeMap<Integer, ResourceLocation>> tablesByBlock,
                                       Deque<ResourceLocation> palettesToVisit) {
        if (processor instanceof VaultLootTileProcessor vaultLoot) {
            vaultLoot.levels.forEach((entryLevel, child) -> visitProcessor(child, entryLevel, tablesByBlock, palettesToVisit));
        } else if (processor instanceof LeveledTileProcessor leveled) {
            leveled.getLevels().forEach((entryLevel, child) -> visitProcessor(child, entryLevel, tablesByBlock, palettesToVisit));
        } else if (processor instanceof BernoulliWeightedTileProcessor bernoulli) {
            bernoulli.success.keySet().forEach(tile -> visitTile(tile, level, tablesByBlock, palettesToVisit));
            bernoulli.failure.keySet().forEach(tile -> visitTile(tile, level, tablesByBlock, palettesToVisit));
        } else if (processor instanceof WeightedTileProcessor weighted) {
            weighted.getOutput().keySet().forEach(tile -> visitTile(tile, level, tablesByBlock, palettesToVisit));
        } else if (processor instanceof ReferenceTileProcessor reference && reference.getPool() != null) {
            palettesToVisit.addAll(reference.getPool().keySet());
        }
    }

    /**
     * Skips tiles without entity NBT. A table is recorded for the tile's block at the current
     * level, and a later tile for the same block at the same level overwrites it.
     */
    private static void visitTile(PartialTile tile, int level,
                                  Map<Block, TreeMap<Integer, ResourceLocation>> tablesByBlock,
                                  Deque<ResourceLocation> palettesToVisit) {
        if (tile == null || tile.getEntity() == null) {
            return;
        }

        var nbt = tile.getEntity().asWhole().orElse(null);
        if (nbt == null) {
            return;
        }

        // 8 = string tag, 9 = list tag
        if (nbt.m_128425_("LootTable", 8)) {
            // A null result is dropped by the check below, and so is a tile whose state gives no
            // block.
            var table = ResourceLocation.m_135820_(nbt.m_128461_("LootTable"));
            var block = tile.getState() != null && tile.getState().getBlock() != null ? tile.getState().getBlock().asWhole().orElse(null) : null;

            if (table != null && block != null) {
                tablesByBlock.computeIfAbsent(block, unused -> new TreeMap<>()).put(level, table);
            }
        }

        if (nbt.m_128425_("Palettes", 9)) {
            var palettes = nbt.m_128437_("Palettes", 8);

            // Every string in the list is queued as another palette to visit.
            for (var index = 0; index < palettes.size(); index++) {
                var palette = ResourceLocation.m_135820_(palettes.m_128778_(index));
                if (palette != null) {
                    palettesToVisit.add(palette);
                }
            }
        }
    }

    /**
     * With mappings in priority order G {0→a, 30→b} and R {10→c}, the starts are {0, 10, 30}. G
     * covers all three, so the result is {0→[a], 10→[a], 30→[b]}. If G were {20→a}, start 10 would
     * have no floor in G and would take c from R. A table id that is not registered gives an empty
     * list, so nothing rolls from that start.
     */
    private static NavigableMap<Integer, List<LootTableKey>> mergedTables(List<TreeMap<Integer, ResourceLocation>> mappingsInPriority) {
        var starts = new HashSet<Integer>();
        mappingsInPriority.forEach(map -> starts.addAll(map.keySet()));

        // The starts come from an unordered set, but the TreeMap puts them in order.
        var tablesFrom = new TreeMap<Integer, List<LootTableKey>>();

        for (int start : starts) {
            // The first mapping in priority order that covers this start decides its table
            for (var mapping : mappingsInPriority) {
                var chosen = mapping.floorEntry(start);

                if (chosen != null) {
                    var key = VaultRegistry.LOOT_TABLE.getKey(chosen.getValue());
                    tablesFrom.put(start, key == null ? List.of() : List.of(key));

                    break;
                }
            }
        }

        return tablesFrom;
    }

    /**
     * Barrels are checked first. The treasure chest is kept out of CHESTS, so it falls to OTHER
     * unless it is also a treasure container or pedestal.
     */
    private static Group groupOf(Block block) {
        if (block instanceof VaultBarrelBlock) {
            return Group.DUNGEONS;
        }
        if (block instanceof TreasureContainerBlock || block instanceof TreasurePedestalBlock) {
            return Group.TREASURE_ROOMS;
        }
        if (block instanceof VaultChestBlock && block != ModBlocks.TREASURE_CHEST) {
                return Group.CHESTS;
            }

        return Group.OTHER;
    }

    /**
     * As in groupOf, the treasure chest is kept out of VAULT_CHEST and gets PLAIN unless it is a
     * cardboard box.
     */
    private static Rolls rollsOf(Block block) {
        if (block instanceof VaultBarrelBlock) {
            return Rolls.VAULT_CHEST_WITHOUT_PLAYER;
        }
        if (block instanceof VaultChestBlock && block != ModBlocks.TREASURE_CHEST) {
                return Rolls.VAULT_CHEST;
            }
        if (block instanceof CardboardBoxBlock) {
            return Rolls.CARDBOARD_BOX;
        }

        return Rolls.PLAIN;
    }

    /**
     * Crate keys are matched to crate types without regard to case. Unknown or hidden types are
     * skipped, and each remaining type becomes the source completion_crate/ followed by the type
     * name in lower case.
     */
    private static void addCompletionCrateSources(List<Source> sources) {
        // Each crate key the configs reference, in order of first appearance
        var crateKeys = new LinkedHashSet<String>();
        ModConfigs.LOOT_TABLES.LEVELS.forEach(level -> {
            if (level.COMPLETION_CRATE != null) {
                crateKeys.addAll(level.COMPLETION_CRATE.keySet());
            }
        });

        for (var crateKey : crateKeys) {
            var type = crateTypeOf(crateKey);
            if (type == null || HIDDEN_CRATE_TYPES.contains(type)) {
                continue;
            }

            // A level without a table for this key returns null, and tablesByLevel drops that
            // level.
            var tablesFrom = tablesByLevel(level -> {
                var table = level.getCompletionCrate(crateKey);
                return table == null ? null : table.toString();
            });
            if (tablesFrom.isEmpty()) {
                continue;
            }

            var crate = VaultCrateBlock.getCrateBlock(type);
            sources.add(new Source(VaultMod.id("completion_crate/" + type.name().toLowerCase(Locale.ROOT)), crate.m_49954_(), new ItemStack(crate), Group.COMPLETION_CRATES, Rolls.PLAIN, Scale.VAULT_LEVEL, tablesFrom, null));
        }
    }

    /**
     * A linear, case-insensitive match against the enum names; returns null when no type matches.
     */
    private static @Nullable VaultCrateBlock.Type crateTypeOf(String crateKey) {
        for (var type : VaultCrateBlock.Type.values()) {
            if (type.name().equalsIgnoreCase(crateKey)) {
                return type;
            }
        }

        return null;
    }

    /**
     * Makes one entry per config level, keyed by its MIN_LEVEL; a repeated MIN_LEVEL is
     * overwritten by the later level. Levels without a resolvable table are removed, so the level
     * below them extends over their range. Levels {0→a, 20→none, 40→b} give {0→[a], 40→[b]}, and
     * tablesAt(25) returns a.
     */
    private static NavigableMap<Integer, List<LootTableKey>> tablesByLevel(LevelTable levelTable) {
        var tablesFrom = new TreeMap<Integer, List<LootTableKey>>();

        for (var level : ModConfigs.LOOT_TABLES.LEVELS) {
            var tableId = levelTable.tableOf(level);
            var table = tableId == null ? null : ResourceLocation.m_135820_(tableId);
            var key = table == null ? null : VaultRegistry.LOOT_TABLE.getKey(table);

            tablesFrom.put(level.MIN_LEVEL, key == null ? List.of() : List.of(key));
        }

        tablesFrom.values().removeIf(List::isEmpty);
        return tablesFrom;
    }

    /**
     * Picks a table id string out of one config level, or null when that level has none.
     */
    public interface LevelTable {

        @Nullable String tableOf(LegacyLootTablesConfig.Level level);
    }

    /**
     * Adds nothing when no config level yields a table.
     */
    private static void addLevelTableSource(List<Source> sources, String id, Component name, ItemStack icon, LevelTable levelTable) {
        var tablesFrom = tablesByLevel(levelTable);
        if (tablesFrom.isEmpty()) {
            return;
        }

        sources.add(new Source(VaultMod.id(id), name, icon, Group.REWARDS, Rolls.PLAIN, Scale.VAULT_LEVEL, tablesFrom, null));
    }

    /**
     * levelRange is a mutable [min, max] pair that widens as more reward entries of the same kind
     * and tier arrive; a max of -1 means no upper bound.
     */
    private record BountyCrate(ItemStack crate, int tier, LootTableKey table, int[] levelRange) {
    }

    /**
     * Reward entries are merged by crate kind and tier, and the first entry's stack becomes the
     * icon and the base of the name. Entries whose kind or loot table cannot be found are skipped.
     */
    private static void addBountyMaterialCrateSources(List<Source> sources) {
        var cratesById = new LinkedHashMap<String, BountyCrate>();

        for (var entry : ModConfigs.BOUNTY_BOARD_REWARDS.getAllRewards()) {
            var crate = entry.getItemStack();
            if (crate == null || crate.m_41619_()) {
                continue;
            }

            var kind = VaultCrateBlock.getBountyCrateKind(crate).orElse(null);
            var tier = VaultCrateBlock.getBountyCrateTier(crate);
            var table = kind == null ? null : VaultCrateBlock.findBountyCrateLootTable(kind, tier);
            if (table == null) {
                continue;
            }

            // The first entry seeds the range, so the min and max steps below change nothing for
            // it. Later entries widen it: ranges [10,30] and [20,50] merge to [10,50], and a -1
            // max on either one gives -1.
            var known = cratesById.computeIfAbsent("bounty_crate/" + kind + "/" + tier, unused -> new BountyCrate(crate, tier, table, new int[] { entry.getMinLevel(), entry.getMaxLevel() }));
            known.levelRange()[0] = Math.min(known.levelRange()[0], entry.getMinLevel());
            // A negative max level means no upper bound
            known.levelRange()[1] = known.levelRange()[1] < 0 || entry.getMaxLevel() < 0 ? -1 : Math.max(known.levelRange()[1], entry.getMaxLevel());
        }

        cratesById.forEach((id, bountyCrate) -> {
            var tablesFrom = new TreeMap<Integer, List<LootTableKey>>();
            // The table starts at the minimum level. An empty list at max+1 closes the range:
            // [10,50] gives {10→[t], 51→[]}, so both level 5 and level 60 roll nothing.
            tablesFrom.put(bountyCrate.levelRange()[0], List.of(bountyCrate.table()));

            if (bountyCrate.levelRange()[1] >= 0) {
                tablesFrom.put(bountyCrate.levelRange()[1] + 1, List.of());
            }

            var tier = bountyCrate.tier();
            var numeral = tier >= 0 && tier < TIER_NUMERALS.length ? TIER_NUMERALS[tier] : " " + tier;
            var name = new TextComponent(bountyCrate.crate().m_41786_().getString() + numeral);

            sources.add(new Source(VaultMod.id(id), name, bountyCrate.crate(), Group.REWARDS, Rolls.PLAIN, Scale.VAULT_LEVEL, tablesFrom, null));
        });
    }

    /**
     * The crate source rolls the crate table of each tier. The chest source rolls that same table
     * plus the tier's chest treasure table when there is one. Tiers without a crate table are
     * skipped, and their chest treasure is never looked up. Both sources are added only when at
     * least one tier has a crate table.
     */
    private static void addGreedSources(List<Source> sources) {
        var crateTables = new TreeMap<Integer, List<LootTableKey>>();
        var chestTables = new TreeMap<Integer, List<LootTableKey>>();

        for (var tier = 1; tier <= HIGHEST_GREED_CRATE_TIER; tier++) {
            var crate = GreedBoxConfig.findCrateLootTable(tier).orElse(null);
            if (crate == null) {
                continue;
            }

            crateTables.put(tier, List.of(crate));

            var chest = new ArrayList<>(List.of(crate));
            GreedBoxConfig.findChestTreasureLootTable(tier).ifPresent(chest::add);
            chestTables.put(tier, List.copyOf(chest));
        }

        if (crateTables.isEmpty()) {
            return;
        }

        var rushCrate = VaultCrateBlock.getCrateBlock(VaultCrateBlock.Type.GREED);
        var chestCrate = VaultCrateBlock.getCrateBlock(VaultCrateBlock.Type.GREED_CHEST);

        sources.add(new Source(VaultMod.id("greed_crate"), rushCrate.m_49954_(), new ItemStack(rushCrate), Group.GREED, Rolls.PLAIN, Scale.CRATE_TIER, crateTables, null));
        sources.add(new Source(VaultMod.id("greed_chest"), chestCrate.m_49954_(), new ItemStack(chestCrate), Group.GREED, Rolls.PLAIN, Scale.CRATE_TIER, chestTables, null));
    }
}
