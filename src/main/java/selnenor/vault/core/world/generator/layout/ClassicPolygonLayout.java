/*
 * Tests each grid point against the polygon in VERTICES. A point on an edge counts at once;
 * otherwise an even-odd count of edge crossings decides. KEY builds the layout with VERTICES
 * unset.
 */
package selnenor.vault.core.world.generator.layout;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.compound.IntList;

import java.util.List;
import java.util.function.Supplier;

/**
 * Rooms on the grid points inside a polygon (edges included) whose VERTICES are given in room
 * units as x, z, x, z, ...
 */
public class ClassicPolygonLayout extends ClassicInfiniteLayout {

    public static final SupplierKey<GridLayout> KEY = SupplierKey.of("classic_polygon", GridLayout.class)
            .with(Version.v1_0, (Supplier<GridLayout>) ClassicPolygonLayout::new);

    public static final FieldRegistry FIELDS = ClassicInfiniteLayout.FIELDS.merge(new FieldRegistry());

    /** Vertex coordinates as x, z pairs. */
    public static final FieldKey<IntList> VERTICES = FieldKey.of("vertices", IntList.class)
            .with(Version.v1_0, CompoundAdapter.of(IntList::create), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public ClassicPolygonLayout() {
    }

    public ClassicPolygonLayout(int tunnelSpan, List<Integer> vertices) {
        super(tunnelSpan);
        IntList list = IntList.create();
        list.addAll(vertices);
        this.set(VERTICES, list);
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
        List<Integer> vertices = this.get(VERTICES);
        // Values are read as x, z pairs, so an odd last value is ignored. Fewer than three
        // vertices, an empty list included, give no rooms.
        int count = vertices.size() / 2;

        if (count < 3) {
            return false;
        }

        boolean inside = false;

        // j trails i, starting at the last vertex, so the closing edge back to the first vertex is
        // tested too.
        for (int i = 0, j = count - 1; i < count; j = i++) {
            int xi = vertices.get(i * 2), zi = vertices.get(i * 2 + 1);
            int xj = vertices.get(j * 2), zj = vertices.get(j * 2 + 1);

            // On an edge counts as inside.
            long cross = (long) (xj - xi) * (gz - zi) - (long) (zj - zi) * (gx - xi);

            // A zero cross product, with its products taken in long, puts the point on the edge's
            // line, and the bounds keep it to the segment. For square (0,0),(2,0),(2,2),(0,2),
            // point (2,1) gives cross 0 on edge (2,2)-(2,0), so it returns true.
            if (cross == 0 && gx >= Math.min(xi, xj) && gx <= Math.max(xi, xj) && gz >= Math.min(zi, zj) && gz <= Math.max(zi, zj)) {
                return true;
            }

            // Flips once per edge crossed by a ray toward larger x. The half-open z test counts a
            // shared vertex once and skips flat edges, so zj never equals zi in the division.
            if ((zi > gz) != (zj > gz) && gx < (double) (xj - xi) * (gz - zi) / (zj - zi) + xi) {
                inside = !inside;
            }
        }

        return inside;
    }
}
