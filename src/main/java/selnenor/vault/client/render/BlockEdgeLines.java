/*
 * Outlines a VoxelShape at render time, either as line vertices or as thin boxes of shaded quads.
 * draw and drawBars both walk the shape's edges through m_83224_, which hands each edge's two
 * corners to a callback. draw writes two line vertices per edge, while drawBars inflates each edge
 * into a box for drawBox, which writes six faces through face. draw sets a color and a normal on
 * each vertex, whereas face sets only a color.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix4f;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Draws a shape's edges, either as lines or as solid square bars. Bars and boxes are shaded
 * per face direction so they still read as a volume.
 */
public final class BlockEdgeLines {

	/** Top-face shade; the bottom face is darker. */
	private static final float TOP_SHADE = 1;
	private static final float BOTTOM_SHADE = 0.55f;
	/** Shades for the north/south (z) faces and the east/west (x) faces. */
	private static final float NORTH_SOUTH_SHADE = 0.8f;
	private static final float EAST_WEST_SHADE = 0.65f;

	private BlockEdgeLines() {}

	/**
	 * Draws {@code shape}'s edges offset by ({@code x},{@code y},{@code z}) in packed {@code argb}.
	 * <p>
	 * Each edge is emitted as a line from its min corner to its max corner, with the edge's
	 * normalized direction as the vertex normal.
	 */
	public static void draw(PoseStack.Pose pose, VertexConsumer buffer, VoxelShape shape,
		double x, double y, double z, int argb) {
		shape.m_83224_((x1, y1, z1, x2, y2, z2) -> {
			float dx = (float) (x2 - x1);
			float dy = (float) (y2 - y1);
			float dz = (float) (z2 - z1);
			// The edge length makes the normal a unit vector; an edge from (0,0,0) to (0,0,1) gets
			// the normal (0,0,1) on both ends.
			float len = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
			dx /= len;
			dy /= len;
			dz /= len;
			// The corners are offset by x, y, z here, while the normal is not shifted and goes
			// only through pose.m_85864_().
			buffer.m_85982_(pose.m_85861_(), (float) (x1 + x), (float) (y1 + y), (float) (z1 + z))
				.m_193479_(argb).m_85977_(pose.m_85864_(), dx, dy, dz).m_5752_();
			buffer.m_85982_(pose.m_85861_(), (float) (x2 + x), (float) (y2 + y), (float) (z2 + z))
				.m_193479_(argb).m_85977_(pose.m_85864_(), dx, dy, dz).m_5752_();
		});
	}

	/**
	 * Draws {@code shape}'s edges as square bars instead of lines: each edge becomes a closed box
	 * {@code thickness} wide around it, drawn with {@link #drawBox}.
	 */
	public static void drawBars(PoseStack.Pose pose, VertexConsumer quads, VoxelShape shape,
								double thickness, int argb) {
		// Half the thickness is added on every side, so the bar is centered on the edge and also
		// overhangs each end by h; thickness 0.1 gives a 0.1-wide square bar that is 0.1 longer
		// than the edge.
		double h = thickness / 2;
		shape.m_83224_((x1, y1, z1, x2, y2, z2) -> drawBox(
			pose, quads, x1 - h, y1 - h, z1 - h, x2 + h, y2 + h, z2 + h, argb));
	}

	/**
	 * Draws one axis-aligned box as six quads, each face shaded by its direction.
	 */
	public static void drawBox(PoseStack.Pose pose, VertexConsumer quads,
							   double x1, double y1, double z1, double x2, double y2, double z2, int argb) {
		Matrix4f m = pose.m_85861_();
		// a, b, c are the min corner and d, e, f the max corner, so the top face uses e, the
		// bottom b, the two Z sides c and f, and the two X sides a and d.
		float a = (float) x1, b = (float) y1, c = (float) z1, d = (float) x2, e = (float) y2, f = (float) z2;
		face(quads, m, argb, TOP_SHADE, a, e, c, a, e, f, d, e, f, d, e, c);
		face(quads, m, argb, BOTTOM_SHADE, a, b, c, d, b, c, d, b, f, a, b, f);
		face(quads, m, argb, NORTH_SOUTH_SHADE, a, b, c, a, e, c, d, e, c, d, b, c);
		face(quads, m, argb, NORTH_SOUTH_SHADE, a, b, f, d, b, f, d, e, f, a, e, f);
		face(quads, m, argb, EAST_WEST_SHADE, a, b, c, a, b, f, a, e, f, a, e, c);
		face(quads, m, argb, EAST_WEST_SHADE, d, b, c, d, e, c, d, e, f, d, b, f);
	}

	private static void face(VertexConsumer quads, Matrix4f m, int argb, float shading,
							 float ax, float ay, float az, float bx, float by, float bz,
							 float cx, float cy, float cz, float dx, float dy, float dz) {
		// The unsigned shift keeps alpha in 0..255 even when the top bit is set; only RGB is
		// shaded, so 0xFF808080 at 0.55 keeps full alpha with each channel near 0.28.
		float alpha = (argb >>> 24) / 255f;
		float r = (argb >> 16 & 255) / 255f * shading;
		float g = (argb >> 8 & 255) / 255f * shading;
		float bl = (argb & 255) / 255f * shading;
		// The four corners go out in the order given, and each face call lists them walking around
		// the face's edge.
		quads.m_85982_(m, ax, ay, az).m_85950_(r, g, bl, alpha).m_5752_();
		quads.m_85982_(m, bx, by, bz).m_85950_(r, g, bl, alpha).m_5752_();
		quads.m_85982_(m, cx, cy, cz).m_85950_(r, g, bl, alpha).m_5752_();
		quads.m_85982_(m, dx, dy, dz).m_85950_(r, g, bl, alpha).m_5752_();
	}
}
