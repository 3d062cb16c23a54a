/*
 * Counts one step of progress for each entity death that passes two checks, using the counter and
 * operating state inherited from ProgressConfiguredTask. onAttach registers the death listener
 * first and then hands on to the superclass, which populates the counter with the same context.
 * Config holds the entity filter and stores it next to the base config data in the bit and NBT
 * forms. Each read falls back to EntityPredicate.TRUE when the adapter yields nothing, so a
 * missing filter accepts every entity.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.source.EntityTaskSource;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * Counts kills, by an entity of the task's source, of entities that pass the filter.
 */
public class KillEntityTask extends ProgressConfiguredTask<Integer, KillEntityTask.Config> {
    /**
     * Starts with an accept-everything filter and no counter, so isCompleted stays false and
     * getProgress returns null until a counter is read in.
     */
    public KillEntityTask() {
        super(new Config(), TaskCounter.Adapter.INT);
    }

    public KillEntityTask(Config config, TaskCounter<Integer, ?> counter) {
        super(config, counter, TaskCounter.Adapter.INT);
    }

    @Override
    public void onAttach(TaskContext context) {
        // The listener captures this attach's context. It checks in a fixed order: the task is
        // operating, the source matches the entity m_7639_ returns, and the victim passes the
        // filter.
        CommonEvents.ENTITY_DEATH.register(this, event -> {
            if (!this.isOperating()) {
                return;
            }

            // A context whose source is not an EntityTaskSource never counts, whatever entity
            // caused the death.
            if (!(context.getSource() instanceof EntityTaskSource source)
                    || !source.matches(event.getSource().m_7639_())) {
                return;
            }

            if (!this.getConfig().filter.test(event.getEntityLiving())) {
                return;
            }

            // Exactly one is added per qualifying death.
            this.counter.onAdd(1, context);
        });

        super.onAttach(context);
    }

    public static class Config extends ConfiguredTask.Config {
        public EntityPredicate filter;

        public Config() {
            this(EntityPredicate.TRUE);
        }

        public Config(EntityPredicate filter) {
            this.filter = filter;
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.ENTITY_PREDICATE.writeBits(this.filter, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.filter = Adapters.ENTITY_PREDICATE.readBits(buffer).orElse(EntityPredicate.TRUE);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                Adapters.ENTITY_PREDICATE.writeNbt(this.filter).ifPresent(value -> nbt.m_128365_("filter", value));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag compound) {
            super.readNbt(compound);
            this.filter = Adapters.ENTITY_PREDICATE.readNbt(compound.m_128423_("filter")).orElse(EntityPredicate.TRUE);
        }

        /**
         * The JSON object holds only the filter key, and it is still returned (empty) when the
         * adapter writes nothing.
         */
        @Override
        public Optional<JsonObject> writeJson() {
            JsonObject json = new JsonObject();
            Adapters.ENTITY_PREDICATE.writeJson(this.filter).ifPresent(value -> json.add("filter", value));
            return Optional.of(json);
        }

        @Override
        public void readJson(JsonObject json) {
            // A missing or unreadable "filter" key gives EntityPredicate.TRUE.
            this.filter = Adapters.ENTITY_PREDICATE.readJson(json.get("filter")).orElse(EntityPredicate.TRUE);
        }
    }
}
