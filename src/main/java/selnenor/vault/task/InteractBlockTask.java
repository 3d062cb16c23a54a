/*
 * Counts block uses through a handler registered on CommonEvents.BLOCK_USE when the task attaches.
 * The handler ignores events outside the HEAD phase or while the task isn't operating, events from
 * players the entity source doesn't match, and positions already in the used set. It then checks
 * the block against the config filter and, on a pass, records the position and adds 1 to the
 * counter. The used set is saved in NBT, so a position counted before a reload is not counted
 * again.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockUseEvent;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.source.EntityTaskSource;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Counts blocks used (right-clicked) by a player of the task's source whose block (with its block
 * entity) passes the filter; each position counts once.
 */
public class InteractBlockTask extends ProgressConfiguredTask<Integer, InteractBlockTask.Config> {
    /** The packed positions already counted. */
    private final Set<Long> used = new HashSet<>();

    public InteractBlockTask() {
        super(new Config(), TaskCounter.Adapter.INT);
    }

    public InteractBlockTask(Config config, TaskCounter<Integer, ?> counter) {
        super(config, counter, TaskCounter.Adapter.INT);
    }

    @Override
    public void onAttach(TaskContext context) {
        // Registered with this as the key, before super.onAttach runs.
        CommonEvents.BLOCK_USE.register(this, data -> {
            if (data.getPhase() != BlockUseEvent.Phase.HEAD || !this.isOperating()) {
                return;
            }

            // context is captured from this attach call, and the handler keeps using it for every
            // later event.
            if (!(context.getSource() instanceof EntityTaskSource source) || !source.matches(data.getPlayer())) {
                return;
            }

            // The lookup uses the packed long from m_121878_, the same value that is stored in
            // used and in NBT.
            if (this.used.contains(data.getPos().m_121878_())) {
                return;
            }

            BlockEntity blockEntity = data.getWorld().m_7702_(data.getPos());
            // When the world has a block entity at the position, that entity is matched; otherwise
            // the block state carried by the event is matched.
            PartialTile tile = blockEntity != null ? PartialTile.of(blockEntity) : PartialTile.of(data.getState());
            if (!this.getConfig().filter.test(tile)) {
                return;
            }

            // The position is recorded only after the filter passes, so a use that fails the
            // filter can still count at that position later.
            this.used.add(data.getPos().m_121878_());
            this.counter.onAdd(1, context);
        });

        super.onAttach(context);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Written as one long array of the packed positions; readNbt clears the set before
            // adding them back.
            nbt.m_128365_("used", new LongArrayTag(this.used.stream().mapToLong(Long::longValue).toArray()));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.used.clear();
        for (long pos : nbt.m_128467_("used")) {
            this.used.add(pos);
        }
    }

    public static class Config extends ConfiguredTask.Config {
        public TilePredicate filter;

        public Config() {
            this(TilePredicate.TRUE);
        }

        public Config(TilePredicate filter) {
            this.filter = filter;
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.TILE_PREDICATE.writeBits(this.filter, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.filter = Adapters.TILE_PREDICATE.readBits(buffer).orElse(TilePredicate.TRUE);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                Adapters.TILE_PREDICATE.writeNbt(this.filter).ifPresent(value -> nbt.m_128365_("filter", value));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag compound) {
            super.readNbt(compound);
            this.filter = Adapters.TILE_PREDICATE.readNbt(compound.m_128423_("filter")).orElse(TilePredicate.TRUE);
        }

        @Override
        public Optional<JsonObject> writeJson() {
            JsonObject json = new JsonObject();
            Adapters.TILE_PREDICATE.writeJson(this.filter).ifPresent(value -> json.add("filter", value));
            return Optional.of(json);
        }

        @Override
        public void readJson(JsonObject json) {
            // A missing or unreadable filter falls back to TilePredicate.TRUE, which the default
            // constructor also uses.
            this.filter = Adapters.TILE_PREDICATE.readJson(json.get("filter")).orElse(TilePredicate.TRUE);
        }
    }
}
