package selnenor.vault.core.world.loot;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedTree;
import selnenor.vault.core.world.loot.entry.LootEntry;

import java.util.Map;
import java.util.Optional;

/**
 * A weighted tree of loot entries (leaves) and nested pools or trees.
 */
public class LootPool extends WeightedTree<LootEntry> {

    public LootPool addLeaf(LootEntry entry, double weight) {
        this.children.add(entry, weight);
        return this;
    }

    public LootPool addTree(WeightedTree<LootEntry> tree, double weight) {
        this.children.add(tree, weight);
        return this;
    }

    /**
     * Walks down the tree by weight to one entry and flattens it (references are resolved);
     * empty when nothing can be drawn.
     */
    public Optional<LootEntry> getRandomFlat(Version version, RandomSource random) {
        return draw(this, version, random, 0);
    }

    /**
     * Draws from any tree of loot entries the way a pool does.
     */
    public static Optional<LootEntry> getRandomFlat(WeightedTree<?> tree, Version version, RandomSource random) {
        return draw(tree, version, random, 0);
    }

    private static Optional<LootEntry> draw(WeightedTree<?> tree, Version version, RandomSource random, int depth) {
        if (depth > 64) {
            VaultMod.LOGGER.error("Loot pools nest too deep (a pool refers back to itself?)");
            return Optional.empty();
        }

        double total = 0.0D;

        for (double weight : tree.getChildren().values()) {
            total += Math.max(0.0D, weight);
        }

        if (total <= 0.0D) {
            return Optional.empty();
        }

        double pick = random.nextDouble() * total;

        for (Map.Entry<Object, Double> child : tree.getChildren().entrySet()) {
            pick -= Math.max(0.0D, child.getValue());

            if (pick < 0.0D) {
                if (child.getKey() instanceof WeightedTree<?> nested) {
                    return draw(nested, version, random, depth + 1);
                }

                if (child.getKey() instanceof LootEntry entry) {
                    return Optional.ofNullable(entry.flatten(version, random));
                }

                return Optional.empty();
            }
        }

        return Optional.empty();
    }
}
