/*
 * Sets how companion relics drop from vault containers: per-block, per-rarity chances for a normal
 * relic, an ancient relic and a particle effect, plus named pools of weighted relic entries. A
 * drop starts by picking a pool id from lootPoolWeights or ancientRelicPoolWeights. generate then
 * takes that pool's level-gated Pool, picks a weighted Entry, and Entry.resolve turns "@"-prefixed
 * pool references into concrete modifier ids through the vault modifier pool config.
 * createRelicStack turns the resulting ResolvedEntry into an item and only then rolls the model
 * index.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.CompanionRelicItem;
import selnenor.vault.util.VaultRarity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class CompanionRelicsConfig extends Config {
    @Expose
    public Map<ResourceLocation, LevelEntryList<Pool>> pools = new LinkedHashMap<>();
    @Expose
    private Map<Block, Map<VaultRarity, Double>> relicChances = new LinkedHashMap<>();
    @Expose
    private Map<Block, Map<VaultRarity, Double>> particleChances = new LinkedHashMap<>();
    @Expose
    private Map<Block, Map<VaultRarity, Double>> ancientRelicChances = new LinkedHashMap<>();
    @Expose
    private int lootMinLevel = 50;
    /**
     * reset never assigns this, so it keeps the initializer's 100 unless a loaded file sets it.
     */
    @Expose
    private int ancientRelicMinLevel = 100;
    /**
     * The ids should be keys of pools, because generate yields empty for an id it cannot find;
     * with the default 3:1 weights, ancient_3 is picked about three times in four.
     */
    @Expose
    private WeightedList<ResourceLocation> ancientRelicPoolWeights;
    @Expose
    private WeightedList<ResourceLocation> lootPoolWeights;

    @Override
    public String getName() {
        return "companion_relics";
    }

    @Override
    protected void reset() {
        this.pools = new LinkedHashMap<>();
        // Each default cascade pool holds two equally weighted entries; the second also rolls the
        // "random_negative" modifier pool, so about half the rolls add a negative modifier.
        this.pools
                .put(
                        VaultMod.id("coin_cascade"),
                        new LevelEntryList<Pool>()
                                .put(
                                        new Pool(
                                                0,
                                                new WeightedList<Entry>()
                                                        .add(new Entry(List.of("the_vault:coin_cascade"), IntRoll.ofConstant(1)), 1)
                                                        .add(new Entry(Arrays.asList("the_vault:coin_cascade", "@the_vault:random_negative"), IntRoll.ofConstant(1)), 1)
                                        )
                                )
                );
        this.pools
                .put(
                        VaultMod.id("wooden_cascade"),
                        new LevelEntryList<Pool>()
                                .put(
                                        new Pool(
                                                0,
                                                new WeightedList<Entry>()
                                                        .add(new Entry(List.of("the_vault:wooden_cascade"), IntRoll.ofConstant(2)), 1)
                                                        .add(new Entry(Arrays.asList("the_vault:wooden_cascade", "@the_vault:random_negative"), IntRoll.ofConstant(2)), 1)
                                        )
                                )
                );

        // The ancient pools that ancientRelicPoolWeights picks from hold one ancient entry each, of
        // three or four modifiers rolled from the "companion_modifiers" modifier pool.
        this.pools
                .put(
                        VaultMod.id("ancient_3"),
                        new LevelEntryList<Pool>()
                                .put(
                                        new Pool(
                                                0,
                                                new WeightedList<Entry>()
                                                        .add(new Entry(Collections.nCopies(3, "@the_vault:companion_modifiers"), IntRoll.ofUniform(1, 2), true), 1)
                                        )
                                )
                );
        this.pools
                .put(
                        VaultMod.id("ancient_4"),
                        new LevelEntryList<Pool>()
                                .put(
                                        new Pool(
                                                0,
                                                new WeightedList<Entry>()
                                                        .add(new Entry(Collections.nCopies(4, "@the_vault:companion_modifiers"), IntRoll.ofUniform(1, 2), true), 1)
                                        )
                                )
                );

        this.lootMinLevel = 50;
        // The maps are cleared rather than replaced, and clearing is what drops blocks that a
        // loaded file added, because set only overwrites the blocks it is given.
        this.relicChances.clear();
        // A zero chance is written explicitly, which reads the same as leaving the block out.
        this.set(ModBlocks.WOODEN_CHEST, 0, this.relicChances);
        this.set(ModBlocks.GILDED_CHEST, 0.2F, this.relicChances);
        this.set(ModBlocks.LIVING_CHEST, 0, this.relicChances);
        this.set(ModBlocks.ORNATE_CHEST, 0.5F, this.relicChances);
        this.set(ModBlocks.ORNATE_STRONGBOX, 0.5F, this.relicChances);
        this.set(ModBlocks.GILDED_STRONGBOX, 0.2F, this.relicChances);
        this.set(ModBlocks.LIVING_STRONGBOX, 0, this.relicChances);
        this.set(ModBlocks.ORNATE_BARREL, 0.5F, this.relicChances);
        this.set(ModBlocks.GILDED_BARREL, 0.2F, this.relicChances);
        this.set(ModBlocks.LIVING_BARREL, 0, this.relicChances);
        this.set(ModBlocks.WOODEN_BARREL, 0, this.relicChances);

        // Uses the same per-block values as relicChances.
        this.particleChances.clear();
        this.set(ModBlocks.WOODEN_CHEST, 0, this.particleChances);
        this.set(ModBlocks.GILDED_CHEST, 0.2F, this.particleChances);
        this.set(ModBlocks.LIVING_CHEST, 0F, this.particleChances);
        this.set(ModBlocks.ORNATE_CHEST, 0.5F, this.particleChances);
        this.set(ModBlocks.ORNATE_STRONGBOX, 0.5F, this.particleChances);
        this.set(ModBlocks.GILDED_STRONGBOX, 0.2F, this.particleChances);
        this.set(ModBlocks.LIVING_STRONGBOX, 0F, this.particleChances);
        this.set(ModBlocks.ORNATE_BARREL, 0.5F, this.particleChances);
        this.set(ModBlocks.GILDED_BARREL, 0.2F, this.particleChances);
        this.set(ModBlocks.LIVING_BARREL, 0F, this.particleChances);
        this.set(ModBlocks.WOODEN_BARREL, 0, this.particleChances);

        // Ancient relics are far rarer: 1% from gilded containers, 2% from ornate ones, zero
        // elsewhere.
        this.ancientRelicChances.clear();
        this.set(ModBlocks.WOODEN_CHEST, 0, this.ancientRelicChances);
        this.set(ModBlocks.GILDED_CHEST, 0.01F, this.ancientRelicChances);
        this.set(ModBlocks.LIVING_CHEST, 0, this.ancientRelicChances);
        this.set(ModBlocks.ORNATE_CHEST, 0.02F, this.ancientRelicChances);
        this.set(ModBlocks.ORNATE_STRONGBOX, 0.02F, this.ancientRelicChances);
        this.set(ModBlocks.GILDED_STRONGBOX, 0.01F, this.ancientRelicChances);
        this.set(ModBlocks.LIVING_STRONGBOX, 0, this.ancientRelicChances);
        this.set(ModBlocks.ORNATE_BARREL, 0.02F, this.ancientRelicChances);
        this.set(ModBlocks.GILDED_BARREL, 0.01F, this.ancientRelicChances);
        this.set(ModBlocks.LIVING_BARREL, 0, this.ancientRelicChances);
        this.set(ModBlocks.WOODEN_BARREL, 0, this.ancientRelicChances);

        // Equal weights, so each cascade pool is picked about half the time.
        this.lootPoolWeights = new WeightedList<>();
        this.lootPoolWeights.add(VaultMod.id("wooden_cascade"), 1);
        this.lootPoolWeights.add(VaultMod.id("coin_cascade"), 1);

        this.ancientRelicPoolWeights = new WeightedList<>();
        this.ancientRelicPoolWeights.add(VaultMod.id("ancient_3"), 3);
        this.ancientRelicPoolWeights.add(VaultMod.id("ancient_4"), 1);
    }

    /**
     * Each step can end the chain with empty: an id that is not in pools, no Pool for the level,
     * or nothing from the weighted pick. Otherwise the same random also rolls the entry's modifier
     * pools.
     */
    public Optional<CompanionRelicsConfig.ResolvedEntry> generate(ResourceLocation id, int level, RandomSource random) {
        return Optional.ofNullable(this.pools.get(id))
                .flatMap(p -> p.getForLevel(level))
                .flatMap(pool -> pool.pool.getRandom(random))
                .map(entry -> entry.resolve(level, random));
    }

    /**
     * Takes the highest model getMax over every Entry of every Pool in every pool id, and falls
     * back to 0 when there are no entries at all.
     */
    public int getMaxModels() {
        return this.pools
                .values()
                .stream()
                .flatMap(Collection::stream)
                .flatMap(pool -> pool.pool.entrySet().stream())
                .mapToInt(entry -> entry.getKey().model.getMax())
                .max()
                .orElse(0);
    }

    /**
     * The +1 lets the highest model itself be returned when nextInt's bound is exclusive, giving
     * indices 0 to getMaxModels.
     */
    public int getRandomModel(RandomSource random) {
        return random.nextInt(this.getMaxModels() + 1);
    }

    /**
     * Writes the same chance for every VaultRarity and creates the block's inner map on first use.
     */
    private void set(Block block, double chance, Map<Block, Map<VaultRarity, Double>> mapOut) {
        for (VaultRarity value : VaultRarity.values()) {
            mapOut.computeIfAbsent(block, block1 -> new LinkedHashMap<>())
                    .put(value, chance);
        }
    }

    /**
     * An unknown block falls back to an empty map, so both a missing block and a missing rarity
     * give 0.0.
     */
    public double getRelicChestChance(Block block, VaultRarity rarity) {
        return this.relicChances.getOrDefault(block, Collections.emptyMap()).getOrDefault(rarity, 0.0);
    }

    public int getRelicMinLevel() {
        return lootMinLevel;
    }

    public double getParticleChance(Block block, VaultRarity rarity) {
        return this.particleChances.getOrDefault(block, Collections.emptyMap()).getOrDefault(rarity, 0.0);
    }

    /**
     * Unlike generate, this needs id to be a key of pools; otherwise get returns null and the call
     * throws NullPointerException.
     */
    public Optional<CompanionRelicsConfig.ResolvedEntry> getEntry(ResourceLocation id, int level, RandomSource random) {
        return this.pools
                .get(id)
                .getForLevel(level)
                .flatMap(pool -> pool.pool.getRandom(random))
                .map(entry -> entry.resolve(level, random));
    }

    public double getAncientRelicChance(Block block, VaultRarity rarity) {
        return this.ancientRelicChances.getOrDefault(block, Collections.emptyMap())
                .getOrDefault(rarity, 0.0);
    }

    public int getAncientRelicMinLevel() {
        return this.ancientRelicMinLevel;
    }

    /**
     * The model is rolled here and not in resolve, so two stacks made from one ResolvedEntry can
     * get different models. The ancient and greed flags are only written when true.
     */
    public ItemStack createRelicStack(CompanionRelicsConfig.ResolvedEntry entry, RandomSource random) {
        ItemStack stack = CompanionRelicItem.create(entry.getModifiers(), entry.getModel().get(random));

        if (entry.isAncient()) {
            CompanionRelicItem.setAncient(stack, true);
        }

        if (entry.isGreed()) {
            CompanionRelicItem.setGreed(stack, true);
        }

        return stack;
    }

    public Optional<ResourceLocation> getRandomLootPool(RandomSource random) {
        return this.lootPoolWeights.getRandom(random);
    }

    /**
     * Empty when lootPoolWeights yields no id or when generate finds nothing for it.
     */
    public Optional<ResolvedEntry> getRandom(int level, RandomSource random) {
        return this.getRandomLootPool(random).flatMap(id -> this.generate(id, level, random));
    }

    public Optional<ResourceLocation> getRandomAncientRelicPool(RandomSource random) {
        return this.ancientRelicPoolWeights.getRandom(random);
    }

    /**
     * Same as getRandom, but draws the pool id from ancientRelicPoolWeights.
     */
    public Optional<ResolvedEntry> getRandomAncientRelic(int level, RandomSource random) {
        return this.getRandomAncientRelicPool(random).flatMap(id -> this.generate(id, level, random));
    }

    /**
     * Modifier strings are either plain modifier ids or "@"-prefixed modifier pool ids; model is
     * kept as an unrolled IntRoll.
     */
    public static class Entry {
        @Expose
        private final List<String> modifiers;
        @Expose
        private final IntRoll model;
        @Expose
        private boolean isAncient = false;
        @Expose
        private boolean isGreed = false;

        /**
         * The parameter order is reversed because List<ResourceLocation> and List<String> erase to
         * the same type, so a second (List, IntRoll) constructor could not exist. ResourceLocation
         * strings cannot start with "@", so entries built this way hold only plain ids.
         */
        public Entry(IntRoll model, List<ResourceLocation> modifiers) {
            this(modifiers.stream().map(ResourceLocation::toString).toList(), model);
        }

        /**
         * The ancient and greed flags stay false.
         */
        public Entry(List<String> modifiers, IntRoll model) {
            this.modifiers = modifiers;
            this.model = model;
        }

        public Entry(List<String> modifiers, IntRoll model, boolean isAncient) {
            this.modifiers = modifiers;
            this.model = model;
            this.isAncient = isAncient;
        }

        public Entry(List<String> modifiers, IntRoll model, boolean isAncient, boolean isGreed) {
            this.modifiers = modifiers;
            this.model = model;
            this.isAncient = isAncient;
            this.isGreed = isGreed;
        }

        public boolean isAncient() {
            return isAncient;
        }

        public boolean isGreed() {
            return isGreed;
        }

        public CompanionRelicsConfig.ResolvedEntry resolve(int level, RandomSource random) {
            List<ResourceLocation> resolved = new ArrayList<>();

            for (String id : this.modifiers) {
                // "@" marks a modifier pool to roll from instead of a single modifier id
                if (id.startsWith("@")) {
                    // substring(1) drops the "@" before parsing.
                    ResourceLocation poolId = ResourceLocation.parse(id.substring(1));
                    List<VaultModifier<?>> pool = ModConfigs.VAULT_MODIFIER_POOLS.getRandom(poolId, level, random);

                    if (pool != null) {
                        for (VaultModifier<?> modifier : pool) {
                            resolved.add(modifier.getId());
                        }
                    } else {
                        VaultMod.LOGGER.error("Unknown companion relic modifier pool: {}", poolId);
                    }
                } else {
                    resolved.add(ResourceLocation.parse(id));
                }
            }

            // The model is passed on unrolled; createRelicStack rolls it.
            return new CompanionRelicsConfig.ResolvedEntry(resolved, this.model, this.isAncient, this.isGreed);
        }
    }

    /**
     * LevelEntryList reads the level through getLevel; every default pool uses level 0.
     */
    public static class Pool implements LevelEntryList.ILevelEntry {
        @Expose
        private final int level;
        @Expose
        private final WeightedList<CompanionRelicsConfig.Entry> pool;

        public Pool(int level, WeightedList<CompanionRelicsConfig.Entry> pool) {
            this.level = level;
            this.pool = pool;
        }

        @Override
        public int getLevel() {
            return this.level;
        }
    }

    /**
     * Holds concrete modifier ids after pool references are expanded, with the model still
     * unrolled.
     */
    public static class ResolvedEntry {
        private final List<ResourceLocation> modifiers;
        private final IntRoll model;
        private final boolean isAncient;
        private final boolean isGreed;

        public ResolvedEntry(List<ResourceLocation> modifiers, IntRoll model, boolean isAncient, boolean isGreed) {
            this.modifiers = modifiers;
            this.model = model;
            this.isAncient = isAncient;
            this.isGreed = isGreed;
        }

        public List<ResourceLocation> getModifiers() {
            return modifiers;
        }

        public IntRoll getModel() {
            return model;
        }

        public boolean isAncient() {
            return isAncient;
        }

        public boolean isGreed() {
            return isGreed;
        }
    }
}
