/*
 * Makes matching blocks unstable. Whenever a block is set in this vault's world at a position that
 * one of the tile predicates accepts, a countdown of delayTicks starts for that position. An
 * end-of-server-tick listener decrements each countdown. When one expires, it rechecks the
 * position, skips generated vault chests, rolls sinkChance and may move the block one position
 * down, carrying its block entity data with it. The timers map, keyed by the position packed into
 * a long, is the only state the two listeners share. Each entry is removed once its countdown has
 * been handled.
 */
package selnenor.vault.core.vault.hazard;

import com.google.gson.JsonObject;

import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.list.ListAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockSetEvent;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;

/**
 * Matching blocks that get set start a timer. After the timer expires, they may sink one block down.
 */
public class TimedSinkHazard extends Hazard {
    private static final ListAdapter<TilePredicate> BLOCKS = new ListAdapter<>(ArrayList::new, Adapters.TILE_PREDICATE, () -> TilePredicate.FALSE, true);

    /**
     * An empty list means no timers are ever started. The readers replace it with an empty list
     * when the key is absent.
     */
    private List<TilePredicate> blocks = List.of();
    private int delayTicks = 200;
    private float sinkChance = 0.35F;

    /**
     * Ticks left for each position. The key is the long that m_121878_ returns, turned back into a
     * position with BlockPos.m_122022_.
     */
    private final Map<Long, Integer> timers = new ConcurrentHashMap<>();

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        CommonEvents.BLOCK_SET
                .inWorld().at(BlockSetEvent.Type.RETURN)
                .register(vault, event -> {
                    // Events from any other level are ignored, so timers only ever hold positions
                    // in this world. The tick listener relies on this, since it does not check the
                    // level.
                    if (!(event.getWorld() instanceof ServerLevel level) || level != world) {
                        return;
                    }

                    for (TilePredicate predicate : this.blocks) {
                        if (predicate.test(level, event.getPos())) {
                            // Setting the same position again overwrites its entry and restarts
                            // the full delay.
                            timers.put(event.getPos().m_121878_(), this.delayTicks);
                            break;
                        }
                    }
                });

        CommonEvents.SERVER_TICK.at(TickEvent.Phase.END).register(vault, event -> {
            // On most ticks there is nothing to count down, so the listener returns before
            // allocating the removal list.
            if (timers.isEmpty()) return;

            // Finished positions are collected here and removed after the pass, not inside the
            // forEach callback.
            List<Long> toRemove = new ArrayList<>();
            timers.forEach((posLong, ticks) -> {
                int newTicks = ticks - 1;
                // Example: delayTicks 200 is stored when the block is set. After 199 ticks the
                // value is 1, and the 200th tick gives 0 and processes the position.
                if (newTicks <= 0) {
                    BlockPos pos = BlockPos.m_122022_(posLong);
                    BlockState state = world.m_8055_(pos);

                    // The block may have been replaced during the delay. If no predicate matches
                    // now, the expired timer is dropped without sinking.
                    if (!matchesAny(world, pos)) {
                        toRemove.add(posLong);
                        return;
                    }

                    BlockEntity tile = world.m_7702_(pos);
                    // Vault chests whose isGenerated returns true are never moved.
                    if (tile instanceof VaultChestTileEntity cte && cte.isGenerated()) {
                        toRemove.add(posLong);
                        return;
                    }

                    // The roll includes sinkChance itself. With 0.35, roughly a third of expired
                    // positions try to sink, and the timer is removed either way, so a failed roll
                    // is not retried.
                    if (world.f_46441_.nextFloat() <= this.sinkChance) {
                        trySink(world, pos, state, tile);
                    }
                    toRemove.add(posLong);
                } else {
                    timers.replace(posLong, newTicks);
                }
            });
            toRemove.forEach(timers::remove);
        });
    }

    /**
     * Returns true when any configured predicate accepts the position, and false for an empty
     * list.
     */
    private boolean matchesAny(ServerLevel level, BlockPos pos) {
        for (TilePredicate predicate : this.blocks) {
            if (predicate.test(level, pos)) return true;
        }
        return false;
    }

    private void trySink(ServerLevel level, BlockPos pos, BlockState state, BlockEntity tile) {
        // Returns without changing anything unless the block below passes the
        // m_60767_().m_76336_() check.
        BlockPos down = pos.m_7495_();
        if (!level.m_8055_(down).m_60767_().m_76336_()) {
            return;
        }

        // Carry the tile data over to the new position
        CompoundTag tag = null;
        if (tile != null) {
            // The saved data carries its own coordinates. They are rewritten to the lower position
            // so the data loads as belonging there.
            tag = tile.m_187480_();
            tag.m_128405_("x", down.m_123341_());
            tag.m_128405_("y", down.m_123342_());
            tag.m_128405_("z", down.m_123343_());
        }

        // The state is placed below first, then the original position is cleared. Its contents
        // are emptied first so they are carried only by the copied data.
        level.m_7731_(down, state, 3);
        if (tile instanceof Clearable clearable) {
            clearable.m_6211_();
        }
        // The original position is removed only after the copy has been placed below, with false
        // passed to m_7471_.
        level.m_7471_(pos, false);

        // The saved data is loaded only when the original had a block entity and the state placed
        // below created one; m_6596_ is then called on that new entity.
        if (tag != null) {
            BlockEntity newTile = level.m_7702_(down);
            if (newTile != null) {
                newTile.m_142466_(tag);
                newTile.m_6596_();
            }
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            BLOCKS.writeJson(this.blocks).ifPresent(e -> json.add("blocks", e));
            Adapters.INT.writeJson(this.delayTicks).ifPresent(e -> json.add("delay_ticks", e));
            Adapters.FLOAT.writeJson(this.sinkChance).ifPresent(e -> json.add("sink_chance", e));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.blocks = BLOCKS.readJson(json.get("blocks")).orElse(List.of());
        // The delay is clamped to at least 1, so a new timer never starts at 0 or below. Missing
        // keys keep their current values, and sinkChance is not clamped.
        this.delayTicks = Math.max(1, Adapters.INT.readJson(json.get("delay_ticks")).orElse(this.delayTicks));
        this.sinkChance = Adapters.FLOAT.readJson(json.get("sink_chance")).orElse(this.sinkChance);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            BLOCKS.writeNbt(this.blocks).ifPresent(e -> nbt.m_128365_("blocks", e));
            Adapters.INT.writeNbt(this.delayTicks).ifPresent(e -> nbt.m_128365_("delay_ticks", e));
            Adapters.FLOAT.writeNbt(this.sinkChance).ifPresent(e -> nbt.m_128365_("sink_chance", e));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.blocks = BLOCKS.readNbt(nbt.m_128423_("blocks")).orElse(List.of());
        this.delayTicks = Math.max(1, Adapters.INT.readNbt(nbt.m_128423_("delay_ticks")).orElse(this.delayTicks));
        this.sinkChance = Adapters.FLOAT.readNbt(nbt.m_128423_("sink_chance")).orElse(this.sinkChance);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        BLOCKS.writeBits(this.blocks, buffer);
        buffer.writeInt(this.delayTicks);
        buffer.writeFloat(this.sinkChance);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // Reads in the same order as writeBits: blocks, delay, chance. The values are not clamped
        // on this path.
        super.readBits(buffer);
        this.blocks = BLOCKS.readBits(buffer).orElse(List.of());
        this.delayTicks = buffer.readInt();
        this.sinkChance = buffer.readFloat();
    }
}
