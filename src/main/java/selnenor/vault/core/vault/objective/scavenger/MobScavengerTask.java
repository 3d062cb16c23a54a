/*
 * Drops scavenger hunt items from mobs killed in one vault world. Each entry names the item and a
 * group of entity predicates that decides which mobs may drop it. createGoal picks uniformly from
 * all entries, ignoring groups. The drop listener picks uniformly only among entries whose group
 * matches the killed entity. Surviving stacks pass through ITEM_SCAVENGE_TASK and are appended to
 * the death drops as item entities at the mob's position.
 */
package selnenor.vault.core.vault.objective.scavenger;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public class MobScavengerTask extends ScavengeTask {
    public final double probability;
    public final ResourceLocation icon;
    /**
     * One color for every goal this task creates; entries carry no color of their own.
     */
    public final int color;
    /**
     * Backed by the constructor's varargs array through Arrays.asList, so its size is fixed.
     */
    public final List<Entry> entries;

    public MobScavengerTask(double probability, ResourceLocation icon, int color, Entry... entries) {
        this.probability = probability;
        this.icon = icon;
        this.color = color;
        this.entries = Arrays.asList(entries);
    }

    @Override
    protected Optional<ScavengerGoal> createGoal(int required, RandomSource random, MultiplierOverride override) {
        // Uniform pick over all entries, with no weights and no group check.
        Entry entry = this.entries.get(random.nextInt(this.entries.size()));
        // An entry's own icon, when set, overrides the task icon for its goal.
        ResourceLocation icon = entry.icon != null ? entry.icon : this.icon;
        // With required 5 and multiplier 1.5 the goal needs ceil(7.5) = 8.
        double multiplier = Math.max(0.0D, override.apply(entry.item, entry.multiplier));

        return Optional.of(new ScavengerGoal((int) Math.ceil(required * multiplier))
                .put(entry.item, icon, this.color));
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, Object identifier, DropRule dropRule) {
        CommonEvents.ENTITY_DROPS.register(identifier, data -> {
            LivingEntity entity = data.getEntityLiving();
            if (entity.f_19853_ != world)
                return;
            // Both the mob's block position and the mob itself must pass the drop rule.
            if (!dropRule.dropsAt().test(entity.m_142538_()) || !dropRule.dropsFrom().test(entity))
                return;
            // The roll uses the world's random, not a random carried by the event.
            if (world.m_5822_().nextDouble() >= this.probability)
                return;

            // With entries A (zombie), B (zombie or skeleton) and C (spider), a killed skeleton
            // yields candidates [B]; a mob matching no group yields no drop.
            List<Entry> candidates = this.entries.stream()
                    .filter(entry -> entry.group.stream().anyMatch(predicate -> predicate.test(entity)))
                    .toList();
            if (candidates.isEmpty())
                return;

            Entry entry = candidates.get(world.m_5822_().nextInt(candidates.size()));
            // The keep check comes after the pick, so a rejected entry ends the drop instead of
            // falling back to another candidate.
            if (!dropRule.keeps().test(entry.item))
                return;

            ItemStack stack = createStack(vault, entry.item, dropRule);

            // A mutable list, since ITEM_SCAVENGE_TASK handlers may change or add stacks.
            List<ItemStack> stacks = new ArrayList<>();
            stacks.add(stack);
            CommonEvents.ITEM_SCAVENGE_TASK.invoke(vault, world, entity.m_142538_(), stacks);

            for (ItemStack itemStack : stacks) {
                // Every resulting stack spawns at the mob's exact coordinates, not its block
                // position.
                ItemEntity item = new ItemEntity(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), itemStack);
                data.getDrops().add(item);
            }
        });
    }

    public static class Entry {
        public final ItemStack item;
        public final double multiplier;
        /**
         * An entity qualifies if any one predicate in the group matches it.
         */
        public final List<EntityPredicate> group;
        /**
         * When null, the task-wide icon is used for this entry's goal.
         */
        @Nullable
        public final ResourceLocation icon;

        public Entry(ItemStack item, double multiplier, EntityPredicate... group) {
            this(item, multiplier, List.of(group), null);
        }

        public Entry(ItemStack item, double multiplier, List<EntityPredicate> group) {
            this(item, multiplier, group, null);
        }

        public Entry(ItemStack item, double multiplier, List<EntityPredicate> group, @Nullable ResourceLocation icon) {
            this.item = item;
            this.multiplier = multiplier;
            this.group = group;
            this.icon = icon;
        }

        public Entry(ItemStack item, double multiplier, @Nullable ResourceLocation icon, EntityPredicate... group) {
            this(item, multiplier, List.of(group), icon);
        }
    }
}
