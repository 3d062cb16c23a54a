/*
 * Adds scavenger hunt items to coin stack loot in one vault world and builds goals from the same
 * weighted entries. Goal creation matches the chest task: one weighted entry, with the required
 * count scaled by its clamped multiplier. The loot listener checks the world, the drop position
 * and a probability roll, then draws an entry and keeps it only if the drop rule allows it. The
 * stack from createStack always goes straight into the event's loot. ITEM_SCAVENGE_TASK then
 * receives the whole loot list, not just the new stack.
 */
package selnenor.vault.core.vault.objective.scavenger;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class CoinStacksScavengerTask extends ScavengeTask {
    /**
     * A roll at or above this value skips the coin stack; 1.0 always passes.
     */
    public final double probability;
    public final ResourceLocation icon;
    public final WeightedList<Entry> entries;

    public CoinStacksScavengerTask(double probability, ResourceLocation icon, WeightedList<Entry> entries) {
        this.probability = probability;
        this.icon = icon;
        this.entries = entries;
    }

    @Override
    protected Optional<ScavengerGoal> createGoal(int required, RandomSource random, MultiplierOverride override) {
        return this.entries.getRandom(random)
                .map(entry -> {
                    double multiplier = Math.max(0.0D, override.apply(entry.item, entry.multiplier));
                    // With required 8 and multiplier 0.5 the goal needs ceil(4.0) = 4; a negative
                    // override clamps to a goal of 0.
                    return new ScavengerGoal((int) Math.ceil(required * multiplier))
                            .put(entry.item, this.icon, entry.color);
                });
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, Object identifier, DropRule dropRule) {
        CommonEvents.COIN_STACK_LOOT_GENERATION.post().register(identifier, data -> {
            if (data.getPlayer().f_19853_ != world)
                return;
            if (!dropRule.dropsAt().test(data.getPos()))
                return;
            // Rolled with the event's random, after the world and position checks.
            if (data.getRandom().nextDouble() >= this.probability)
                return;

            // A rejected entry yields nothing; there is no re-draw.
            this.entries.getRandom(data.getRandom())
                    .filter(entry -> dropRule.keeps().test(entry.item))
                    .ifPresent(entry -> {
                        data.getLoot().add(createStack(vault, entry.item, dropRule));
                        // Handlers see and may alter every stack in this coin stack's loot,
                        // including items that are not hunt items.
                        CommonEvents.ITEM_SCAVENGE_TASK.invoke(vault, world, data.getPos(), data.getLoot());
                    });
        });
    }

    /**
     * One weighted choice: the item, its goal multiplier and its display color.
     */
    public static class Entry {
        public final ItemStack item;
        public final double multiplier;
        public final int color;

        public Entry(ItemStack item, double multiplier, int color) {
            this.item = item;
            this.multiplier = multiplier;
            this.color = color;
        }
    }
}
