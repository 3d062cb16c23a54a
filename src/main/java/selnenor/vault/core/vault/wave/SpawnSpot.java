/*
 * Stores a spawn spot relative to its spawner and resolves it to world coordinates through a
 * SpawnerTransform. SpawnPlacement.place uses absolutePos and absoluteSide as its first choice of
 * position. Lists of spots round-trip through NBT, with each spot's offset, side and weight under
 * fixed keys.
 */
package selnenor.vault.core.vault.wave;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A hand-placed spawn spot: an offset from the spawner, the side it was placed against, and a
 * positive weight for choosing between spots.
 */
public record SpawnSpot(BlockPos offset, Direction side, int weight) {

    private static final String OFFSET = "offset";
    private static final String SIDE = "side";
    private static final String WEIGHT = "weight";

    public SpawnSpot {
        // The weight feeds the WeightedList in SpawnPlacement.weightedOrder, so zero and negative
        // weights are refused here at construction.
        if (weight <= 0) {
            throw new IllegalArgumentException("Spawn spot weight must be positive, got " + weight);
        }
    }

    /**
     * This spot's position: its transformed offset added to {@code centre}.
     */
    public BlockPos absolutePos(BlockPos centre, SpawnerTransform transform) {
        return centre.m_141952_(transform.apply(this.offset));
    }

    /**
     * This spot's side after the transform.
     */
    public Direction absoluteSide(SpawnerTransform transform) {
        return transform.apply(this.side);
    }

    public CompoundTag write() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128356_(OFFSET, this.offset.m_121878_());
        nbt.m_128359_(SIDE, this.side.m_7912_());
        nbt.m_128405_(WEIGHT, this.weight);
        return nbt;
    }

    public static SpawnSpot read(CompoundTag nbt) {
        Direction side = Direction.m_122402_(nbt.m_128461_(SIDE));
        // A side string that names no direction gives null here. It then fails the whole readAll
        // rather than dropping just that spot.
        if (side == null) {
            throw new IllegalArgumentException("Spawn spot has no valid side: " + nbt);
        }
        // The weight is clamped to at least 1, so a missing or zero stored weight still passes the
        // constructor's check.
        return new SpawnSpot(BlockPos.m_122022_(nbt.m_128454_(OFFSET)), side, Math.max(1, nbt.m_128451_(WEIGHT)));
    }

    public static ListTag writeAll(List<SpawnSpot> spots) {
        ListTag list = new ListTag();
        spots.forEach(spot -> list.add(spot.write()));
        return list;
    }

    public static List<SpawnSpot> readAll(ListTag list) {
        List<SpawnSpot> spots = new ArrayList<>(list.size());
        // Spots are read back in list order, the same order writeAll wrote them in.
        for (int index = 0; index < list.size(); index++) {
            spots.add(SpawnSpot.read(list.m_128728_(index)));
        }
        return spots;
    }
}
