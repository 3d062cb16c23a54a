/*
 * Works out drop odds by walking a loot pool tree depth-first. At each level the chance of
 * reaching a node is multiplied by its weight over the pool's total, and every reachable item leaf
 * is handed to a visitor with that chance. chanceOfEachItem sums those chances per item key within
 * one table entry and turns each sum into a miss chance over the entry's roll. It then multiplies
 * the miss chances of all entries together, treating them as independent. pickShareOf and
 * expectationOver split the work in two: first one item's per-pick share, then its expected count
 * and hit chance over a scaled, capped number of draws. Reference entries are followed into other
 * pools, and a stack of the references on the current path catches cycles.
 */
package selnenor.vault.core.world.loot;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.LootPoolKey;
import selnenor.vault.core.util.WeightedTree;
import selnenor.vault.core.world.loot.entry.CrystalLootEntry;
import selnenor.vault.core.world.loot.entry.ItemLootEntry;
import selnenor.vault.core.world.loot.entry.ReferenceLootEntry;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.init.ModItems;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The drop odds of a {@link LootTable}: each entry rolls its pool, and each roll runs down the tree
 * of pools and forks by their relative weights.
 */
public final class LootTableOdds {

    /**
     * Count given to crystal leaves, which carry no count of their own.
     */
    private static final IntRoll ONE = IntRoll.ofConstant(1);

    private LootTableOdds() {
    }

    /**
     * The chance that the table drops at least one of an item. Items are grouped by {@code key},
     * which is the item's registry name followed by its NBT.
     */
    public record ItemOdds(String key, ItemStack stack, double chance) {
    }

    /**
     * The chance that every draw of the given roll misses, when each draw picks the item with the
     * given chance.
     */
    public static double missChanceOver(IntRoll rolls, double pickChance) {
        // No quantity scaling and no cap, so each roll value is a whole number of draws; a
        // constant roll of 2 with chance 0.25 gives 0.75 squared, 0.5625.
        return missChanceOver(rolls, 0.0F, Integer.MAX_VALUE, pickChance);
    }

    public static List<ItemOdds> chanceOfEachItem(LootTable table, Version version) {
        Map<String, ItemStack> stacks = new LinkedHashMap<>();
        // The chance that every one of an item's chances is missed, across all the entries.
        // An item missed by one entry can still be rolled by another.
        Map<String, Double> missedChance = new HashMap<>();

        for (LootTable.Entry entry : table.getEntries()) {
            // Summed pick chance per item key for this entry alone; a key reached through several
            // branches adds up, since one pick lands on at most one leaf.
            Map<String, Double> chance = new LinkedHashMap<>();

            walk(entry.getPool(), version, 1, new ArrayDeque<>(), (item, nbt, count, contribution) -> {
                // Leaves of Items.f_41852_ are left out of the odds entirely.
                if (item == Items.f_41852_) {
                    return;
                }

                // The NBT's text form is appended, so a leaf without NBT gets "null" after the
                // name, and the same item with different NBT gets its own key.
                String key = item.getRegistryName() + "" + nbt;
                stacks.computeIfAbsent(key, ignored -> stackOf(item, nbt));
                chance.merge(key, contribution, Double::sum);
            });

            // The value passed on is the summed pick chance, which missChanceOver turns into the
            // chance that all this entry's rolls skip the item. Example: misses of 0.4375 and 0.5
            // from two entries leave 0.21875, so a drop chance of 0.78125.
            chance.forEach((key, missChance) -> missedChance.merge(key,
                    missChanceOver(entry.getRoll(), 0.0F, Integer.MAX_VALUE, missChance),
                    (one, two) -> one * two));
        }

        List<ItemOdds> odds = new ArrayList<>();
        // Every key in stacks also got a miss chance above, so the 1.0 default, which would mean
        // chance 0, only guards the lookup.
        stacks.forEach((key, stack) -> odds.add(new ItemOdds(key, stack, 1.0 - missedChance.getOrDefault(key, 1.0))));

        return odds;
    }

    /**
     * The chance that a single pick of {@code node} lands on {@code item}, and the expected count of
     * that item per pick.
     */
    public static PickShare pickShareOf(Object node, Version version, Item item) {
        PickShare[] totals = {PickShare.NONE};

        walk(node, version, 1, new ArrayDeque<>(), (candidate, nbt, count, pickChance) -> {
            // Matched by item identity only, so leaves with different NBT or counts for the same
            // item all add to one share.
            if (candidate == item) {
                // Each match adds its pick chance to pickChance and pick chance times mean count
                // to expectedCountPerPick; leaves at 0.25 and 0.5 with means 2 and 1 give 0.75 and
                // 1.0.
                totals[0] = totals[0].plusFraction(new PickShare(1, count.getMean()), pickChance);
            }
        });

        return totals[0];
    }

    /**
     * Adds to {@code items} every item the {@code node} can produce, whatever its chance. Unlike
     * {@link #chanceOfEachItem}, this makes no claim about how likely an item is, only that it can
     * show up at all.
     */
    public static void collectItems(Object node, Version version, java.util.Set<Item> items) {
        walk(node, version, 1, new ArrayDeque<>(), (item, nbt, count, pickChance) -> {
            // Leaves under a zero weight still arrive here with chance 0 and are added; only pools
            // whose total weight is not positive are never entered.
            if (item != Items.f_41852_) {
                items.add(item);
            }
        });
    }

    /**
     * The expected count of an item across a roll, and the chance of at least one drop. The number
     * of draws is the roll scaled by {@code itemQuantity} and capped at {@code poolRolls}.
     */
    public static ItemExpectation expectationOver(IntRoll roll, float itemQuantity, int poolRolls, PickShare share) {
        // A share that can never be picked yields no expectation, and no roll averaging is done.
        if (share.pickChance() <= 0) {
            return ItemExpectation.NONE;
        }

        // expectedCountPerPick already folds in the pick chance, so draws times it is the expected
        // count. Example: mean 2, itemQuantity 0.5 and poolRolls 4 give 3 draws, and a share of
        // (0.5, 0.5) expects 1.5 items.
        double rolls = meanDrawsOver(roll, itemQuantity, poolRolls);
        // The hit chance averages over every roll value rather than using the mean, since the miss
        // chance is not linear in the draw count.
        double chance = 1 - missChanceOver(roll, itemQuantity, poolRolls, share.pickChance());

        return new ItemExpectation(rolls * share.expectedCountPerPick(), chance);
    }

    // Averages the scaled, capped draw count over every roll count the roll can produce.
    private static double meanDrawsOver(IntRoll roll, float itemQuantity, int poolRolls) {
        int min = Math.max(0, roll.getMin());
        int max = Math.max(min, roll.getMax());

        double total = 0;

        for (int rolls = min; rolls <= max; rolls++) {
            total += Math.min(rolls * (1 + itemQuantity), poolRolls);
        }

        return total / (max - min + 1);
    }

    // Averages the miss chance over every roll count the roll can produce.
    private static double missChanceOver(IntRoll roll, float itemQuantity, int poolRolls, double pickChance) {
        // Negative minimums count as zero draws, and a maximum below the minimum collapses the
        // range to the single value min.
        int min = Math.max(0, roll.getMin());
        int max = Math.max(min, roll.getMax());

        double total = 0;

        // Each value from min to max counts equally in the average.
        for (int rolls = min; rolls <= max; rolls++) {
            // Scaled draws can be fractional; the fractional part counts as a partial draw.
            double rounds = Math.min(rolls * (1 + itemQuantity), poolRolls);

            double whole = Math.floor(rounds);
            double fraction = rounds - whole;

            // A partial draw of fraction f hits with chance pickChance times f. Example:
            // pickChance 0.5, values 1 to 3, itemQuantity 0.5 and poolRolls 4 give 1.5, 3 and 4
            // draws, misses 0.375, 0.125 and 0.0625, averaging 0.1875.
            total += Math.pow(1 - pickChance, whole) * (1 - pickChance * fraction);
        }

        return total / (max - min + 1);
    }

    public record PickShare(double pickChance, double expectedCountPerPick) {
        public static final PickShare NONE = new PickShare(0, 0);

        /**
         * Combines {@code other} into this as one branch, where {@code fraction} is the chance that
         * the branch is taken at all.
         */
        public PickShare plusFraction(PickShare other, double fraction) {
            return new PickShare(
                    this.pickChance + fraction * other.pickChance,
                    this.expectedCountPerPick + fraction * other.expectedCountPerPick
            );
        }
    }

    public record ItemExpectation(double expectedCount, double chanceOfAtLeastOne) {
        public static final ItemExpectation NONE = new ItemExpectation(0, 0);

        /**
         * Combines {@code other} into this as an independent source of the same item.
         */
        public ItemExpectation and(ItemExpectation other) {
            // The item is missed only if both sources miss: chances 0.5 and 0.2 miss together with
            // 0.5 times 0.8, so 0.6 combined; expected counts just add.
            double missVanilla = (1 - this.chanceOfAtLeastOne) * (1 - other.chanceOfAtLeastOne);

            return new ItemExpectation(
                    this.expectedCount + other.expectedCount,
                    1 - missVanilla
            );
        }

        /**
         * Whether the roll can produce the item at all.
         */
        public boolean isPossible() {
            return this.expectedCount > 0;
        }
    }

    /**
     * pickChance is the chance that one pick of the top node reaches this node; referencesInWalk
     * holds the reference ids on the path from the top down to here.
     */
    private static void walk(Object node, Version version, double pickChance, Deque<ResourceLocation> referencesInWalk, LeafVisitor visitor) {
        if (node instanceof WeightedTree<?> tree) {
            double weightTotal = tree.getChildren().getTotalWeight();
            // A pool whose weights sum to zero or less contributes no leaves.
            if (weightTotal <= 0) {
                return;
            }

            for (Map.Entry<Object, Double> entry : tree.getChildren().entrySet()) {
                // Example: weights 3 and 1 under a node reached with chance 0.5 give the children
                // 0.375 and 0.125.
                double childPickChance = pickChance * entry.getValue() / weightTotal;
                walk(entry.getKey(), version, childPickChance, referencesInWalk, visitor);
            }
        } else if (node instanceof ItemLootEntry item) {
            // Item entries with no item produce no leaf.
            if (item.getItem() != null) {
                visitor.visit(item.getItem(), item.getNbt(), item.getCount(), pickChance);
            }
        } else if (node instanceof CrystalLootEntry) {
            visitor.visit(ModItems.VAULT_CRYSTAL, null, ONE, pickChance);
        } else if (node instanceof ReferenceLootEntry ref) {
            // Only references on the current path count as a cycle; the same pool reached through
            // two sibling branches is walked once per branch.
            if (referencesInWalk.contains(ref.getReferenceId())) {
                throw new IllegalStateException("Loot pool " + ref.getReferenceId() + " refers back to itself through " + referencesInWalk);
            }

            LootPoolKey key = ref.getReference();
            // A missing key, or a key with no pool for this version, is skipped rather than
            // failing the walk.
            if (key == null || key.get(version) == null) {
                return;
            }

            // Pushed before descending and popped after, so the deque always mirrors the current
            // path.
            referencesInWalk.push(ref.getReferenceId());

            Object child = key.get(version);
            walk(child, version, pickChance, referencesInWalk, visitor);

            referencesInWalk.pop();
        } else {
            // Any other node type stops the walk with an exception instead of being ignored.
            throw new IllegalStateException("Loot odds cannot read a loot entry of type " + node.getClass().getName());
        }
    }

    private static ItemStack stackOf(Item item, @Nullable CompoundTag nbt) {
        ItemStack stack = new ItemStack(item);
        if (nbt != null) {
            stack.m_41751_(nbt.m_6426_());
        }
        return stack;
    }

    @FunctionalInterface
    public interface LeafVisitor {
        /**
         * Called once per reachable leaf, with the product of the branch shares along its path.
         */
        void visit(Item item, @Nullable CompoundTag nbt, IntRoll count, double pickChance);
    }
}
