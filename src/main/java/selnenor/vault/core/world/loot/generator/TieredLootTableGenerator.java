package selnenor.vault.core.world.loot.generator;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedTree;
import selnenor.vault.core.world.loot.LootPool;
import selnenor.vault.core.world.loot.LootTable;
import selnenor.vault.core.world.loot.LootTableOdds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Rolls tables whose first entry draws from rarity tiers: its pool holds only nested pools (the
 * tiers), weighted by how common they are. All draws of that entry are split among the tiers at
 * once, by the multinomial chances of TieredLootRarityTables: a uniform number picks the split,
 * taking splits with more draws in rare tiers first, and item rarity pushes the number toward
 * those lucky splits. The other entries roll as usual.
 */
public class TieredLootTableGenerator extends LootTableGenerator {

    private final float itemRarity;

    public TieredLootTableGenerator(Version version, @Nullable LootTableKey key, float itemQuantity, float itemRarity) {
        super(version, key, itemQuantity);
        this.itemRarity = itemRarity;
    }

    @Override
    protected float getItemRarity() {
        return this.itemRarity;
    }

    /**
     * Whether the table's first entry draws from tiers only.
     */
    public static boolean supports(LootTable table) {
        if (table.getEntries().isEmpty()) {
            return false;
        }

        Map<Object, Double> tiers = table.getEntries().get(0).getPool().getChildren();

        if (tiers.size() < 2) {
            return false;
        }

        for (Map.Entry<Object, Double> tier : tiers.entrySet()) {
            if (!(tier.getKey() instanceof WeightedTree<?>) || tier.getValue() <= 0.0D) {
                return false;
            }
        }

        return true;
    }

    static void generateTiered(LootTable table, Version version, RandomSource random, float itemQuantity, float itemRarity, List<ItemStack> items) {
        List<LootTable.Entry> entries = table.getEntries();
        LootTable.Entry first = entries.get(0);
        int draws = Math.min(TieredLootRarityTables.PRECOMPUTED_MAX_ROLLS, scaledDraws(first.getRoll().get(random), itemQuantity, random));
        List<WeightedTree<?>> tiers = new ArrayList<>();
        double[] weights = new double[first.getPool().getChildren().size()];
        int index = 0;

        for (Map.Entry<Object, Double> tier : first.getPool().getChildren().entrySet()) {
            tiers.add((WeightedTree<?>) tier.getKey());
            weights[index++] = tier.getValue();
        }

        double target = Math.pow(random.nextDouble(), 1.0D + Math.max(0.0F, itemRarity));
        int[] split = pickSplit(weights, draws, target);

        for (int tier = 0; tier < split.length; tier++) {
            for (int i = 0; i < split[tier]; i++) {
                LootPool.getRandomFlat(tiers.get(tier), version, random).ifPresent(loot -> loot.getStack(random).stream()
                        .filter(stack -> !stack.m_41619_()).forEach(items::add));
            }
        }

        for (LootTable.Entry entry : entries.subList(1, entries.size())) {
            int count = scaledDraws(entry.getRoll().get(random), itemQuantity, random);

            for (int i = 0; i < count; i++) {
                entry.getPool().getRandomFlat(version, random).ifPresent(loot -> loot.getStack(random).stream()
                        .filter(stack -> !stack.m_41619_()).forEach(items::add));
            }
        }
    }

    /**
     * The split whose running total (luckiest splits first) is the first to reach the target.
     */
    private static int[] pickSplit(double[] weights, int draws, double target) {
        int[] best = new int[weights.length];
        double[] bestChance = {Double.MAX_VALUE};
        int[] current = new int[weights.length];
        visit(weights, draws, target, current, 0, draws, best, bestChance);

        if (bestChance[0] == Double.MAX_VALUE) {
            // Rounding left the target just above every total: take the last split.
            best = new int[weights.length];
            int common = 0;

            for (int i = 1; i < weights.length; i++) {
                if (weights[i] > weights[common]) {
                    common = i;
                }
            }

            best[common] = draws;
        }

        return best;
    }

    private static void visit(double[] weights, int draws, double target, int[] current, int tier, int left, int[] best, double[] bestChance) {
        if (tier == weights.length - 1) {
            current[tier] = left;
            double chance = TieredLootRarityTables.cumulativeChance(weights, draws, current);

            if (chance >= target && chance < bestChance[0]) {
                bestChance[0] = chance;
                System.arraycopy(current, 0, best, 0, current.length);
            }

            return;
        }

        for (int count = 0; count <= left; count++) {
            current[tier] = count;
            visit(weights, draws, target, current, tier + 1, left - count, best, bestChance);
        }
    }

    /**
     * How many of the item a roll of the table gives on average, and the chance of at least one,
     * with at most maxRolls draws per entry. Item rarity is counted by evening out the tier
     * weights (a weight w counts as w to the power 1 / (1 + rarity)).
     */
    public static LootTableOdds.ItemExpectation expectationOf(LootTable table, Version version, Item item, float itemQuantity, float itemRarity, int maxRolls) {
        LootTableOdds.ItemExpectation result = LootTableOdds.ItemExpectation.NONE;
        boolean tiered = supports(table);

        for (int i = 0; i < table.getEntries().size(); i++) {
            LootTable.Entry entry = table.getEntries().get(i);
            LootTableOdds.PickShare share;

            if (i == 0 && tiered) {
                double total = 0.0D;
                List<double[]> parts = new ArrayList<>();

                for (Map.Entry<Object, Double> tier : entry.getPool().getChildren().entrySet()) {
                    double weight = Math.pow(tier.getValue(), 1.0D / (1.0D + Math.max(0.0F, itemRarity)));
                    LootTableOdds.PickShare tierShare = LootTableOdds.pickShareOf(tier.getKey(), version, item);
                    parts.add(new double[] {weight, tierShare.pickChance(), tierShare.expectedCountPerPick()});
                    total += weight;
                }

                share = LootTableOdds.PickShare.NONE;

                for (double[] part : parts) {
                    share = share.plusFraction(new LootTableOdds.PickShare(part[1], part[2]), part[0] / total);
                }
            } else {
                share = LootTableOdds.pickShareOf(entry.getPool(), version, item);
            }

            result = result.and(LootTableOdds.expectationOver(entry.getRoll(), itemQuantity, maxRolls, share));
        }

        return result;
    }
}
