/*
 * Shows one temporary yellow line overlay in world space: either the chunk columns around a
 * suppressor, or a grid cube around a block. The two show methods write shared static state, and
 * each clears the other mode, so the latest call decides what is drawn and restarts a 10-second
 * wall-clock timer. The last-render hook checks that timer every frame and clears both modes once
 * it has passed. Both drawing paths move the pose by the negative camera position so that world
 * coordinates can be fed straight in. They then batch line vertices through drawLine and end the
 * lines batch before restoring render state.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix3f;
import com.mojang.math.Matrix4f;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelLastEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders the zone affected by a suppressor as yellow lines:
 * a 3×3 chunk area for a normal suppressor, or a 5×5 chunk area for an angel suppressor.
 * Vertical lines run along every chunk boundary over the full world height, and horizontal lines
 * connect the chunk boundaries at every 16-block Y level.
 * Alternatively a block-sized grid cube can be shown around a centre position.
 * Either display lasts 10 seconds.
 */
@OnlyIn(value = Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public class SuppressorZoneRenderer {

    /**
     * The outer cube edges are drawn at 0.9 alpha and the inner grid lines at 0.3.
     */
    private static final float CUBE_EDGE_ALPHA = 0.9F;
    private static final float CUBE_GRID_ALPHA = 0.3F;
    private static ChunkPos centerChunk = null;
    private static BlockPos cubeCentre  = null;
    private static int      cubeSize    = 0;
    /**
     * This holds milliseconds from System.currentTimeMillis, so the display time does not depend
     * on game ticks or pausing.
     */
    private static long expiryTimeMs    = 0;
    /**
     * This flag is read only in zone mode, where it picks a ring of 2 chunks instead of 1.
     */
    private static boolean isAngel      = false;

    public static void showZone(BlockPos suppressorPos, boolean isAngel) {
        // Only the chunk is kept, so any suppressor position inside the same chunk gives the same
        // zone.
        centerChunk   = new ChunkPos(suppressorPos);
        cubeCentre    = null;
        expiryTimeMs  = System.currentTimeMillis() + 10000;
        SuppressorZoneRenderer.isAngel = isAngel;
    }

    public static void showCube(BlockPos centre, int size) {
        cubeCentre   = centre;
        // The size is in blocks per side. Only the cube path reads it.
        cubeSize     = size;
        centerChunk  = null;
        expiryTimeMs = System.currentTimeMillis() + 10000;
    }

    @SubscribeEvent
    public static void onRenderLevelLast(RenderLevelLastEvent event) {
        // Nothing to draw means no work at all, including no timer check.
        if (centerChunk == null && cubeCentre == null) return;

        // Expiry is applied lazily here, at the next frame after the deadline.
        if (System.currentTimeMillis() > expiryTimeMs) {
            centerChunk = null;
            cubeCentre  = null;
            return;
        }

        // Cube mode takes priority and returns, since the two modes are meant to be exclusive.
        if (cubeCentre != null) { renderCube(event.getPoseStack()); return; }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Camera camera = mc.f_91063_.m_109153_();
        Vec3 camPos = camera.m_90583_();

        int offset = isAngel ? 2 : 1;

        // Chunk boundaries in world block coords
        int minX = (centerChunk.f_45578_ - offset) << 4;
        // The max values are exclusive edges. For chunk x 3 and offset 1, minX = 2<<4 = 32 and
        // maxX = 5<<4 = 80, giving 48 blocks (3 chunks). The shift also floors correctly for
        // negative chunks: −1<<4 = −16.
        int maxX = ((centerChunk.f_45578_ + offset) + 1) << 4;
        int minZ = (centerChunk.f_45579_ - offset) << 4;
        int maxZ = ((centerChunk.f_45579_ + offset) + 1) << 4;
        int minY = mc.f_91073_.m_141937_();
        int maxY = mc.f_91073_.m_151558_();

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // After this translate, vertices are given in world coordinates and land relative to the
        // camera.
        poseStack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);

        // These calls change global RenderSystem state. The call after the batch is ended is their
        // counterpart, so drawing has to stay between them.
        RenderSystem.m_69465_();
        RenderSystem.m_69832_(2.0f);

        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110504_());
        Matrix4f matrix = poseStack.m_85850_().m_85861_();
        Matrix3f normal = poseStack.m_85850_().m_85864_();

        float r = 1.0f, g = 1.0f, b = 0.0f, a = 0.7f;

        // 4 planes for normal (offset=1), 6 planes for angel (offset=2)
        int gridSize = offset * 2 + 1;

        // The loop fills gridSize + 1 edges. For the example above that is x = 32, 48, 64 and 80.
        // The last one equals maxX.
        int[] xBoundaries = new int[gridSize + 1];
        int[] zBoundaries = new int[gridSize + 1];
        for (int i = 0; i <= gridSize; i++) {
            xBoundaries[i] = minX + i * 16;
            zBoundaries[i] = minZ + i * 16;
        }

        // Vertical lines
        for (int x : xBoundaries) {
            for (int z : zBoundaries) {
                drawLine(vc, matrix, normal, x, minY, z, x, maxY, z, r, g, b, a);
            }
        }

        // Horizontal X-direction lines
        for (int z : zBoundaries) {
            // The loop steps 16 blocks up from minY, inclusive of maxY. If the height is not a
            // multiple of 16, the top line stops below maxY.
            for (int y = minY; y <= maxY; y += 16) {
                drawLine(vc, matrix, normal, minX, y, z, maxX, y, z, r, g, b, a);
            }
        }

        // Horizontal Z-direction lines
        for (int x : xBoundaries) {
            for (int y = minY; y <= maxY; y += 16) {
                drawLine(vc, matrix, normal, x, y, minZ, x, y, maxZ, r, g, b, a);
            }
        }

        // The lines batch is ended here, while this pass's state is still set, instead of waiting
        // for a later flush.
        buffer.m_109912_(RenderType.m_110504_());

        RenderSystem.m_69482_();
        poseStack.m_85849_();
    }

    private static void renderCube(PoseStack poseStack) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();
        poseStack.m_85836_();
        poseStack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);

        RenderSystem.m_69465_();
        RenderSystem.m_69832_(2.0f);

        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110504_());
        Matrix4f matrix = poseStack.m_85850_().m_85861_();
        Matrix3f normal = poseStack.m_85850_().m_85864_();

        // For an odd size the cube is centred. For example, size 5 and centre x 10 give half 2, x0
        // 8 and x1 13, a 5-block span.
        int half = (cubeSize - 1) / 2;
        float x0 = cubeCentre.m_123341_() - half,  x1 = x0 + cubeSize;
        float y0 = cubeCentre.m_123342_() - half,  y1 = y0 + cubeSize;
        float z0 = cubeCentre.m_123343_() - half,  z1 = z0 + cubeSize;

        float r = 1f, g = 1f, b = 0f;

        // The loop is inclusive, so there are size + 1 grid positions per axis. In the example, xi
        // runs 8..13.
        for (int i = 0; i <= cubeSize; i++) {
            // Outer edges are drawn stronger than the inner grid lines
            float a = i != 0 && i != cubeSize ? CUBE_GRID_ALPHA : CUBE_EDGE_ALPHA;

            // xi, yi and zi share one index because the grid is cubic. Each pass draws every line
            // family at that offset.
            float xi = x0 + i, yi = y0 + i, zi = z0 + i;

            // z-parallel lines (constant x and y) on the bottom and top faces
            drawLine(vc, matrix, normal, xi, y0, z0, xi, y0, z1, r, g, b, a);
            drawLine(vc, matrix, normal, xi, y1, z0, xi, y1, z1, r, g, b, a);
            // x-parallel lines (constant y and z) on the bottom and top faces
            drawLine(vc, matrix, normal, x0, y0, zi, x1, y0, zi, r, g, b, a);
            drawLine(vc, matrix, normal, x0, y1, zi, x1, y1, zi, r, g, b, a);
            // y-parallel lines (constant x and z) on the side faces
            drawLine(vc, matrix, normal, xi, y0, z0, xi, y1, z0, r, g, b, a);
            drawLine(vc, matrix, normal, xi, y0, z1, xi, y1, z1, r, g, b, a);
            drawLine(vc, matrix, normal, x0, y0, zi, x0, y1, zi, r, g, b, a);
            drawLine(vc, matrix, normal, x1, y0, zi, x1, y1, zi, r, g, b, a);
            // horizontal lines at this y level on the side faces
            drawLine(vc, matrix, normal, x0, yi, z0, x1, yi, z0, r, g, b, a);
            drawLine(vc, matrix, normal, x0, yi, z1, x1, yi, z1, r, g, b, a);
            drawLine(vc, matrix, normal, x0, yi, z0, x0, yi, z1, r, g, b, a);
            drawLine(vc, matrix, normal, x1, yi, z0, x1, yi, z1, r, g, b, a);
        }

        buffer.m_109912_(RenderType.m_110504_());
        RenderSystem.m_69482_();
        poseStack.m_85849_();
    }

    private static void drawLine(VertexConsumer vc, Matrix4f matrix, Matrix3f normal,
                                  float x1, float y1, float z1,
                                  float x2, float y2, float z2,
                                  float r, float g, float b, float a) {
        // The direction is normalized and sent as the vertex normal for both ends of the segment.
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
        // A zero-length segment returns before the division, which would otherwise produce NaN
        // normals.
        if (len == 0) return;
        dx /= len; dy /= len; dz /= len;

        // Each line is exactly two vertices sharing one colour and one normal, which is the pair
        // layout the lines render type consumes.
        vc.m_85982_(matrix, x1, y1, z1).m_85950_(r, g, b, a).m_85977_(normal, dx, dy, dz).m_5752_();
        vc.m_85982_(matrix, x2, y2, z2).m_85950_(r, g, b, a).m_85977_(normal, dx, dy, dz).m_5752_();
    }
}
