package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.altar.AltarInfusionRecipe;
import selnenor.vault.altar.RequiredItems;
import selnenor.vault.config.altar.entry.AltarIngredientEntry;
import selnenor.vault.config.entry.LevelEntryMap;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.VaultCrystalGrade;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.util.data.WeightedList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * What the vault altar asks for to make a crystal. From each vault level on, a map of pools (one
 * altar pillar each) to weighted ingredients; each ingredient is a set of accepted items and an
 * amount range. From the altar's exotic choice level on, a pillar may also offer an exotic option
 * from the exotic table, which costs other items but adds crystal capacity and time.
 */
public class VaultAltarIngredientsConfig extends Config {

    @Expose
    private LevelEntryMap<Map<String, WeightedList<AltarIngredientEntry>>> LEVELS;
    @Expose
    private LevelEntryMap<Map<String, WeightedList<AltarIngredientEntry>>> EXOTIC_LEVELS;

    @Override
    public String getName() {
        return "vault_altar_ingredients";
    }

    @Override
    protected void reset() {
        this.LEVELS = new LevelEntryMap<>();
        Map<String, WeightedList<AltarIngredientEntry>> start = new LinkedHashMap<>();
        start.put("gems", pool(
            entry(16, 32, ModItems.LARIMAR_GEM), entry(16, 32, ModItems.BENITOITE_GEM),
            entry(16, 32, ModItems.XENIUM_GEM), entry(16, 32, ModItems.ASHIUM_GEM)));
        start.put("scrap", pool(entry(32, 64, ModItems.VAULT_SCRAP)));
        start.put("rare_gems", pool(
            entry(8, 16, ModItems.TUBIUM_GEM), entry(8, 16, ModItems.UPALINE_GEM),
            entry(8, 16, ModItems.BOMIGNITE_GEM), entry(8, 16, ModItems.GORGINITE_GEM)));
        start.put("soul", pool(entry(4, 12, ModItems.SOUL_SHARD)));
        this.LEVELS.add(0, start);
        Map<String, WeightedList<AltarIngredientEntry>> later = new LinkedHashMap<>();
        later.put("gems", pool(
            entry(32, 48, ModItems.TUBIUM_GEM), entry(32, 48, ModItems.UPALINE_GEM),
            entry(32, 48, ModItems.BOMIGNITE_GEM), entry(32, 48, ModItems.GORGINITE_GEM)));
        later.put("scrap", pool(entry(64, 128, ModItems.VAULT_SCRAP)));
        later.put("rare_gems", pool(
            entry(16, 24, ModItems.SPARKLETINE_GEM), entry(16, 24, ModItems.PETZANITE_GEM),
            entry(16, 24, ModItems.ISKALLIUM_GEM), entry(16, 24, ModItems.PUFFIUM_GEM)));
        later.put("soul", pool(entry(8, 24, ModItems.SOUL_SHARD)));
        this.LEVELS.add(50, later);

        this.EXOTIC_LEVELS = new LevelEntryMap<>();
        Map<String, WeightedList<AltarIngredientEntry>> exotic = new LinkedHashMap<>();
        exotic.put("gems", pool(entry(2, 4, ModItems.BLACK_OPAL_GEM), entry(2, 4, ModItems.ECHO_GEM)));
        exotic.put("scrap", pool(entry(1, 2, ModItems.VAULT_PLATING)));
        exotic.put("rare_gems", pool(entry(1, 2, ModItems.PAINITE_GEM)));
        exotic.put("soul", pool(entry(1, 1, ModItems.ALEXANDRITE_GEM)));
        this.EXOTIC_LEVELS.add(0, exotic);
    }

    private static AltarIngredientEntry entry(int min, int max, Item item) {
        return new AltarIngredientEntry(new ArrayList<>(List.of(new ItemStack(item))), min, max, 1.0);
    }

    @SafeVarargs
    private static <T> WeightedList<T> pool(T... entries) {
        WeightedList<T> pool = new WeightedList<>();
        for (T entry : entries) {
            pool.add(entry, 1);
        }
        return pool;
    }

    @Override
    protected boolean isValid() {
        return this.LEVELS != null && this.EXOTIC_LEVELS != null;
    }

    public LevelEntryMap<Map<String, WeightedList<AltarIngredientEntry>>> getLEVELS() {
        return this.LEVELS;
    }

    public LevelEntryMap<Map<String, WeightedList<AltarIngredientEntry>>> getExoticLevels() {
        return this.EXOTIC_LEVELS;
    }

    /**
     * One line per pool of the player's level. A pool avoids the items its line asked for in the
     * last crystal when it has another choice. From the exotic choice level on, each pool that the
     * exotic table also has offers an exotic option.
     */
    public List<RequiredItems> getIngredients(ServerPlayer player, BlockPos altarPos, @Nullable AltarInfusionRecipe lastRecipe) {
        int level = SidedHelper.getVaultLevel(player);
        Random random = new Random(player.m_183503_().f_46441_.nextLong());
        List<RequiredItems> lines = this.roll(this.LEVELS, level, lastRecipe, random);
        VaultAltarConfig altar = ModConfigs.VAULT_ALTAR;
        if (altar == null || level < altar.EXOTIC_CHOICE_MIN_LEVEL) {
            return lines;
        }
        Map<String, WeightedList<AltarIngredientEntry>> exoticPools = this.EXOTIC_LEVELS.getForLevel(level).orElse(Map.of());
        for (RequiredItems line : lines) {
            WeightedList<AltarIngredientEntry> exoticPool = exoticPools.get(line.getPoolId());
            if (exoticPool == null) {
                continue;
            }
            rollLine(line.getPoolId(), exoticPool, Set.of(), random).ifPresent(option ->
                line.openExoticChoice(option, VaultCrystalGrade.exoticCapacityBonus(1), VaultCrystalGrade.exoticTimeGainSeconds(1)));
        }
        return lines;
    }

    /** One line per pool of the player's level, without exotic options. */
    public List<RequiredItems> getPlainIngredients(ServerPlayer player, @Nullable AltarInfusionRecipe lastRecipe) {
        Random random = new Random(player.m_183503_().f_46441_.nextLong());
        return this.roll(this.LEVELS, SidedHelper.getVaultLevel(player), lastRecipe, random);
    }

    /**
     * A new line for the same pool that asks for other items than the current one. Empty when the
     * pool is gone at the player's level or has nothing else.
     */
    public Optional<RequiredItems> rerollLine(ServerPlayer player, RequiredItems line, @Nullable AltarInfusionRecipe lastRecipe) {
        int level = SidedHelper.getVaultLevel(player);
        WeightedList<AltarIngredientEntry> pool = this.LEVELS.getForLevel(level).map(pools -> pools.get(line.getPoolId())).orElse(null);
        if (pool == null) {
            return Optional.empty();
        }
        Random random = new Random(player.m_183503_().f_46441_.nextLong());
        return rollLine(line.getPoolId(), pool, RequiredItems.itemSetOf(line.getItems()), random);
    }

    private List<RequiredItems> roll(LevelEntryMap<Map<String, WeightedList<AltarIngredientEntry>>> table, int level,
                                     @Nullable AltarInfusionRecipe lastRecipe, Random random) {
        List<RequiredItems> lines = new ArrayList<>();
        Map<String, WeightedList<AltarIngredientEntry>> pools = table.getForLevel(level).orElse(Map.of());
        pools.forEach((poolId, pool) -> {
            Set<Item> lastItems = Set.of();
            if (lastRecipe != null) {
                for (RequiredItems last : lastRecipe.getRequiredItems()) {
                    if (last.getPoolId().equals(poolId)) {
                        lastItems = RequiredItems.itemSetOf(last.getItems());
                    }
                }
            }
            Optional<RequiredItems> line = rollLine(poolId, pool, lastItems, random);
            if (line.isEmpty() && !lastItems.isEmpty()) {
                // Only the last crystal's items were left: asking for them again beats a gap.
                line = rollLine(poolId, pool, Set.of(), random);
            }
            line.ifPresent(lines::add);
        });
        return lines;
    }

    /** Draws an ingredient whose items are not exactly the avoided set, and rolls its amount. */
    private static Optional<RequiredItems> rollLine(String poolId, WeightedList<AltarIngredientEntry> pool, Set<Item> avoid, Random random) {
        WeightedList<AltarIngredientEntry> candidates = new WeightedList<>();
        for (WeightedList.Entry<AltarIngredientEntry> entry : pool) {
            List<ItemStack> items = entry.value.getItems();
            if (!items.isEmpty() && (avoid.isEmpty() || !RequiredItems.itemSetOf(items).equals(avoid))) {
                candidates.add(entry.value, entry.weight);
            }
        }
        AltarIngredientEntry picked = candidates.getRandom(random);
        if (picked == null) {
            return Optional.empty();
        }
        int amount = Math.max(1, (int) Math.round(picked.getAmount() * (picked.getScale() <= 0.0 ? 1.0 : picked.getScale())));
        return Optional.of(new RequiredItems(poolId, picked.getItems(), amount));
    }
}
