/*
 * Counts anvil uses toward a task's progress. On attach it listens for player anvil events and
 * adds one to an integer counter for each event whose player matches the context's entity source
 * and whose ingredient input passes the configured item filter. The Config carries that filter and
 * saves it over bit buffers, NBT and JSON. It falls back to ItemPredicate.TRUE when a stored value
 * is absent or unreadable.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.world.data.item.ItemPredicate;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.source.TaskSource;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.eventbus.api.EventPriority;

public class AnvilTask extends ProgressConfiguredTask<Integer, AnvilTask.Config> {
    public AnvilTask() {
        super(new Config(), TaskCounter.Adapter.INT);
    }

    public AnvilTask(Config config, TaskCounter<Integer, ?> counter) {
        super(config, counter, TaskCounter.Adapter.INT);
    }

    @Override
    public void onAttach(TaskContext context) {
        // Registered with this task as owner at normal priority; the handler reads the source from
        // the context on every event rather than caching it.
        CommonEvents.PLAYER_ANVIL.register(this, EventPriority.NORMAL, data -> {
            // When a parent exists but reports no active children, events are ignored. A task with
            // no parent always counts.
            if (this.parent != null && !this.parent.hasActiveChildren()) {
                return;
            }

            TaskSource source = context.getSource();
            // Only an entity source can be matched against a player; any other source kind makes
            // the task ignore anvil events.
            if (!(source instanceof EntityTaskSource _source)) {
                return;
            }

            if (!_source.matches(data.getPlayer())) {
                return;
            }

            if (!this.getConfig().filter.test(data.getIngredientInput())) {
                return;
            }

            // Each qualifying anvil event adds exactly one, however many items were in the input.
            this.counter.onAdd(1, context);
        });

        super.onAttach(context);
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
            // A missing or unreadable filter falls back to ItemPredicate.TRUE, the same default
            // the no-arg constructor uses.
            this.filter = Adapters.ITEM_PREDICATE.readBits(buffer).orElse(ItemPredicate.TRUE);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                // The filter key is only added when the base config produced a compound and the
                // adapter yields a value.
                Adapters.ITEM_PREDICATE.writeNbt(this.filter).ifPresent(value -> nbt.m_128365_("filter", value));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag compound) {
            super.readNbt(compound);
            this.filter = Adapters.ITEM_PREDICATE.readNbt(compound.m_128423_("filter")).orElse(ItemPredicate.TRUE);
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.ITEM_PREDICATE.writeJson(this.filter).ifPresent(value -> json.add("filter", value));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.filter = Adapters.ITEM_PREDICATE.readJson(json.get("filter")).orElse(ItemPredicate.TRUE);
        }
    }
}
