/*
 * Slows block breaking in a grid cell of the given world after blocks matching the configured
 * predicates are mined there. A mined block that matches adds one stack to its cell, up to
 * maxStacks, and restarts the cell's decay countdown. Break-speed events in that cell multiply
 * speed by 1 - stacks × penaltyPerStack, never below 0.1. A server-tick handler counts every cell
 * down, removing one stack per decayIntervalTicks and dropping the cell once it is at zero and a
 * further interval passes. All three handlers share the areas map, keyed by areaKey.
 */
package selnenor.vault.core.vault.hazard;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.list.ListAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.event.TickEvent;

public class HarmonicLockHazard extends Hazard {

    /**
     * Adapter for the predicate list, building ArrayLists with TilePredicate.FALSE as the element
     * default.
     */
    private static final ListAdapter<TilePredicate> BLOCKS = new ListAdapter<>(
            ArrayList::new,
            Adapters.TILE_PREDICATE,
            () -> TilePredicate.FALSE,
            true
    );

    /**
     * Empty by default, so no mined block adds stacks until the list is configured.
     */
    private List<TilePredicate> blocks = List.of();
    private int areaSize = 6;
    private int maxStacks = 6;
    private float penaltyPerStack = 0.1F;
    private int decayIntervalTicks = 40;

    /**
     * Cell states keyed by areaKey, shared by the mine, break-speed and tick handlers.
     */
    private final Map<Long, AreaState> areas = new ConcurrentHashMap<>();

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        CommonEvents.PLAYER_MINE.register(vault, event -> {
            if (event.getPlayer().f_19853_ != world) return;
            // Only the first matching predicate counts, so a block adds at most one stack.
            for (TilePredicate predicate : this.blocks) {
                if (!predicate.test(world, event.getPos())) {
                    continue;
                }

                long key = areaKey(event.getPos().m_123341_(), event.getPos().m_123342_(), event.getPos().m_123343_());
                // A new state starts at zero stacks and is stored even when maxStacks is 0.
                AreaState state = this.areas.getOrDefault(key, new AreaState());
                state.stacks = Math.min(this.maxStacks, state.stacks + 1);
                state.decayTicks = this.decayIntervalTicks;
                this.areas.put(key, state);
                break;
            }
        });

        CommonEvents.BLOCK_BREAK_SPEED.register(vault, event -> {
            if (event.getPlayer().f_19853_ != world) return;

            long key = areaKey(event.getPos().m_123341_(), event.getPos().m_123342_(), event.getPos().m_123343_());
            AreaState state = this.areas.get(key);
            if (state == null || state.stacks == 0) {
                return;
            }

            // With 6 stacks at 0.1, the multiplier is about 0.4; 12 stacks would give -0.2, so it
            // is clamped to 0.1.
            float multiplier = Math.max(0.1F, 1.0F - (state.stacks * this.penaltyPerStack));
            event.setSpeed(event.getSpeed() * multiplier);
        });

        CommonEvents.SERVER_TICK.at(TickEvent.Phase.END).register(vault, event -> {
            if (this.areas.isEmpty()) return;
            // Example with interval 40 and 2 stacks: 1 stack after 40 ticks, 0 after 80, and the
            // cell is removed after 120.
            this.areas.entrySet().removeIf(entry -> {
                AreaState state = entry.getValue();
                state.decayTicks -= 1;
                if (state.decayTicks > 0) {
                    return false;
                }
                if (state.stacks > 0) {
                    state.stacks -= 1;
                    state.decayTicks = this.decayIntervalTicks;
                    return false;
                }
                return true;
            });
        });
    }

    private long areaKey(int x, int y, int z) {
        // floorDiv rounds negatives down, so with size 6, x = -1 maps to -6 and x = 5 maps to 0.
        int areaX = Math.floorDiv(x, this.areaSize) * this.areaSize;
        int areaY = Math.floorDiv(y, this.areaSize) * this.areaSize;
        int areaZ = Math.floorDiv(z, this.areaSize) * this.areaSize;
        // Packs X into the top 26 bits, Z into the next 26 and Y into the low 12; the masks
        // truncate coordinates wider than those fields.
        return ((long) (areaX & 0x3FFFFFF) << 38) | ((long) (areaZ & 0x3FFFFFF) << 12) | (areaY & 0xFFF);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            BLOCKS.writeJson(this.blocks).ifPresent(e -> json.add("blocks", e));
            Adapters.INT.writeJson(this.areaSize).ifPresent(e -> json.add("area_size", e));
            Adapters.INT.writeJson(this.maxStacks).ifPresent(e -> json.add("max_stacks", e));
            Adapters.FLOAT.writeJson(this.penaltyPerStack).ifPresent(e -> json.add("penalty_per_stack", e));
            Adapters.INT.writeJson(this.decayIntervalTicks).ifPresent(e -> json.add("decay_interval_ticks", e));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        // A missing "blocks" key clears the list instead of keeping the current one.
        this.blocks = BLOCKS.readJson(json.get("blocks")).orElse(List.of());
        // areaSize of at least 1 keeps floorDiv from dividing by zero; the decay interval is
        // likewise kept at 1 or more.
        this.areaSize = Math.max(1, Adapters.INT.readJson(json.get("area_size")).orElse(this.areaSize));
        this.maxStacks = Math.max(0, Adapters.INT.readJson(json.get("max_stacks")).orElse(this.maxStacks));
        this.penaltyPerStack = Adapters.FLOAT.readJson(json.get("penalty_per_stack")).orElse(this.penaltyPerStack);
        this.decayIntervalTicks = Math.max(1, Adapters.INT.readJson(json.get("decay_interval_ticks")).orElse(this.decayIntervalTicks));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            BLOCKS.writeNbt(this.blocks).ifPresent(e -> nbt.m_128365_("blocks", e));
            Adapters.INT.writeNbt(this.areaSize).ifPresent(e -> nbt.m_128365_("area_size", e));
            Adapters.INT.writeNbt(this.maxStacks).ifPresent(e -> nbt.m_128365_("max_stacks", e));
            Adapters.FLOAT.writeNbt(this.penaltyPerStack).ifPresent(e -> nbt.m_128365_("penalty_per_stack", e));
            Adapters.INT.writeNbt(this.decayIntervalTicks).ifPresent(e -> nbt.m_128365_("decay_interval_ticks", e));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        this.blocks = BLOCKS.readNbt(nbt.m_128423_("blocks")).orElse(List.of());
        this.areaSize = Math.max(1, Adapters.INT.readNbt(nbt.m_128423_("area_size")).orElse(this.areaSize));
        this.maxStacks = Math.max(0, Adapters.INT.readNbt(nbt.m_128423_("max_stacks")).orElse(this.maxStacks));
        this.penaltyPerStack = Adapters.FLOAT.readNbt(nbt.m_128423_("penalty_per_stack")).orElse(this.penaltyPerStack);
        this.decayIntervalTicks = Math.max(1, Adapters.INT.readNbt(nbt.m_128423_("decay_interval_ticks")).orElse(this.decayIntervalTicks));
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);

        // Field order here must match readBits.
        BLOCKS.writeBits(this.blocks, buffer);
        buffer.writeInt(this.areaSize);
        buffer.writeInt(this.maxStacks);
        buffer.writeFloat(this.penaltyPerStack);
        buffer.writeInt(this.decayIntervalTicks);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);

        // Values read here skip the clamping the JSON and NBT readers apply.
        this.blocks = BLOCKS.readBits(buffer).orElse(List.of());
        this.areaSize = buffer.readInt();
        this.maxStacks = buffer.readInt();
        this.penaltyPerStack = buffer.readFloat();
        this.decayIntervalTicks = buffer.readInt();
    }

    /**
     * Mutated in place by the tick handler while it sits in the map.
     */
    private static class AreaState {
        private int stacks;
        private int decayTicks;
    }
}
