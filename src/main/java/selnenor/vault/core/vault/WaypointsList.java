/*
 * Maps block positions to waypoints, each carrying a colour and an owning player, so a position
 * holds at most one waypoint. The map uses the block-position adapter for its keys, and each
 * waypoint's fields are marked for both disk storage and client sync.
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
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class WaypointsList extends DataMap<WaypointsList, BlockPos, WaypointsList.Waypoint> {
    public WaypointsList() {
        super(new HashMap<>(), Adapters.BLOCK_POS, CompoundAdapter.of(Waypoint::new));
    }

    public static class Waypoint extends DataObject<Waypoint> {
        public static final FieldRegistry FIELDS = new FieldRegistry();
        public static final FieldKey<Integer> COLOUR = FieldKey.of("colour", Integer.class)
                .with(Version.v1_35, Adapters.INT, DISK.all().or(CLIENT.all()))
                .register(FIELDS);
        public static final FieldKey<UUID> OWNER = FieldKey.of("owner", UUID.class)
                .with(Version.v1_35, Adapters.UUID, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        @Override
        public FieldRegistry getFields() {
            return FIELDS;
        }

        public Waypoint() {
        }

        public Waypoint(int colour, UUID owner) {
            this.set(COLOUR, colour);
            this.set(OWNER, owner);
        }

        /**
         * A waypoint without a stored colour reads as 16777215, the same value WaypointMarkers
         * returns for unknown slots.
         */
        public int getColour() {
            return this.getOr(COLOUR, 16777215);
        }

        /**
         * Returns null when no owner was stored.
         */
        public UUID getOwner() {
            return this.getOr(OWNER, null);
        }
    }
}
