/*
 * A short flash made of a glow core, crossed streaks and an expanding ring, all drawn as
 * camera-facing quads from a single white-pixel sprite. Only spawnIfWorthSeeing creates one: it
 * drops bursts more than 24 blocks from the camera, then asks claimFlareSlot, whose static
 * RECENT_SPAWN_TIMES array caps how many flares can start within one lifetime across all callers.
 * m_5744_ recomputes pop, fade and spread from age every frame and hands each shape to
 * drawGlowDisc or drawBar, which place vertices through the shared CORNER vector. m_5989_ only
 * advances age and ends the particle.
 */
package selnenor.vault.client.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.core.random.JavaRandom;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class IskalliumFlareParticle extends GreedPixelBaseParticle {
    // Timings, all in ticks.
    private static final int LIFE_TICKS = 9;
    private static final float POP_TICKS = 2.5F;
    private static final float HOLD_TICKS = 3.0F;

    private static final double MAX_VIEW_DISTANCE = 24.0;

    // At most this many flares may start within one flare lifetime.
    private static final int MOST_LIVE_FLARES = 4;

    private static final int FLARE_COLORS[] = new int[]{ 0xC9FF78 };

    private static final int CORE_OUTER_RGB = 0xC9FF78;
    private static final int CORE_INNER_RGB = 0xFFFFFF;
    private static final int STREAK_RGB = 0xE8FFC0;
    private static final int RING_RGB = 0x9AFF15;

    private static final float CORE_OUTER_RADIUS = 0.50F;
    private static final float CORE_INNER_RADIUS = 0.16F;
    private static final int GLOW_DISC_SEGMENTS = 16;

    // Half-length, half-width, block units.
    private static final float LONG_STREAK_HALF_LENGTH = 1.70F;
    private static final float LONG_STREAK_HALF_WIDTH = 0.025F;
    private static final float SHORT_STREAK_HALF_LENGTH = 0.90F;
    private static final float SHORT_STREAK_HALF_WIDTH = 0.018F;

    // The ring expands from its start radius over the flare's life.
    private static final int RING_SEGMENTS = 24;
    private static final float RING_START_RADIUS = 0.45F;
    private static final float RING_GROWTH = 0.90F;
    private static final float RING_HALF_WIDTH = 0.025F;

    // Scratch corner, reused by every vertex this particle renders.
    private static final Vector3f CORNER = new Vector3f();

    // Game times of recent flare spawns, one per slot.
    private static final long[] RECENT_SPAWN_TIMES = new long[MOST_LIVE_FLARES];

    private IskalliumFlareParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, FLARE_COLORS, JavaRandom.ofNanoTime());
        // f_107225_ takes LIFE_TICKS, the value that m_5989_ compares the counter f_107224_
        // against before calling m_107274_.
        this.f_107225_ = LIFE_TICKS;
        this.f_107219_ = false;
    }

    // Spawns a flare only if the burst is within view distance of the camera and a slot is free.
    public static void spawnIfWorthSeeing(ClientLevel level, Vec3 burst) {
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();

        // Squared distances are compared, so no square root is taken: 24 × 24 = 576, and a burst
        // 25 blocks away gives 625 and is dropped. This runs before claimFlareSlot, so a burst too
        // far away never uses up a slot.
        if (camera.m_90583_().m_82557_(burst) > MAX_VIEW_DISTANCE * MAX_VIEW_DISTANCE) {
            return;
        }

        if (!claimFlareSlot(level.m_46467_())) {
            return;
        }

        Minecraft.m_91087_().f_91061_.m_107344_(new IskalliumFlareParticle(level, burst.f_82479_, burst.f_82480_, burst.f_82481_));
    }

    // True when a slot is empty, expired, or from a later time (world change): that slot is
    // claimed for this game time.
    private static boolean claimFlareSlot(long gameTime) {
        for (int slot = 0; slot < RECENT_SPAWN_TIMES.length; slot++) {
            long spawnedAt = RECENT_SPAWN_TIMES[slot];

            // Example with slots 100, 102, 104, 106: at time 108 every slot is at most 8 ticks
            // old, so nothing is claimed; at 110 slot 0 is 10 ticks old and is taken. A stored
            // time later than gameTime is also freed, so a jump back in time cannot lock every
            // slot. A 0, the array's initial value, counts as empty.
            if (spawnedAt == 0 || gameTime - spawnedAt > LIFE_TICKS || gameTime < spawnedAt) {
                // The first free slot wins and the scan stops there, so several spawns in one tick
                // each take a different slot until all four are used.
                RECENT_SPAWN_TIMES[slot] = gameTime;
                return true;
            }
        }

        return false;
    }

    // Never culled.
    public boolean shouldCull() {
        return false;
    }

    // Builds each quad by hand, rotating plane-space corners by the camera rotation.
    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        TextureAtlasSprite sprite = WhitePixelSprite.get();

        if (sprite == null) {
            return;
        }

        // Age is kept in fractional ticks, so the animation moves smoothly between game ticks.
        float age = this.f_107224_ + partialTicks;

        // Pop ramps 0 to 1 over the first POP_TICKS; fade holds, then drops to 0 at end of life.
        float pop = Easing.EASE_OUT_BACK.calc(Mth.m_14036_(age / POP_TICKS, 0.0F, 1.0F));
        // Fade is 1 up to age 3 and then 1 - (age - 3) / 6, so age 6 gives 0.5 and age 9 gives 0.
        float fade = age <= HOLD_TICKS ? 1.0F : Mth.m_14036_(1.0F - (age - HOLD_TICKS) / (LIFE_TICKS - HOLD_TICKS), 0.0F, 1.0F);
        // Spread runs from 0 at spawn to 1 at age 9, and it drives only the ring's growth.
        float spread = Mth.m_14036_(age / LIFE_TICKS, 0.0F, 1.0F);

        Vec3 camPos = camera.m_90583_();
        float cx = (float) (this.f_107212_ - camPos.m_7096_());
        float cy = (float) (this.f_107213_ - camPos.m_7098_());
        float cz = (float) (this.f_107214_ - camPos.m_7094_());
        Quaternion facing = camera.m_90591_();

        // Outer and inner glow cores.
        drawGlowDisc(buffer, sprite, facing, cx, cy, cz, CORE_OUTER_RADIUS * pop, CORE_OUTER_RGB, 0.70F * fade);
        drawGlowDisc(buffer, sprite, facing, cx, cy, cz, CORE_INNER_RADIUS * pop, CORE_INNER_RGB, 1.0F * fade);

        // Streaks: long ones horizontal and vertical, short ones on the diagonals.
        drawBar(buffer, sprite, facing, cx, cy, cz, 0.0F, 0.0F, LONG_STREAK_HALF_LENGTH * pop, LONG_STREAK_HALF_WIDTH, 0.0F, STREAK_RGB, 0.80F * fade);
        // Angle 0 lays a bar along the plane's u axis and π/2 lays it along v. The later ±π/4 give
        // the two diagonals.
        drawBar(buffer, sprite, facing, cx, cy, cz, 0.0F, 0.0F, LONG_STREAK_HALF_LENGTH * pop, LONG_STREAK_HALF_WIDTH,
                (float) Math.PI / 2.0F, STREAK_RGB, 0.80F * fade);
        drawBar(buffer, sprite, facing, cx, cy, cz, 0.0F, 0.0F, SHORT_STREAK_HALF_LENGTH * pop, SHORT_STREAK_HALF_WIDTH,
                (float) Math.PI / 4.0F, STREAK_RGB, 0.60F * fade);
        drawBar(buffer, sprite, facing, cx, cy, cz, 0.0F, 0.0F, SHORT_STREAK_HALF_LENGTH * pop, SHORT_STREAK_HALF_WIDTH,
                -(float) Math.PI / 4.0F, STREAK_RGB, 0.60F * fade);

        // Ring: tangent bar segments around the expanding radius.
        float radius = RING_START_RADIUS + RING_GROWTH * Easing.EASE_OUT_BACK.calc(spread);
        // Each segment spans an arc of 2πr/24, so half of it is πr/24. The factor 1.1 makes each
        // bar 10 percent longer, so neighbouring bars overlap. At r = 0.45 this gives about 0.0589
        // × 1.1 ≈ 0.065.
        float spokeHalf = (float) Math.PI * radius / RING_SEGMENTS * 1.1F;

        for (int i = 0; i < RING_SEGMENTS; i++) {
            float angle = 2.0F * (float) Math.PI * i / RING_SEGMENTS;

            // Each segment sits on the circle at its angle and is turned a further π/2, so it lies
            // along the tangent.
            drawBar(buffer, sprite, facing, cx, cy, cz,
                    Mth.m_14089_(angle) * radius, Mth.m_14031_(angle) * radius,
                    spokeHalf, RING_HALF_WIDTH, angle + (float) Math.PI / 2.0F, RING_RGB, 0.50F * fade);
        }
    }

    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // Post-increment means the check sees the old value. With f_107225_ at 9, m_107274_ is
        // called on the call where f_107224_ was 9, which is the tenth call.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
        }
    }

    // A flat fan facing the camera: full alpha at the center, zero around the rim; each
    // segment is drawn in both windings so it shows from either side.
    private static void drawGlowDisc(VertexConsumer buffer, TextureAtlasSprite sprite, Quaternion facing,
                                     float cx, float cy, float cz, float radius, int rgb, float brightness) {
        // Brightness 0.5 gives Math.round(127.5) = 128 as the alpha.
        int alpha = Mth.m_14045_(Math.round(brightness * 255.0F), 0, 255);

        // Skips the disc once fade has reached 0 or the radius is not positive, so an invisible
        // core emits no vertices.
        if (alpha <= 0 || radius <= 0.0F) {
            return;
        }

        // Splits 0xRRGGBB into channels: 0xC9FF78 gives 201, 255 and 120.
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;

        for (int i = 0; i < GLOW_DISC_SEGMENTS; i++) {
            float a0 = 2.0F * (float) Math.PI * i / GLOW_DISC_SEGMENTS;
            float a1 = 2.0F * (float) Math.PI * (i + 1) / GLOW_DISC_SEGMENTS;

            for (int dir = 0; dir < 2; dir++) {
                // The second pass swaps the rim angles, so the same triangle is emitted again with
                // its winding reversed.
                float first = dir == 0 ? a0 : a1;
                float second = dir == 0 ? a1 : a0;

                putCameraVertex(buffer, sprite, facing, cx, cy, cz, 0.0F, 0.0F, r, g, b, alpha);
                putCameraVertex(buffer, sprite, facing, cx, cy, cz, Mth.m_14089_(first) * radius, Mth.m_14031_(first) * radius, r, g, b, 0);
                putCameraVertex(buffer, sprite, facing, cx, cy, cz, Mth.m_14089_(second) * radius, Mth.m_14031_(second) * radius, r, g, b, 0);
                // The fourth vertex repeats the third, so each group of four covers only the
                // triangle from the centre to the two rim points.
                putCameraVertex(buffer, sprite, facing, cx, cy, cz, Mth.m_14089_(second) * radius, Mth.m_14031_(second) * radius, r, g, b, 0);
            }
        }
    }

    // One vertex: a plane-space corner rotated by the facing, shifted to the center, full-bright.
    private static void putCameraVertex(VertexConsumer buffer, TextureAtlasSprite sprite, Quaternion facing,
                                        float cx, float cy, float cz, float u, float v, int r, int g, int b, int alpha) {
        // CORNER is overwritten here before every read, so no value carries over from the previous
        // vertex.
        CORNER.m_122245_(u, v, 0.0F);
        CORNER.m_122251_(facing);

        putVertex(buffer, sprite, cx + CORNER.m_122239_(), cy + CORNER.m_122260_(), cz + CORNER.m_122269_(), r, g, b, alpha, 0xF000F0);
    }

    // A flat bar in the camera plane: half-length along the angle, half-width across it,
    // offset from the center, drawn in both windings.
    private static void drawBar(VertexConsumer buffer, TextureAtlasSprite sprite, Quaternion facing,
                                float cx, float cy, float cz, float ou, float ov,
                                float halfLength, float halfWidth, float angle, int rgb, float brightness) {
        int alpha = Mth.m_14045_(Math.round(brightness * 255.0F), 0, 255);

        if (alpha <= 0) {
            return;
        }

        float cos = Mth.m_14089_(angle);
        float sin = Mth.m_14031_(angle);
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;

        // The corners go in order around the rectangle before rotation, with length along the
        // first value and width along the second.
        float[][] stripCorners = {{-halfLength, -halfWidth}, {-halfLength, halfWidth}, {halfLength, halfWidth}, {halfLength, -halfWidth}};

        for (int dir = 0; dir < 2; dir++) {
            for (int c = 0; c < stripCorners.length; c++) {
                // The second pass walks the corners in reverse to get the opposite winding.
                float[] corner = stripCorners[dir == 0 ? c : stripCorners.length - 1 - c];

                // A 2D rotation by angle, then the offset. With angle π/2, the corner (L, w) maps
                // to (ou - w, ov + L), which turns the bar vertical.
                float u = ou + corner[0] * cos - corner[1] * sin;
                float v = ov + corner[0] * sin + corner[1] * cos;

                CORNER.m_122245_(u, v, 0.0F);
                CORNER.m_122251_(facing);

                putVertex(buffer, sprite, cx + CORNER.m_122239_(), cy + CORNER.m_122260_(), cz + CORNER.m_122269_(), r, g, b, alpha, 0xF000F0);
            }
        }
    }
}
