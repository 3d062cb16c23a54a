/*
 * Hands in items for a progress task. collectItems first checks that the task can still move and
 * that the player belongs to the task's entity source. It then walks the inventory list f_35974_,
 * taking from stacks that pass the config filter until the gap between target and current progress
 * is closed, and reports the total to the counter once. Config holds only that filter and carries
 * it through bit, NBT and JSON forms, falling back to ItemPredicate.TRUE whenever a stored filter
 * can't be read.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.world.data.item.ItemPredicate;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.source.EntityTaskSource;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Counts items handed in: a delivery takes items that pass the filter out of the player's main
 * inventory, never more than the task still needs.
 */
public class CollectionTask extends ProgressConfiguredTask<Integer, CollectionTask.Config> {
    public CollectionTask() {
        super(new Config(), TaskCounter.Adapter.INT);
    }

    public CollectionTask(Config config, TaskCounter<Integer, ?> counter) {
        super(config, counter, TaskCounter.Adapter.INT);
    }

    /**
     * Takes what the task still needs from the player, if the player belongs to the source.
     *
     * @return whether any item was taken
     */
    public boolean collectItems(TaskContext context, ServerPlayer player) {
        // Nothing is taken when there is no counter, when the task is already done, or when the
        // source is not an entity source that matches this player.
        if (this.counter == null || this.isCompleted()
                || !(context.getSource() instanceof EntityTaskSource source) || !source.matches(player)) {
            return false;
        }

        // missing is the shortfall, and the loop stops once taken reaches it: with 10 missing and
        // matching stacks of 4 and 64, it takes 4 and then 6.
        int missing = this.getProgress().getTarget().intValue() - this.getProgress().getCurrent().intValue();
        int taken = 0;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.f_35974_.size() && taken < missing; slot++) {
            ItemStack stack = inventory.f_35974_.get(slot);
            if (stack.m_41619_() || !this.getConfig().filter.test(stack)) {
                continue;
            }
            // The amount is capped both by the value from m_41613_ and by what is still needed.
            int amount = Math.min(stack.m_41613_(), missing - taken);
            stack.m_41774_(amount);
            taken += amount;
        }

        // The counter is told once, with the total, and only when something was taken.
        if (taken > 0) {
            this.counter.onAdd(taken, context);
        }
        return taken > 0;
    }

    public static class Config extends ConfiguredTask.Config {
        public ItemPredicate filter;

        public Config() {
            this(ItemPredicate.TRUE);
        }

        public Config(ItemPredicate filter) {
            this.filter = filter;
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.ITEM_PREDICATE.writeBits(this.filter, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.filter = Adapters.ITEM_PREDICATE.readBits(buffer).orElse(ItemPredicate.TRUE);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                Adapters.ITEM_PREDICATE.writeNbt(this.filter).ifPresent(value -> nbt.m_128365_("filter", value));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag compound) {
            super.readNbt(compound);
            this.filter = Adapters.ITEM_PREDICATE.readNbt(compound.m_128423_("filter")).orElse(ItemPredicate.TRUE);
        }

        /**
         * Starts a fresh object rather than chaining to super; the base config writes an empty
         * object, so no base fields are lost.
         */
        @Override
        public Optional<JsonObject> writeJson() {
            JsonObject json = new JsonObject();
            Adapters.ITEM_PREDICATE.writeJson(this.filter).ifPresent(value -> json.add("filter", value));
            return Optional.of(json);
        }

        @Override
        public void readJson(JsonObject json) {
            this.filter = Adapters.ITEM_PREDICATE.readJson(json.get("filter")).orElse(ItemPredicate.TRUE);
        }
    }
}
