/*
 * Estimates, for each theme series at a given vault level, how many mobs of each combat group a
 * common room is expected to hold, and builds the weighted spawn pools those estimates come from.
 * A pool is found by starting from a single spawner tile with probability 1 and pushing it through
 * a palette's tile processors. Each processor may split the SpawnerOutcome list by weight, assign
 * a mob pool, or stamp wave and attempt counts, and the final outcomes are folded into expected
 * counts per entity. One call computes a level for every series at once, normalizes it against the
 * largest series, and stores it in a static cache. That cache is cleared whenever any config
 * object it depends on, or the palette registry, is replaced.
 */
package selnenor.vault.world.theme;

import selnenor.vault.VaultMod;
import selnenor.vault.config.EntityGroupDefinitionsConfig;
import selnenor.vault.config.spawner.MobSpawnsConfig;
import selnenor.vault.config.spawner.SpawnRolls;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.PaletteKey;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.vault.wave.SpawnerMob;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.processor.Palette;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.processor.tile.LeveledTileProcessor;
import selnenor.vault.core.world.processor.tile.ReferenceTileProcessor;
import selnenor.vault.core.world.processor.tile.SpawnerTileProcessor;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.processor.tile.VaultSpawnerTileProcessor;
import selnenor.vault.core.world.processor.tile.WeightedTileProcessor;
import selnenor.vault.core.world.template.JigsawTemplate;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class ThemeMobGroups {

    /**
     * Display scale: a normalized value of 1.0 becomes this many pips, so a value of 0.5 shows as
     * 2.5.
     */
    public static final int PIPS = 5;

    /**
     * Every walk starts from this tile; if it does not parse, spawnerTile falls back to
     * PartialTile.ERROR.
     */
    private static final String SPAWNER_TILE = "the_vault:vault_spawner";
    /**
     * Used only by familyOf to give this rabbit variant its own family label.
     */
    private static final String RABBIT_TYPE_KEY = "RabbitType";
    private static final int KILLER_RABBIT_TYPE = 99;
    private static final String KILLER_RABBIT_NAME = "entity.minecraft.killer_bunny";
    private static final ResourceLocation RABBIT = ResourceLocation.parse("minecraft:rabbit");
    // Entity display names may carry a suffix after " | "; drop it for a family label.
    private static final String TIER_SEPARATOR = " | ";
    /**
     * Strips a leading "Tier <digits> " from family labels, so "Tier 3 Zombie" becomes "Zombie".
     */
    private static final Pattern TIER_PREFIX = Pattern.compile("^Tier \\d+ ");

    // Fallback for spawners per common room when the config gives no positive value.
    private static final double DEFAULT_SPAWNERS_PER_ROOM = 10.06;
    // A depth cap on palette references keeps a cyclic or malformed config from recursing forever.
    private static final int MAX_REFERENCE_DEPTH = 8;

    /**
     * Keyed by level, then by series id; filled lazily by of and cleared as a whole by
     * invalidateIfConfigsChanged.
     */
    private static final Map<Integer, Map<String, SeriesMobs>> CACHE = new HashMap<>();
    /**
     * These snapshots are compared only by reference, so Object is enough and no config type is
     * needed.
     */
    private static Object cachedLore;
    private static Object cachedGroups;
    private static Object cachedPalettes;
    private static Object cachedMobSpawns;
    private static Object cachedLadders;
    private static Object cachedProfiles;

    private ThemeMobGroups() {}

    /**
     * The config check runs first, so a reload never serves stale stock; an unknown series id
     * gives an empty Optional, not an error.
     */
    public static synchronized Optional<SeriesMobs> of(String seriesId, int level) {
        invalidateIfConfigsChanged();
        return Optional.ofNullable(CACHE.computeIfAbsent(level, ThemeMobGroups::computeLevel).get(seriesId));
    }

    /**
     * Identity comparison: a config that is replaced by a new instance clears the cache, but a
     * change made inside the same instance is not detected.
     */
    private static void invalidateIfConfigsChanged() {
        if (cachedLore == ModConfigs.THEME_AUGMENT_LORE
                && cachedGroups == ModConfigs.ENTITY_GROUPS
                && cachedPalettes == VaultRegistry.PALETTE
                && cachedMobSpawns == ModConfigs.MOB_SPAWNS
                && cachedLadders == ModConfigs.MOB_TIER_LADDERS
                && cachedProfiles == ModConfigs.SPAWN_PROFILES) {
            return;
        }
        // Every level is dropped, not just the current one, because any config can change the
        // numbers for all levels.
        CACHE.clear();
        cachedMobSpawns = ModConfigs.MOB_SPAWNS;
        cachedLadders = ModConfigs.MOB_TIER_LADDERS;
        cachedProfiles = ModConfigs.SPAWN_PROFILES;
        cachedLore = ModConfigs.THEME_AUGMENT_LORE;
        cachedGroups = ModConfigs.ENTITY_GROUPS;
        cachedPalettes = VaultRegistry.PALETTE;
    }

    // Volumes and stocks are normalized against the richest series at this level.
    private static Map<String, SeriesMobs> computeLevel(int level) {
        // The first pass gathers raw stock for every series, because normalization needs every
        // series at this level before any value can be divided.
        Map<String, RawStock> raw = new LinkedHashMap<>();
        for (ThemeSeries series : ThemeSeries.all()) {
            raw.put(series.id(), stockOf(series, level));
        }

        // The maximum for each group and the maximum total are tracked separately, so they may
        // come from different series.
        EnumMap<Group, Double> most = new EnumMap<>(Group.class);
        double mostTotal = 0;
        for (RawStock stock : raw.values()) {
            for (Group group : Group.values()) {
                most.merge(group, stock.perRoom.getOrDefault(group, 0.0), Math::max);
            }
            mostTotal = Math.max(mostTotal, stock.total());
        }

        Map<String, SeriesMobs> result = new HashMap<>();
        for (Map.Entry<String, RawStock> entry : raw.entrySet()) {
            RawStock stock = entry.getValue();
            List<GroupStock> groups = new ArrayList<>();
            for (Group group : Group.values()) {
                double perRoom = stock.perRoom.getOrDefault(group, 0.0);
                double top = most.getOrDefault(group, 0.0);
                // When no series has this group, top is 0 and the value becomes 0 instead of NaN;
                // for example, perRoom 2 against a top of 4 gives 0.5.
                groups.add(new GroupStock(group, perRoom, top > 0 ? perRoom / top : 0, stock.familiesOf(group)));
            }
            double total = stock.total();
            // totalValue compares this series' total with the largest total; for example, 6
            // against 8 gives 0.75, which is 3.75 pips.
            result.put(entry.getKey(), new SeriesMobs(entry.getKey(), level, total,
                    mostTotal > 0 ? total / mostTotal : 0, List.copyOf(groups)));
        }
        return result;
    }

    /**
     * The entity is built from the whole NBT only; when the partial NBT has no whole form, the
     * result is empty.
     */
    public static Optional<Entity> create(PartialEntity entity, Level level) {
        return entity.getNbt().asWhole().flatMap(tag -> EntityType.m_20642_(tag.m_6426_(), level));
    }

    // Spawn pool for an atmosphere or theme; each of the series' palettes contributes an equal share.
    public static WeightedList<PartialEntity> spawnPool(ResourceLocation theme, int level, EntityPredicate predicate) {
        // An atmosphere match is tried before a theme match; an id that matches neither gives an
        // empty pool.
        WeightedList<PartialEntity> result = ThemeSeries.ofAtmosphere(theme).or(() -> ThemeSeries.ofTheme(theme))
                .map(series -> spawnPool(series, level))
                .orElseGet(WeightedList::new);
        // The filter runs after the pool is built, so the weights of the entries that remain are
        // not renormalized.
        result.entrySet().removeIf(entry -> !predicate.test(entry.getKey()));
        return result;
    }

    // Known themes use their series pool; otherwise a jigsaw room at the position walks its
    // template's processor stack, and anything else yields an empty pool.
    public static WeightedList<PartialEntity> spawnPool(Vault vault, BlockPos pos, int level,
            EntityPredicate predicate) {
        ResourceLocation theme = vault.get(Vault.WORLD).get(WorldManager.THEME);
        // For a known series the position plays no part, and the pool comes from the series
        // palettes.
        if (ThemeSeries.ofAtmosphere(theme).or(() -> ThemeSeries.ofTheme(theme)).isPresent()) {
            return spawnPool(theme, level, predicate);
        }
        WeightedList<PartialEntity> result = new WeightedList<>();
        if (!(vault.get(Vault.WORLD).get(WorldManager.GENERATOR) instanceof GridGenerator generator)) {
            return result;
        }
        // The room is located by converting the block position into a grid region with the
        // generator's cell sizes.
        RegionPos region = RegionPos.ofBlockPos(pos, generator.get(GridGenerator.CELL_X), generator.get(GridGenerator.CELL_Z));
        Template template = DiscoveredRoomStat.getCachedRoomTemplate(vault, generator, region).orElse(null);
        if (!(template instanceof JigsawTemplate jigsaw)) {
            return result;
        }
        // The jigsaw configurator fills the settings with that room's tile processors; the random
        // source comes from ChunkRandom.any().
        PlacementSettings settings = new PlacementSettings(new ProcessorContext(vault, ChunkRandom.any()));
        jigsaw.getConfigurator().accept(settings);
        // The walk starts from one spawner tile with certainty and no mob pool yet.
        List<SpawnerOutcome> outcomes = List.of(new SpawnerOutcome(spawnerTile(), 1, null));
        for (TileProcessor processor : settings.getTileProcessors()) {
            outcomes = apply(processor, level, outcomes, 0);
        }
        // The share is 1 because this pool describes a single room template.
        addSpawnOutcomes(result, outcomes, 1);
        result.entrySet().removeIf(entry -> !predicate.test(entry.getKey()));
        return result;
    }

    /**
     * Each palette gets an equal share; with two palettes each one weighs 0.5. A palette missing
     * from the registry still counts in the divisor, so its share is dropped rather than handed to
     * the others.
     */
    private static WeightedList<PartialEntity> spawnPool(ThemeSeries series, int level) {
        WeightedList<PartialEntity> result = new WeightedList<>();
        List<ResourceLocation> palettes = series.mobPalettes();
        if (palettes.isEmpty()) {
            return result;
        }
        double share = 1.0 / palettes.size();
        for (ResourceLocation paletteId : palettes) {
            Palette palette = paletteOf(paletteId);
            if (palette == null) {
                continue;
            }
            addSpawnOutcomes(result, walk(palette, level,
                    List.of(new SpawnerOutcome(spawnerTile(), 1, null)), 0), share);
        }
        return result;
    }

    /**
     * Expected count per entity = share × probability × waves × attempts × weight / weightSum.
     * Example: share 0.5, probability 0.2, 2 waves, 3 attempts, mobs {A:3, B:1} gives 0.5×0.2×6/4
     * = 0.15, so A gets 0.45 and B gets 0.15. Results from all outcomes are summed per entity.
     */
    private static void addSpawnOutcomes(WeightedList<PartialEntity> result,
            List<SpawnerOutcome> outcomes, double share) {
        for (SpawnerOutcome outcome : outcomes) {
            // An outcome that never reached a spawner processor has no mob pool and adds nothing.
            if (outcome.mobs == null || outcome.mobs.isEmpty()) {
                continue;
            }
            double weightSum = outcome.mobs.values().stream().mapToDouble(Double::doubleValue).sum();
            if (weightSum <= 0) {
                continue;
            }
            double expected = share * outcome.probability * usesTimesAttempts(outcome.tile) / weightSum;
            outcome.mobs.forEach((entity, weight) -> result.merge(entity, expected * weight, Double::sum));
        }
    }

    /**
     * Expected counts per spawner are scaled up to a whole room. Entities that belong to none of
     * the groups are left out of both the totals and the family lists.
     */
    private static RawStock stockOf(ThemeSeries series, int level) {
        RawStock stock = new RawStock();
        double spawnersPerRoom = spawnersPerCommonRoom();
        spawnPool(series, level).forEach((entity, expected) -> {
            Group group = groupOf(entity);
            if (group == null) {
                return;
            }
            stock.add(group, familyOf(entity), expected * spawnersPerRoom);
        });
        return stock;
    }

    /**
     * Processors run in palette order, and each one receives the outcome list produced by the one
     * before it.
     */
    private static List<SpawnerOutcome> walk(Palette palette, int level, List<SpawnerOutcome> outcomes, int depth) {
        List<SpawnerOutcome> current = outcomes;
        for (TileProcessor processor : palette.getTileProcessors()) {
            current = apply(processor, level, current, depth);
        }
        return current;
    }

    /**
     * A leveled processor resolves to its level variant at the same depth. A reference that has
     * reached the depth cap, or a processor type not listed here, leaves the outcomes unchanged.
     * The leveled check comes first, so a leveled wrapper is always unwrapped before its inner
     * type is tested.
     */
    private static List<SpawnerOutcome> apply(TileProcessor processor, int level,
            List<SpawnerOutcome> outcomes, int depth) {
        if (processor instanceof LeveledTileProcessor leveled) {
            TileProcessor chosen = forLevel(leveled, level);
            return chosen == null ? outcomes : apply(chosen, level, outcomes, depth);
        }
        if (processor instanceof WeightedTileProcessor weighted) {
            return applyWeighted(weighted, outcomes);
        }
        if (processor instanceof SpawnerTileProcessor spawner) {
            return applySpawner(spawner, outcomes);
        }
        if (processor instanceof VaultSpawnerTileProcessor vaultSpawner) {
            return applyVaultSpawner(vaultSpawner, level, outcomes);
        }
        if (processor instanceof ReferenceTileProcessor reference && depth < MAX_REFERENCE_DEPTH) {
            return applyReference(reference, level, outcomes, depth);
        }
        return outcomes;
    }

    /**
     * floorEntry picks the highest configured level not above the requested one; with keys 0, 20
     * and 50, level 35 resolves to 20. A level below the lowest key gives null, and apply then
     * passes the outcomes through.
     */
    private static @Nullable TileProcessor forLevel(LeveledTileProcessor leveled, int level) {
        TreeMap<Integer, TileProcessor> sorted = new TreeMap<>(leveled.getLevels());
        Map.Entry<Integer, TileProcessor> entry = sorted.floorEntry(level);
        return entry == null ? null : entry.getValue();
    }

    /**
     * Each matching outcome splits into one branch per output tile, and the branch probabilities
     * sum to the original: probability 0.6 with weights 1 and 2 gives 0.2 and 0.4. Outcomes the
     * predicate rejects pass through as they are.
     */
    private static List<SpawnerOutcome> applyWeighted(WeightedTileProcessor weighted, List<SpawnerOutcome> outcomes) {
        WeightedList<PartialTile> output = weighted.getOutput();
        double total = output.values().stream().mapToDouble(Double::doubleValue).sum();
        if (total <= 0) {
            return outcomes;
        }
        List<SpawnerOutcome> next = new ArrayList<>();
        for (SpawnerOutcome outcome : outcomes) {
            if (!weighted.getPredicate().test(outcome.tile)) {
                next.add(outcome);
                continue;
            }
            output.forEach((tile, weight) -> {
                // The tile is copied for each branch so that filling one branch's tile cannot
                // change its siblings or the outcome it came from.
                PartialTile filled = outcome.tile.copy();
                tile.fillInto(filled);
                next.add(new SpawnerOutcome(filled,
                        outcome.probability * weight / total, outcome.mobs));
            });
        }
        return next;
    }

    /**
     * Each matching outcome branches once per mob list, weighted by that list's share of the
     * total; the tile is kept and the branch's mob pool is replaced.
     */
    private static List<SpawnerOutcome> applySpawner(SpawnerTileProcessor spawner, List<SpawnerOutcome> outcomes) {
        WeightedList<WeightedList<PartialEntity>> output = spawner.getOutput();
        double total = output.values().stream().mapToDouble(Double::doubleValue).sum();
        if (total <= 0) {
            return outcomes;
        }
        List<SpawnerOutcome> next = new ArrayList<>();
        for (SpawnerOutcome outcome : outcomes) {
            if (!spawner.getPredicate().test(outcome.tile)) {
                next.add(outcome);
                continue;
            }
            output.forEach((mobs, weight) -> {
                Map<PartialEntity, Double> chosen = new LinkedHashMap<>(mobs);
                next.add(new SpawnerOutcome(outcome.tile, outcome.probability * weight / total, chosen));
            });
        }
        return next;
    }

    // An attached room kind stamps its baseline rolls, then a mob set replaces the pool and
    // stamps its own group rolls.
    private static List<SpawnerOutcome> applyVaultSpawner(VaultSpawnerTileProcessor processor, int level,
            List<SpawnerOutcome> outcomes) {
        List<SpawnerOutcome> next = new ArrayList<>();
        for (SpawnerOutcome outcome : outcomes) {
            // Tiles the predicate rejects keep their current mobs and counts.
            if (!processor.getPredicate().test(outcome.tile)) {
                next.add(outcome);
                continue;
            }
            List<SpawnerOutcome> expanded = List.of(outcome);
            // The room kind is used only when the spawn profiles know it; withRolls then gets null
            // mobs, so every branch keeps the pool it already had.
            if (processor.getRoomKind().isPresent()
                    && ModConfigs.SPAWN_PROFILES.hasRoomKind(processor.getRoomKind().get())) {
                expanded = withRolls(expanded,
                        ModConfigs.SPAWN_PROFILES.roomKindRollsAt(processor.getRoomKind().get(), level), null);
            }
            if (processor.getMobSet().isPresent()) {
                expanded = withMobSet(expanded, processor.getMobSet().get(), level);
            }
            next.addAll(expanded);
        }
        return next;
    }

    /**
     * Each group in the set takes a weight share, for example 3 and 1 become 0.75 and 0.25. It
     * builds a mob pool from the group's level-appropriate mobs and branches again over that
     * group's rolls. An unknown set or a zero total weight leaves the outcomes, with their earlier
     * pools, unchanged.
     */
    private static List<SpawnerOutcome> withMobSet(List<SpawnerOutcome> outcomes, String setName, int level) {
        MobSpawnsConfig.MobSet mobSet = ModConfigs.MOB_SPAWNS.setOrDefault(setName).orElse(null);
        if (mobSet == null) {
            return outcomes;
        }
        double total = mobSet.groups().values().stream().mapToDouble(MobSpawnsConfig.MobGroup::weight).sum();
        if (total <= 0) {
            return outcomes;
        }
        List<SpawnerOutcome> next = new ArrayList<>();
        mobSet.groups().forEach((group, mobGroup) -> {
            double share = mobGroup.weight() / total;
            Map<PartialEntity, Double> mobs = new LinkedHashMap<>();
            for (SpawnerMob mob : mobGroup.mobsAt(level, ModConfigs.MOB_TIER_LADDERS)) {
                mobs.put(PartialEntity.of(null, null, PartialCompoundNbt.of(mob.entity())), mob.weight());
            }
            // When a group has no rolls of its own at this level, the spawn profile's default
            // rolls for the group are used.
            List<SpawnRolls.Roll> rolls = mobGroup.spawningRollsAt(level)
                    .orElseGet(() -> ModConfigs.SPAWN_PROFILES.groupDefaultRollsAt(group, level));
            List<SpawnerOutcome> scaled = outcomes.stream()
                    .map(outcome -> new SpawnerOutcome(outcome.tile, outcome.probability * share, outcome.mobs))
                    .toList();
            next.addAll(withRolls(scaled, rolls, mobs));
        });
        return next;
    }

    // Expands each outcome over the weighted rolls: attempts/waves are stamped onto the tile NBT,
    // where they later scale the expected encounter volume.
    private static List<SpawnerOutcome> withRolls(List<SpawnerOutcome> outcomes,
            List<SpawnRolls.Roll> rolls, @Nullable Map<PartialEntity, Double> mobs) {
        // With a zero total weight there is nothing to branch on: the probabilities stay as they
        // are and only the mob pool is swapped when one is given. Otherwise, probability 0.4 with
        // roll weights 1 and 3 becomes 0.1 and 0.3.
        double total = rolls.stream().mapToDouble(SpawnRolls.Roll::weight).sum();
        if (total <= 0) {
            return outcomes.stream()
                    .map(outcome -> new SpawnerOutcome(outcome.tile, outcome.probability,
                            mobs != null ? mobs : outcome.mobs))
                    .toList();
        }
        List<SpawnerOutcome> next = new ArrayList<>();
        for (SpawnerOutcome outcome : outcomes) {
            for (SpawnRolls.Roll roll : rolls) {
                // Each roll needs its own tile copy, because the counts stamped below differ from
                // one branch to the next.
                PartialTile filled = outcome.tile.copy();
                CompoundTag counts = new CompoundTag();
                counts.m_128405_("attempts", roll.attempts());
                counts.m_128405_("waves", roll.waves());
                // The counts go into the tile's entity NBT, where usesTimesAttempts reads them
                // when the outcomes are folded into a pool.
                PartialCompoundNbt.of(counts).fillInto(filled.getEntity());
                next.add(new SpawnerOutcome(filled, outcome.probability * roll.weight() / total,
                        mobs != null ? mobs : outcome.mobs));
            }
        }
        return next;
    }

    /**
     * Each referenced palette is walked one level deeper, with probabilities scaled by its pool
     * weight. An id that does not resolve drops its share, so the probabilities returned can sum
     * to less than they did on input.
     */
    private static List<SpawnerOutcome> applyReference(ReferenceTileProcessor reference, int level,
            List<SpawnerOutcome> outcomes, int depth) {
        WeightedList<ResourceLocation> pool = reference.getPool();
        double total = pool.values().stream().mapToDouble(Double::doubleValue).sum();
        if (total <= 0) {
            return outcomes;
        }
        List<SpawnerOutcome> next = new ArrayList<>();
        pool.forEach((paletteId, weight) -> {
            Palette palette = paletteOf(paletteId);
            if (palette == null) {
                return;
            }
            List<SpawnerOutcome> scaled = outcomes.stream()
                    .map(outcome -> new SpawnerOutcome(outcome.tile,
                            outcome.probability * weight / total, outcome.mobs))
                    .toList();
            next.addAll(walk(palette, level, scaled, depth + 1));
        });
        return next;
    }

    /**
     * Resolves through the registry at the latest version; an unknown id gives null, and every
     * caller skips it.
     */
    private static @Nullable Palette paletteOf(ResourceLocation id) {
        PaletteKey key = VaultRegistry.PALETTE.getKey(id);
        return key == null ? null : key.get(Version.latest());
    }

    /**
     * The tile is parsed again on every call, so each walk starts from its own instance.
     */
    private static PartialTile spawnerTile() {
        return PartialTile.parse(SPAWNER_TILE, false).orElse(PartialTile.ERROR);
    }

    /**
     * Each factor is raised to at least 1 before the product is taken: 3 waves and 2 attempts give
     * 6, and 0 waves with 4 attempts gives 4.
     */
    private static double usesTimesAttempts(PartialTile tile) {
        CompoundTag nbt = tile.getEntity().asWhole().orElse(new CompoundTag());
        int waves = nbt.m_128441_("waves") ? nbt.m_128451_("waves") : 1;
        int attempts = nbt.m_128441_("attempts") ? nbt.m_128451_("attempts") : 1;
        return (double) Math.max(1, waves) * Math.max(1, attempts);
    }

    /**
     * The first group in declaration order wins, so an entity listed in both the horde and tank
     * groups counts as HORDES. Without the group config every entity gives null, and stockOf then
     * records nothing.
     */
    private static @Nullable Group groupOf(PartialEntity entity) {
        if (ModConfigs.ENTITY_GROUPS == null) {
            return null;
        }
        for (Group group : Group.values()) {
            if (ModConfigs.ENTITY_GROUPS.isInGroup(group.entityGroup(), entity)) {
                return group;
            }
        }
        return null;
    }

    /**
     * An entity without an id is labelled "?". Otherwise the label is the entity type's display
     * name, or a string taken from the id when no type is found. Then any text from " | " on is
     * cut off and the tier prefix removed, so "Tier 3 Zombie | Elite" becomes "Zombie".
     */
    private static String familyOf(PartialEntity entity) {
        ResourceLocation id = entity.getId();
        if (id == null) {
            return "?";
        }
        CompoundTag nbt = entity.getNbt().asWhole().orElse(new CompoundTag());
        // Killer rabbits would otherwise show under the plain rabbit name.
        if (RABBIT.equals(id) && nbt.m_128451_(RABBIT_TYPE_KEY) == KILLER_RABBIT_TYPE) {
            return new TranslatableComponent(KILLER_RABBIT_NAME).getString();
        }
        String name = EntityType.m_20632_(id.toString())
                .map(type -> type.m_20676_().getString())
                .orElse(id.m_135815_());
        int separator = name.indexOf(TIER_SEPARATOR);
        // Requiring separator > 0 means a name that begins with the separator is left whole
        // instead of being cut to an empty string.
        String withoutSuffix = separator > 0 ? name.substring(0, separator) : name;
        return TIER_PREFIX.matcher(withoutSuffix).replaceFirst("");
    }

    /**
     * A missing lore config, or a value that is zero or negative, falls back to the default.
     */
    private static double spawnersPerCommonRoom() {
        double configured = ModConfigs.THEME_AUGMENT_LORE == null
                ? 0 : ModConfigs.THEME_AUGMENT_LORE.spawnersPerCommonRoom;
        return configured > 0 ? configured : DEFAULT_SPAWNERS_PER_ROOM;
    }

    /**
     * Declaration order matters: it sets priority in groupOf and the order of the groups in every
     * SeriesMobs.
     */
    public enum Group {
        HORDES(VaultMod.id("horde"), "Hordes", VaultMod.id("textures/gui/mob_groups/horde.png")),
        ASSASSINS(VaultMod.id("assassin"), "Assassins", VaultMod.id("textures/gui/mob_groups/assassin.png")),
        TANKS(VaultMod.id("tank"), "Tanks", VaultMod.id("textures/gui/mob_groups/tank.png")),
        DWELLERS(VaultMod.id("fighter"), "Dwellers", VaultMod.id("textures/gui/mob_groups/dweller.png"));

        private final ResourceLocation entityGroup;
        private final String fallbackName;
        private final ResourceLocation icon;

        Group(ResourceLocation entityGroup, String fallbackName, ResourceLocation icon) {
            this.entityGroup = entityGroup;
            this.fallbackName = fallbackName;
            this.icon = icon;
        }

        public ResourceLocation entityGroup() {
            return this.entityGroup;
        }

        public ResourceLocation icon() {
            return this.icon;
        }

        /**
         * Definitions are looked up by the entity group id with an "@" prefix; a missing config or
         * a missing definition gives the built-in name.
         */
        public String displayName() {
            EntityGroupDefinitionsConfig definitions = ModConfigs.ENTITY_GROUP_DEFINITIONS;
            if (definitions == null) {
                return this.fallbackName;
            }
            return definitions.getGroup("@" + this.entityGroup)
                    .map(definition -> definition.displayName)
                    .orElse(this.fallbackName);
        }
    }

    /**
     * perRoom is the expected count per common room, value is that count divided by the largest
     * series' count in the same group (0 to 1), and families are listed with the largest
     * contribution first.
     */
    public record GroupStock(Group group, double perRoom, double value, List<String> families) {

        public double pips() {
            return this.value * PIPS;
        }
    }

    /**
     * totalPerRoom sums all group counts, and totalValue is that sum divided by the largest series
     * total at this level.
     */
    public record SeriesMobs(String seriesId, int level, double totalPerRoom, double totalValue,
            List<GroupStock> groups) {

        public double totalPips() {
            return this.totalValue * PIPS;
        }

        /**
         * Returns the first entry whose group matches; computeLevel adds one entry for each group.
         */
        public Optional<GroupStock> group(Group group) {
            return this.groups.stream().filter(stock -> stock.group() == group).findFirst();
        }
    }

    /**
     * Accumulates expected counts for one series at one level, per group and per family within
     * each group.
     */
    public static final class RawStock {

        private final EnumMap<Group, Double> perRoom = new EnumMap<>(Group.class);
        private final EnumMap<Group, LinkedHashMap<String, Double>> families = new EnumMap<>(Group.class);

        /**
         * The same amount goes into both the group total and the family's share, so the family
         * sums always add up to the group total.
         */
        private void add(Group group, String family, double expected) {
            this.perRoom.merge(group, expected, Double::sum);
            this.families.computeIfAbsent(group, ignored -> new LinkedHashMap<>())
                    .merge(family, expected, Double::sum);
        }

        private double total() {
            return this.perRoom.values().stream().mapToDouble(Double::doubleValue).sum();
        }

        /**
         * Families are sorted by descending expected count; the sort is stable, so ties keep the
         * order in which they were first added.
         */
        private List<String> familiesOf(Group group) {
            Map<String, Double> byFamily = this.families.get(group);
            if (byFamily == null) {
                return List.of();
            }
            return byFamily.entrySet().stream()
                    .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                    .map(Map.Entry::getKey)
                    .toList();
        }
    }

    // A probability-weighted tile mixture; null mobs means no mob pool has been assigned yet.
    public record SpawnerOutcome(PartialTile tile, double probability, @Nullable Map<PartialEntity, Double> mobs) {}
}
