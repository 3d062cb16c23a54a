/*
 * Drops scavenger hunt items when a player in one vault world mines a generated vault ore. Goal
 * creation matches the other weighted tasks. The mining listener runs at low priority and accepts
 * only vault ore blocks flagged as generated at an allowed position. Whether an ore drops is
 * decided by a random seeded from the vault seed and block coordinates. Which entry drops uses the
 * world's random. Surviving stacks pass through ITEM_SCAVENGE_TASK and pop out at the ore's
 * position.
 */
package selnenor.vault.core.vault.objective.scavenger;

import selnenor.vault.block.VaultOreBlock;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.EventPriority;

public class OreScavengerTask extends ScavengeTask {
    /**
     * Compared against the position-seeded roll, so a given ore block in a given vault either
     * always or never passes.
     */
    public final double probability;
    public final ResourceLocation icon;
    public final WeightedList<Entry> entries;

    public OreScavengerTask(double probability, ResourceLocation icon, WeightedList<Entry> entries) {
        this.probability = probability;
        this.icon = icon;
        this.entries = entries;
    }

    @Override
    protected Optional<ScavengerGoal> createGoal(int required, RandomSource random, MultiplierOverride override) {
        return this.entries.getRandom(random)
                .map(entry -> {
                    double multiplier = Math.max(0.0D, override.apply(entry.item, entry.multiplier));
                    // With required 12 and multiplier 0.75 the goal needs ceil(9.0) = 9.
                    return new ScavengerGoal((int) Math.ceil(required * multiplier))
                            .put(entry.item, this.icon, entry.color);
                });
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, Object identifier, DropRule dropRule) {
        // Low priority lets handlers at normal or higher priority run first for the same break.
        CommonEvents.PLAYER_MINE.register(identifier, EventPriority.LOW, data -> {
            if (data.getPlayer().f_19853_ != world)
                return;

            // Only vault ore blocks count, and only those whose GENERATED state property is true.
            if (!(data.getState().m_60734_() instanceof VaultOreBlock))
                return;
            if (!data.getState().m_61143_(VaultOreBlock.GENERATED))
                return;
            if (!dropRule.dropsAt().test(data.getPos()))
                return;

            // Roll is seeded per block position so it does not depend on who mines the ore
            ChunkRandom random = ChunkRandom.any();
            BlockPos pos = data.getPos();
            // Seed inputs are the vault seed, the block's x, y and z, and a fixed constant, so
            // repeating the break at the same spot repeats the roll.
            random.setBlockSeed(vault.get(Vault.SEED), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), 110307L);

            if (random.nextDouble() >= this.probability)
                return;

            // The entry draw uses the world's random, so which item drops is not tied to the
            // position the way the drop chance is.
            this.entries.getRandom(world.m_5822_())
                    .filter(entry -> dropRule.keeps().test(entry.item))
                    .ifPresent(entry -> {
                        List<ItemStack> items = new ArrayList<>();
                        items.add(createStack(vault, entry.item, dropRule));
                        CommonEvents.ITEM_SCAVENGE_TASK.invoke(vault, world, data.getPos(), items);
                        // Each resulting stack is dropped into the world at the mined ore's
                        // position.
                        items.forEach(stack -> Block.m_49840_(world, pos, stack));
                    });
        });
    }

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
