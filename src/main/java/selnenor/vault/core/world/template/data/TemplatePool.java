package selnenor.vault.core.world.template.data;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.util.WeightedTree;
import selnenor.vault.core.world.template.context.TemplatePoolContext;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * A weighted tree of template entries (leaves), nested trees and pools. Drawing walks down the
 * tree by weight; entries whose conditions fail are left out and their modifiers change their
 * weight.
 */
public class TemplatePool extends WeightedTree<TemplateEntry> {

    @Nullable
    private TemplatePoolKey key;

    @Nullable
    public TemplatePoolKey getKey() {
        return this.key;
    }

    public TemplatePool setKey(@Nullable TemplatePoolKey key) {
        this.key = key;
        return this;
    }

    public TemplatePool addLeaf(TemplateEntry entry, double weight) {
        this.children.add(entry, weight);
        return this;
    }

    public TemplatePool addTree(WeightedTree<TemplateEntry> tree, double weight) {
        this.children.add(tree, weight);
        return this;
    }

    /**
     * Draws one entry and flattens it to an entry naming a template; empty when nothing can be
     * drawn.
     */
    public Optional<TemplateEntry> getRandomFlattened(Version version, RandomSource random, @Nullable TemplatePoolContext context) {
        return draw(this, version, random, context, 0);
    }

    /**
     * depth counts the nested trees and the pools of indirect entries walked through so far.
     */
    static Optional<TemplateEntry> draw(WeightedTree<?> tree, Version version, RandomSource random, @Nullable TemplatePoolContext context, int depth) {
        if (depth > 64) {
            VaultMod.LOGGER.error("Template pools nest too deep (a pool refers back to itself?)");
            return Optional.empty();
        }

        WeightedList<Object> choices = new WeightedList<>();

        for (Map.Entry<Object, Double> child : tree.getChildren().entrySet()) {
            double weight = child.getValue();

            if (child.getKey() instanceof BaseTemplateEntry entry) {
                if (!entry.matches(context)) {
                    continue;
                }

                weight = entry.applyMultipliers(weight, context);
            }

            if (weight > 0) {
                choices.add(child.getKey(), weight);
            }
        }

        Optional<Object> picked = choices.getRandom(random);

        if (picked.isEmpty()) {
            return Optional.empty();
        }

        if (picked.get() instanceof WeightedTree<?> nested) {
            return draw(nested, version, random, context, depth + 1);
        }

        if (picked.get() instanceof TemplateEntry entry) {
            try {
                return Optional.of(entry instanceof IndirectTemplateEntry indirect ? indirect.flatten(version, random, context, depth + 1) : entry.flatten(version, random, context));
            } catch (UnsupportedOperationException e) {
                VaultMod.LOGGER.error("Could not draw from template entry " + entry + ": " + e.getMessage());
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    /**
     * Visits every entry of the tree, nested trees included, until the visitor returns false;
     * returns whether every entry was visited.
     */
    public boolean iterate(Predicate<TemplateEntry> visitor) {
        return iterate(this, visitor);
    }

    private static boolean iterate(WeightedTree<?> tree, Predicate<TemplateEntry> visitor) {
        for (Object child : tree.getChildren().keySet()) {
            if (child instanceof WeightedTree<?> nested) {
                if (!iterate(nested, visitor)) {
                    return false;
                }
            } else if (child instanceof TemplateEntry entry && !visitor.test(entry)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The summed weight of the direct children that refer to one of the pools.
     */
    public double getReferenceWeight(Set<net.minecraft.resources.ResourceLocation> pools) {
        double weight = 0.0D;

        for (Map.Entry<Object, Double> child : this.children.entrySet()) {
            if (child.getKey() instanceof IndirectTemplateEntry reference && pools.contains(reference.getReferenceId())) {
                weight += child.getValue();
            }
        }

        return weight;
    }

    /** How often a rerolling pool draws again before it gives up. */
    private static final int MAX_REROLLS = 16;

    /**
     * A pool drawing as this one does, except that a draw landing on an excluded template is drawn
     * again (up to MAX_REROLLS times); empty when every draw was excluded.
     */
    public TemplatePool rerollingTemplates(Predicate<net.minecraft.resources.ResourceLocation> excluded) {
        TemplatePool source = this;
        TemplatePool rerolling = new TemplatePool() {
            @Override
            public Optional<TemplateEntry> getRandomFlattened(Version version, RandomSource random, @Nullable TemplatePoolContext context) {
                for (int attempt = 0; attempt <= MAX_REROLLS; attempt++) {
                    Optional<TemplateEntry> drawn = source.getRandomFlattened(version, random, context);
                    if (drawn.isEmpty() || !excluded.test(drawn.get().getTemplate().getId())) {
                        return drawn;
                    }
                }
                return Optional.empty();
            }
        };
        rerolling.setKey(this.key);
        this.children.forEach(rerolling.children::add);
        return rerolling;
    }

    /**
     * A copy whose direct references to the pools weigh multiplier times as much; empty when no
     * direct child refers to them.
     */
    public Optional<TemplatePool> copyWithBoostedReferences(double multiplier, Set<net.minecraft.resources.ResourceLocation> pools) {
        TemplatePool copy = new TemplatePool().setKey(this.key);
        boolean boosted = false;

        for (Map.Entry<Object, Double> child : this.children.entrySet()) {
            double weight = child.getValue();

            if (child.getKey() instanceof IndirectTemplateEntry reference && pools.contains(reference.getReferenceId())) {
                weight *= multiplier;
                boosted = true;
            }

            copy.children.add(child.getKey(), weight);
        }

        return boosted ? Optional.of(copy) : Optional.empty();
    }
}
