package selnenor.vault.core.vault.objective.scavenger;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * One source of scavenger hunt items (chests, coin stacks, ores, mobs). It builds goals for a
 * hunt from its weighted entries and, once started in a vault world, hands out hunt items that the
 * drop rule lets through.
 */
public abstract class ScavengeTask {
    /** The share each runner beyond the first adds to a goal's amount. */
    private static final double EXTRA_RUNNER_SHARE = 1.0D / 3.0D;

    /**
     * A goal asking for about required items from this task, the multiplier of the chosen entry
     * passed through the override first. Empty when the task has nothing to offer.
     */
    public Optional<ScavengerGoal> generateGoal(int required, RandomSource random, MultiplierOverride override) {
        return this.createGoal(required, random, override != null ? override : MultiplierOverride.NONE);
    }

    protected abstract Optional<ScavengerGoal> createGoal(int required, RandomSource random, MultiplierOverride override);

    /**
     * Starts handing out hunt items in the world; the event hooks are registered under
     * identifier, so releasing it stops them.
     */
    public abstract void initServer(VirtualWorld world, Vault vault, Object identifier, DropRule dropRule);

    /**
     * A hunt item for the vault: a copy of the entry's stack marked with the vault's id and the
     * drop rule's hunt id.
     */
    protected static ItemStack createStack(Vault vault, ItemStack item, DropRule dropRule) {
        ItemStack stack = item.m_41777_();
        stack.m_41784_().m_128359_("VaultId", vault.get(Vault.ID).toString());
        return ScavengerSharedHunt.markHunt(stack, dropRule.huntId());
    }

    /**
     * How much a goal's amount grows with the party: each runner beyond the first adds a third.
     * One runner (or none) gives 1.0, two 1.33, four 2.0.
     */
    public static double partyAmountFactor(int players) {
        return 1.0D + Math.max(0, players - 1) * EXTRA_RUNNER_SHARE;
    }

    /**
     * Replaces an entry's goal multiplier for a stack, given the entry's own multiplier.
     */
    @FunctionalInterface
    public interface MultiplierOverride {
        MultiplierOverride NONE = (stack, multiplier) -> multiplier;

        double apply(ItemStack stack, double multiplier);
    }

    /**
     * What a hunt accepts: keeps tells which items are still wanted, dropsBesideChest whether
     * chest items are tossed out beside the chest instead of put in its loot, dropsAt where items
     * may appear, dropsFrom which mobs may drop them, and huntId the marker put on each item
     * (empty for none).
     */
    public record DropRule(Predicate<ItemStack> keeps, boolean dropsBesideChest, Predicate<BlockPos> dropsAt,
                           Predicate<Entity> dropsFrom, String huntId) {
        public DropRule(Predicate<ItemStack> keeps, boolean dropsBesideChest) {
            this(keeps, dropsBesideChest, pos -> true, entity -> true, ScavengerSharedHunt.NO_HUNT_ID);
        }
    }
}
