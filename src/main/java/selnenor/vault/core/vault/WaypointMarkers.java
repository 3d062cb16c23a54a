/*
 * Keeps waypoint markers in an integer-keyed map, each marker recording a position, owner, colour
 * slot and creation time. addMarker caps each owner at MARKERS_PER_COLOUR_PER_PLAYER markers per
 * colour slot: once the cap is reached it overwrites the oldest such marker under its existing ID,
 * and below the cap it takes the lowest free ID. getColourSlot resolves colour slots, falling back
 * to the marker's ID when no slot is stored and turning out-of-range values into 0.
 */
package selnenor.vault.core.vault;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class WaypointMarkers extends DataMap<WaypointMarkers, Integer, WaypointMarkers.Marker> {
    public static final int SLOT_COUNT = 9;
    public static final int MARKERS_PER_COLOUR_PER_PLAYER = 8;
    /**
     * Indexed by colour slot, with one entry for each of the SLOT_COUNT slots.
     */
    public static final int[] COLORS = new int[]{16777215, 16711680, 0, 10494192, 255, 65280, 16776960, 16744448, 65535};

    public WaypointMarkers() {
        super(new HashMap<>(), Adapters.INT, CompoundAdapter.of(Marker::new));
    }

    public static int getColorForSlot(int slot) {
        // Slots outside the array get the same value as slot 0.
        return slot >= 0 && slot < COLORS.length ? COLORS[slot] : 16777215;
    }

    /**
     * Returns true when an existing marker was overwritten and false when a new ID was used.
     * Because replacement reuses the old ID, the count for this owner and slot stops rising once
     * the cap is reached.
     */
    public boolean addMarker(BlockPos position, UUID owner, int colourSlot, long createdAt) {
        int markerId = this.getReplacementMarkerId(owner, colourSlot);
        boolean replacingMarker = markerId >= 0;

        if (!replacingMarker) {
            markerId = this.getNextMarkerId();
        }

        this.put(markerId, new Marker(position, owner, colourSlot, createdAt));
        return replacingMarker;
    }

    public int getMarkerCount(UUID owner, int colourSlot) {
        int count = 0;

        for (Map.Entry<Integer, Marker> entry : this.entrySet()) {
            Marker marker = entry.getValue();
            if (marker.isOwnedColour(entry.getKey(), owner, colourSlot)) {
                count++;
            }
        }

        return count;
    }

    public static int getColourSlotForEntry(int markerId, Marker marker) {
        // IDs 0 to 8 double as the colour slot for markers with no stored slot; any other ID falls
        // back to slot 0.
        int fallback = markerId >= 0 && markerId < SLOT_COUNT ? markerId : 0;
        return marker.getColourSlot(fallback);
    }

    private int getReplacementMarkerId(UUID owner, int colourSlot) {
        if (this.getMarkerCount(owner, colourSlot) < MARKERS_PER_COLOUR_PER_PLAYER) {
            return -1;
        }

        int oldestMarkerId = -1;
        long oldestCreatedAt = Long.MAX_VALUE;

        for (Map.Entry<Integer, Marker> entry : this.entrySet()) {
            Marker marker = entry.getValue();
            if (!marker.isOwnedColour(entry.getKey(), owner, colourSlot)) {
                continue;
            }

            long createdAt = marker.getCreatedAt();
            // The earliest createdAt wins and ties go to the lower ID, whatever order the map
            // iterates in: markers 3 and 5 created at 1000 and marker 7 at 2000 yield 3.
            if (createdAt < oldestCreatedAt || (createdAt == oldestCreatedAt && entry.getKey() < oldestMarkerId)) {
                oldestMarkerId = entry.getKey();
                oldestCreatedAt = createdAt;
            }
        }

        return oldestMarkerId;
    }

    /**
     * Counts up from 0 and returns the lowest unused ID, so gaps are filled first: with IDs 0, 1
     * and 3 present it returns 2.
     */
    private int getNextMarkerId() {
        int id = 0;
        while (this.containsKey(id)) {
            id++;
        }
        return id;
    }

    public static class Marker extends DataObject<WaypointMarkers.Marker> {
        public static final FieldRegistry FIELDS = new FieldRegistry();
        public static final FieldKey<BlockPos> POSITION = FieldKey.of("position", BlockPos.class)
                .with(Version.v1_58, Adapters.BLOCK_POS, DISK.all().or(CLIENT.all()))
                .register(FIELDS);
        public static final FieldKey<UUID> OWNER = FieldKey.of("owner", UUID.class)
                .with(Version.v1_58, Adapters.UUID, DISK.all().or(CLIENT.all()))
                .register(FIELDS);
        public static final FieldKey<Integer> COLOUR_SLOT = FieldKey.of("colour_slot", Integer.class)
                .with(Version.v1_58, Adapters.INT, DISK.all().or(CLIENT.all()))
                .register(FIELDS);
        public static final FieldKey<Long> CREATED_AT = FieldKey.of("created_at", Long.class)
                .with(Version.v1_58, Adapters.LONG, DISK.all().or(CLIENT.all()))
                .register(FIELDS);
        @Override
        public FieldRegistry getFields() {
            return FIELDS;
        }

        public Marker() {
        }

        public Marker(BlockPos position, UUID owner) {
            this.set(POSITION, position);
            this.set(OWNER, owner);
        }

        public Marker(BlockPos position, UUID owner, int colourSlot, long createdAt) {
            this.set(POSITION, position);
            this.set(OWNER, owner);
            this.set(COLOUR_SLOT, colourSlot);
            this.set(CREATED_AT, createdAt);
        }

        public BlockPos getPosition() {
            return this.getOr(POSITION, BlockPos.f_121853_);
        }

        public UUID getOwner() {
            return this.getOr(OWNER, null);
        }

        public int getColourSlot(int fallbackSlot) {
            int slot = this.getOr(COLOUR_SLOT, fallbackSlot);
            // The range check also applies to the fallback, so a stored slot of 12 and a missing
            // slot with a fallback of 12 both give 0.
            return slot >= 0 && slot < SLOT_COUNT ? slot : 0;
        }

        public long getCreatedAt() {
            // A marker with no stored creation time reads as 0, so it counts as the oldest and is
            // replaced first.
            return this.getOr(CREATED_AT, 0L);
        }

        /**
         * Passing markerId as the fallback resolves the same slot as getColourSlotForEntry for any
         * ID. A null owner matches no one.
         */
        private boolean isOwnedColour(int markerId, UUID owner, int colourSlot) {
            UUID markerOwner = this.getOwner();
            return markerOwner != null && markerOwner.equals(owner) && this.getColourSlot(markerId) == colourSlot;
        }
    }
}
