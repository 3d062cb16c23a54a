/*
 * Maps slice indices to headings and screen points, and maps a cursor position back to a slice.
 * Every slice spans an equal arc, 2 PI over the slice count, centred on its heading. Slice 0
 * points up, and the rest follow with y pointing down the screen. sliceAt treats cursors inside
 * the dead-zone radius as no choice. Otherwise it picks a slice by angle alone, however far out
 * the cursor is. The static helpers give the cursor in gui coordinates and the short turn between
 * two headings.
 */
package selnenor.vault.client.gui.helper;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The layout and interaction of a round wheel of gui markers - slice {@code 0} at the top, the rest
 * counted clockwise, and the cursor reduced to the slice it is hovering by direction alone.
 */
@OnlyIn(Dist.CLIENT)
public final class RadialWheel {
    /** The cursor sits in the dead zone. */
    public static final int NO_SLICE = -1;

    /** Slice {@code 0} - angles being measured clockwise from gui right, so this is up. */
    private static final double FIRST_SLICE_ANGLE = -Math.PI / 2.0;

    private static final double FULL_TURN = Math.PI * 2.0;

    private final int slices;

    /** The radius the cursor must travel before it can be reading any slice. */
    private final double deadZone;

    public RadialWheel(int slices, double deadZone) {
        // Rejecting zero or fewer slices keeps sliceArc from dividing by zero.
        if (slices <= 0) {
            throw new IllegalArgumentException("A radial wheel needs at least one slice, got " + slices);
        }

        this.slices = slices;
        this.deadZone = deadZone;
    }

    public int slices() {
        return this.slices;
    }

    /** The heading of a slice - where to sit a marker so the ring reads in slice order from the top. */
    public double angleOf(int slice) {
        // Example: with 4 slices the arc is PI/2, so slice 1 sits at angle 0, to the right of
        // centre, and slice 2 at PI/2, below it.
        return RadialWheel.FIRST_SLICE_ANGLE + slice * this.sliceArc();
    }

    public float xOf(int slice, float centerX, float radius) {
        return centerX + radius * (float) Math.cos(this.angleOf(slice));
    }

    public float yOf(int slice, float centerY, float radius) {
        return centerY + radius * (float) Math.sin(this.angleOf(slice));
    }

    /** The slice whose heading is nearest the cursor's direction, or {@link #NO_SLICE} inside the dead zone. */
    public int sliceAt(double mouseX, double mouseY, double centerX, double centerY) {
        double dx = mouseX - centerX;
        double dy = mouseY - centerY;

        // Comparing squared lengths avoids a square root. A cursor exactly on the dead-zone edge
        // counts as outside.
        if (dx * dx + dy * dy < this.deadZone * this.deadZone) {
            return RadialWheel.NO_SLICE;
        }

        // Adding half an arc centres each slice's catch area on its heading. Example with 4 slices
        // and the cursor straight right: 0 + PI/2 + PI/4 = 3 PI/4, and dividing by PI/2 gives 1.5,
        // so slice 1.
        double fromFirst = Math.atan2(dy, dx) - RadialWheel.FIRST_SLICE_ANGLE + this.sliceArc() / 2.0;
        double turned = Mth.m_14109_(fromFirst, RadialWheel.FULL_TURN);

        // The min catches a rounded angle that lands on a full turn and would otherwise index one
        // past the last slice.
        return Math.min(this.slices - 1, (int) (turned / this.sliceArc()));
    }

    /**
     * The signed turn that carries one heading to another the short way round, in
     * {@code [-PI, PI)} - a turn of exactly {@code PI} reads as {@code -PI}.
     */
    public static double shortestTurn(double fromAngle, double toAngle) {
        // Example: from -3 to 3 radians gives 6 + PI, wrapped to 6 - PI, minus PI, which is about
        // -0.28. That is a short turn the other way, not +6.
        return Mth.m_14109_(toAngle - fromAngle + Math.PI, RadialWheel.FULL_TURN) - Math.PI;
    }

    /**
     * The cursor in gui coordinates.
     *
     * The raw position is in window pixels, scaled here to the gui-scaled size of the window.
     */
    public static double guiMouseX() {
        Minecraft mc = Minecraft.m_91087_();

        // The raw cursor position is multiplied by the gui-scaled size of the window over its
        // pixel size. On a window 1920 pixels wide and 480 gui units wide, a raw 800 becomes 200.
        return mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_() / (double) mc.m_91268_().m_85443_();
    }

    public static double guiMouseY() {
        Minecraft mc = Minecraft.m_91087_();

        return mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_() / (double) mc.m_91268_().m_85444_();
    }

    private double sliceArc() {
        return RadialWheel.FULL_TURN / this.slices;
    }
}
