package selnenor.vault.core.world.generator.layout;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;

import java.util.function.Supplier;

/**
 * Rooms on every grid point without end, TUNNEL_SPAN regions of tunnel between two rooms.
 */
public class ClassicInfiniteLayout extends ClassicVaultLayout {

    public static final SupplierKey<GridLayout> KEY = SupplierKey.of("classic_infinite", GridLayout.class)
            .with(Version.v1_0, (Supplier<GridLayout>) ClassicInfiniteLayout::new);

    public static final FieldRegistry FIELDS = ClassicVaultLayout.FIELDS.merge(new FieldRegistry());

    public static final FieldKey<Integer> TUNNEL_SPAN = FieldKey.of("tunnel_span", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public ClassicInfiniteLayout() {
    }

    public ClassicInfiniteLayout(int tunnelSpan) {
        this.set(TUNNEL_SPAN, tunnelSpan);
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    public SupplierKey<GridLayout> getKey() {
        return KEY;
    }

    /**
     * The distance in regions from one room to the next.
     */
    public int getRoomUnit() {
        return this.get(TUNNEL_SPAN) + 1;
    }

    @Override
    protected PieceType computeType(Vault vault, RegionPos region) {
        return this.gridType(region, this.getRoomUnit(), this::isRoom);
    }

    /**
     * Whether the grid point (in room units) holds a room.
     */
    protected boolean isRoom(int gx, int gz) {
        return true;
    }
}
