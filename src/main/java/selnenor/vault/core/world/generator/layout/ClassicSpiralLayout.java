/*
 * Fills a square of grid points around the start with rooms and links them in spiral order.
 * computeType reads the vault's facing and HALF_LENGTH, then gives gridType a room test. isRoom
 * checks the square bound, while isTunnel compares the Spiral indices of the two points.
 */
package selnenor.vault.core.world.generator.layout;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;

import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

/**
 * Rooms along a square spiral out from the start, in the vault's facing direction and turning
 * clockwise, until the spiral leaves the square of HALF_LENGTH room units; tunnels join only
 * rooms that follow each other on the spiral.
 */
public class ClassicSpiralLayout extends ClassicInfiniteLayout {

    public static final SupplierKey<GridLayout> KEY = SupplierKey.of("classic_spiral", GridLayout.class)
            .with(Version.v1_0, (Supplier<GridLayout>) ClassicSpiralLayout::new);

    public static final FieldRegistry FIELDS = ClassicInfiniteLayout.FIELDS.merge(new FieldRegistry());

    public static final FieldKey<Integer> HALF_LENGTH = FieldKey.of("half_length", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public ClassicSpiralLayout() {
    }

    public ClassicSpiralLayout(int tunnelSpan, int halfLength) {
        super(tunnelSpan);
        this.set(HALF_LENGTH, halfLength);
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    public SupplierKey<GridLayout> getKey() {
        return KEY;
    }

    @Override
    protected PieceType computeType(Vault vault, RegionPos region) {
        Direction facing = vault.get(Vault.WORLD).get(WorldManager.FACING);
        int halfLength = this.get(HALF_LENGTH);

        return this.gridType(region, this.getRoomUnit(), new RoomTest() {
            @Override
            public boolean isRoom(int gx, int gz) {
                // Every point in the square is a room. With HALF_LENGTH 0 only the start remains,
                // since gridType puts the start at the origin whatever this test says.
                return Math.abs(gx) <= halfLength && Math.abs(gz) <= halfLength;
            }

            @Override
            public boolean isTunnel(int ax, int az, int bx, int bz) {
                // Both ends must lie in the square, so spiral steps outside it add no tunnels.
                if (!this.isRoom(ax, az) || !this.isRoom(bx, bz)) {
                    return false;
                }

                // Grid neighbours can be far apart on the spiral: the origin (index 0) and the
                // point one step to its side (index 3) get no tunnel. Past ring 511 indexOf
                // returns Integer.MAX_VALUE, because 1025 squared exceeds 1 << 20, so points there
                // get no tunnels. Each call walks the spiral from the start.
                int a = Spiral.indexOf(ax, az, facing, Rotation.CLOCKWISE_90);
                int b = Spiral.indexOf(bx, bz, facing, Rotation.CLOCKWISE_90);
                return Math.abs(a - b) == 1;
            }
        });
    }
}
