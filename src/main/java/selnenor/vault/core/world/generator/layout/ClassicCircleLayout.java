/*
 * Restricts the classic endless grid to a disc: a grid point, in room units, holds a room only if
 * it lies within RADIUS of grid point (0, 0).
 */
package selnenor.vault.core.world.generator.layout;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import java.util.function.Supplier;

/**
 * Rooms on the grid points within RADIUS room units of the start.
 */
public class ClassicCircleLayout extends ClassicInfiniteLayout {

    public static final SupplierKey<GridLayout> KEY = SupplierKey.of("classic_circle", GridLayout.class)
            .with(Version.v1_0, (Supplier<GridLayout>) ClassicCircleLayout::new);

    public static final FieldRegistry FIELDS = ClassicInfiniteLayout.FIELDS.merge(new FieldRegistry());

    public static final FieldKey<Integer> RADIUS = FieldKey.of("radius", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public ClassicCircleLayout() {
    }

    public ClassicCircleLayout(int tunnelSpan, int radius) {
        super(tunnelSpan);
        this.set(RADIUS, radius);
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
    protected boolean isRoom(int gx, int gz) {
        int radius = this.get(RADIUS);
        // Comparing squares keeps the edge inclusive and needs no square root: with radius 2, (2,
        // 0) gives 4 ≤ 4 and is a room, while (2, 1) gives 5 and is not.
        return gx * gx + gz * gz <= radius * radius;
    }
}
