package selnenor.vault.core.world.storage;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * The zones of one world, each under the index it was given when added. Indices are never reused
 * while the world lives, so a caller holding an index never reaches someone else's zone.
 */
public class WorldZones {

    private final Int2ObjectMap<WorldZone> zones = new Int2ObjectOpenHashMap<>();
    private int nextIndex;

    public Int2ObjectMap<WorldZone> getAll() {
        return this.zones;
    }

    public Optional<WorldZone> get(int index) {
        return Optional.ofNullable(this.zones.get(index));
    }

    /**
     * Adds the zone and returns its index.
     */
    public int add(WorldZone zone) {
        int index = this.nextIndex++;
        this.zones.put(index, zone);
        return index;
    }

    public Optional<WorldZone> remove(int index) {
        return Optional.ofNullable(this.zones.remove(index));
    }

    /**
     * Whether the block at pos may be changed to or from the state under every zone holding it.
     */
    public boolean canModify(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        for (WorldZone zone : this.zones.values()) {
            if (!zone.canModify(pos, state)) {
                return false;
            }
        }

        return true;
    }

    public CompoundTag writeNbt() {
        CompoundTag nbt = new CompoundTag();
        ListTag list = new ListTag();

        this.zones.int2ObjectEntrySet().forEach(entry -> {
            CompoundTag zone = entry.getValue().writeNbt();
            zone.m_128405_("index", entry.getIntKey());
            list.add(zone);
        });

        nbt.m_128365_("zones", list);
        nbt.m_128405_("next_index", this.nextIndex);
        return nbt;
    }

    public void readNbt(CompoundTag nbt) {
        this.zones.clear();
        ListTag list = nbt.m_128437_("zones", 10);

        for (int i = 0; i < list.size(); i++) {
            CompoundTag zone = list.m_128728_(i);
            this.zones.put(zone.m_128451_("index"), WorldZone.readNbt(zone));
        }

        this.nextIndex = nbt.m_128451_("next_index");
    }
}
