/*
 * Puts scavenger hunt items into chest loot in one vault world and builds hunt goals from the same
 * weighted entries. createGoal picks one weighted entry and scales the required count by that
 * entry's multiplier, after any override. initServer registers a chest-loot listener under the
 * given identifier. The listener passes a stack through several filters and then through
 * createStack and the ITEM_SCAVENGE_TASK event. The filters are the world, the drop position, a
 * probability roll, the chest tile and the drop rule. The resulting stacks are then added to the
 * chest's loot or tossed out beside the chest.
 */
package selnenor.vault.core.vault.objective.scavenger;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.tile.PartialBlockState;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class ChestScavengerTask extends ScavengeTask {
    /** Height above the chest block at which the item spawns. */
    private static final double BESIDE_CHEST_DROP_HEIGHT = 1.0;
    /** Horizontal speed of the hop toward the player who opened the chest. */
    private static final double BESIDE_CHEST_HOP_SPEED = 0.14;
    /** Upward velocity paired with the horizontal hop. */
    private static final double BESIDE_CHEST_LIFT_SPEED = 0.22;
    /** Pickup delay of the dropped item, in ticks. */
    private static final int BESIDE_CHEST_PICKUP_DELAY_TICKS = 10;

    /**
     * Tested against the opened chest's block state and tile NBT together; chests that fail it
     * never yield hunt items, however the roll goes.
     */
    public final TilePredicate target;
    /**
     * Chance per chest opening: a roll at or above it skips the chest, so 0.25 with a roll of 0.3
     * gives nothing, and 1.0 always passes because nextDouble stays below 1.
     */
    public final double probability;
    public final ResourceLocation icon;
    /**
     * Serves both goal creation and drops; each drop draws its own entry, so a dropped item can
     * differ from the entry chosen for the goal.
     */
    public final WeightedList<Entry> entries;

    public ChestScavengerTask(TilePredicate target, double probability, ResourceLocation icon, WeightedList<Entry> entries) {
        this.target = target;
        this.probability = probability;
        this.icon = icon;
        this.entries = entries;
    }

    @Override
    protected Optional<ScavengerGoal> createGoal(int required, RandomSource random, MultiplierOverride override) {
        // If the weighted list yields no entry, no goal is created.
        return this.entries.getRandom(random)
                .map(entry -> {
                    // Negative override results are clamped to zero; with required 10 and
                    // multiplier 1.25 the goal becomes ceil(12.5) = 13, and with 0 it becomes 0.
                    double multiplier = Math.max(0.0D, override.apply(entry.item, entry.multiplier));
                    return new ScavengerGoal((int) Math.ceil(required * multiplier))
                            .put(entry.item, this.icon, entry.color);
                });
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, Object identifier, DropRule dropRule) {
        CommonEvents.CHEST_LOOT_GENERATION.post().register(identifier, data -> {
            // The event fires for every chest, so openings in other worlds are ignored here.
            if (data.getPlayer().f_19853_ != world)
                return;
            if (!dropRule.dropsAt().test(data.getPos()))
                return;
            // Rolled before the tile predicate, with the event's own random.
            if (data.getRandom().nextDouble() >= this.probability)
                return;

            // Wraps the block state and tile entity data so the predicate can match on either.
            PartialTile tile = PartialTile.of(PartialBlockState.of(data.getState()), PartialCompoundNbt.of(data.getTileEntity()));
            if (!this.target.test(tile))
                return;

            // An entry rejected by the drop rule yields nothing for this chest; there is no second
            // draw.
            this.entries.getRandom(data.getRandom())
                    .filter(entry -> dropRule.keeps().test(entry.item))
                    .ifPresent(entry -> {
                        // A mutable list, because ITEM_SCAVENGE_TASK handlers receive it and may
                        // change or add stacks before anything is placed.
                        List<ItemStack> items = new ArrayList<>();
                        items.add(createStack(vault, entry.item, dropRule));
                        CommonEvents.ITEM_SCAVENGE_TASK.invoke(vault, world, data.getPos(), items);
                        // Stacks go either into the world beside the chest or into the chest's
                        // generated loot, never both.
                        if (dropRule.dropsBesideChest()) {
                            items.forEach(stack -> dropBesideChest(world, data.getPos(), data.getPlayer(), stack));
                        } else {
                            data.getLoot().addAll(items);
                        }
                    });
        });
    }

    /**
     * Spawns the item as a world entity on top of the chest and tosses it horizontally toward the
     * player who opened the chest, with a small upward lift.
     */
    private static void dropBesideChest(VirtualWorld world, BlockPos chestPos, ServerPlayer opener, ItemStack stack) {
        // Spawn point is the chest position raised by BESIDE_CHEST_DROP_HEIGHT.
        Vec3 top = Vec3.m_82539_(chestPos).m_82520_(0, BESIDE_CHEST_DROP_HEIGHT, 0);
        // Only the horizontal offset to the opener is kept, so the lift comes solely from
        // BESIDE_CHEST_LIFT_SPEED.
        Vec3 toward = new Vec3(opener.m_20185_() - top.f_82479_, 0, opener.m_20189_() - top.f_82481_);
        // Below a squared length of 1.0E-4 (opener within 0.01 blocks horizontally) the direction
        // cannot be normalised, so there is no horizontal push; with the opener 3 blocks due east
        // the hop is (0.14, 0, 0).
        Vec3 hop = toward.m_82556_() < 1.0E-4
                ? Vec3.f_82478_
                : toward.m_82541_().m_82490_(BESIDE_CHEST_HOP_SPEED);

        var entity = new ItemEntity(world, top.f_82479_, top.f_82480_, top.f_82481_, stack);
        entity.m_20334_(hop.f_82479_, BESIDE_CHEST_LIFT_SPEED, hop.f_82481_);
        entity.m_32010_(BESIDE_CHEST_PICKUP_DELAY_TICKS);
        world.m_7967_(entity);
    }

    /**
     * One weighted choice: the item handed out, the goal count multiplier and the goal's display
     * color.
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
