package selnenor.vault.client.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModOptions;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Base for greed pixels: each is a plain colored square. The white sprite supplies the texture, so
 * only the vertex color shows. Subclasses draw it facing the camera or through the static quad
 * helpers.
 */
@OnlyIn(Dist.CLIENT)
public abstract class GreedPixelBaseParticle extends Particle {
    // Lowest block light worldLightAt returns, so pixels stay visible in the dark.
    private static final int MIN_WORLD_BLOCK_LIGHT = 5;
    // Gold tones; each particle picks one.
    public static final int[] GOLD_COLORS = { 0xFFE45C, 0xF4B83E, 0xFFF3A1, 0xE09A1F };
    // Gold mixed with white tones.
    public static final int[] WHITE_AND_GOLD_COLORS = { 0xFFFFFF, 0xFFF8E0, 0xFFE45C, 0xF4B83E };
    /**
     * One sixteenth of a block, the size of one Minecraft texture pixel.
     */
    private static final float MINECRAFT_PIXEL = 1.0F / 16.0F;
    /**
     * The corners go around the square's edge in order, so four consecutive vertices form the
     * quad. Swapping two of them would make a crossed, bow-tie shape.
     */
    private static final float[][] CORNER_SIGNS = { { -1.0F, -1.0F }, { -1.0F, 1.0F }, { 1.0F, 1.0F }, { 1.0F, -1.0F } };
    // Reused corner buffers — particles render on the main client thread only, and
    // every corner is fully overwritten before use, so no per-frame allocations are needed.
    private static final Vector3f[] CORNER_SCRATCH = {
            new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f() };

    /**
     * Half the edge length in blocks. 1 pixel gives 0.03125 and 2 pixels give 0.0625.
     */
    private float halfSize;

    protected GreedPixelBaseParticle(ClientLevel level, double x, double y, double z, int[] colors, RandomSource random) {
        super(level, x, y, z);
        // One or two Minecraft pixels wide.
        setPixelSize(1 + random.nextInt(2));
        // gravity 0 — only the particle's own velocity moves it.
        this.f_107226_ = 0.0F;

        // Each channel becomes a 0..1 float. For 0xF4B83E that is 244/255 ≈ 0.957, 184/255 ≈ 0.722
        // and 62/255 ≈ 0.243.
        int c = colors[random.nextInt(colors.length)];
        this.m_107253_(((c >> 16) & 0xFF) / 255.0F, ((c >> 8) & 0xFF) / 255.0F, (c & 0xFF) / 255.0F);
    }

    // Sets the quad and bounding box size in Minecraft pixels (1/16 block).
    protected void setPixelSize(int mcPixels) {
        // Hitbox width and height equal the drawn edge: 0.0625 blocks for 1 pixel, 0.125 for 2.
        this.halfSize = mcPixels * MINECRAFT_PIXEL / 2.0F;
        this.m_107250_(this.halfSize * 2.0F, this.halfSize * 2.0F);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 cam = camera.m_90583_();
        // Blends the two stored positions by partialTick and subtracts the camera position,
        // because these vertices are camera-relative.
        float x = (float) (Mth.m_14139_(partialTick, this.f_107209_, this.f_107212_) - cam.m_7096_());
        float y = (float) (Mth.m_14139_(partialTick, this.f_107210_, this.f_107213_) - cam.m_7098_());
        float z = (float) (Mth.m_14139_(partialTick, this.f_107211_, this.f_107214_) - cam.m_7094_());
        Quaternion rotation = camera.m_90591_();

        // Camera-facing quad corners around the interpolated position.
        Vector3f[] corners = CORNER_SCRATCH;
        // Each corner is set, rotated, scaled, then offset. The rotation must come before the
        // offset, so only the corner spins with the camera and the position does not.
        for (int i = 0; i < corners.length; i++) {
            Vector3f corner = corners[i];
            corner.m_122245_(CORNER_SIGNS[i][0], CORNER_SIGNS[i][1], 0.0F);
            corner.m_122251_(rotation);
            corner.m_122261_(this.halfSize);
            corner.m_122272_(x, y, z);
        }

        TextureAtlasSprite sprite = WhitePixelSprite.get();
        // Returns before any vertex is written, so a missing sprite drops the whole quad instead
        // of leaving a partial one in the buffer.
        if (sprite == null) {
            return;
        }
        int r = colorByte(this.f_107227_);
        int g = colorByte(this.f_107228_);
        int b = colorByte(this.f_107229_);
        int a = colorByte(this.f_107230_);

        for (Vector3f corner : corners) {
            putVertex(buffer, sprite, corner.m_122239_(), corner.m_122260_(), corner.m_122269_(), r, g, b, a);
        }
    }

    // Draws the particle as a horizontal quad instead of a camera-facing one.
    // {@code yOffset} lifts only the drawn plane, not the particle's position.
    protected void renderLyingFlat(VertexConsumer buffer, Camera camera, float partialTick, float yOffset) {
        Vec3 cam = camera.m_90583_();
        float x = (float) (Mth.m_14139_(partialTick, this.f_107209_, this.f_107212_) - cam.m_7096_());
        float y = (float) (Mth.m_14139_(partialTick, this.f_107210_, this.f_107213_) + yOffset - cam.m_7098_());
        float z = (float) (Mth.m_14139_(partialTick, this.f_107211_, this.f_107214_) - cam.m_7094_());
        int r = colorByte(this.f_107227_);
        int g = colorByte(this.f_107228_);
        int b = colorByte(this.f_107229_);
        int a = colorByte(this.f_107230_);
        emitFlatQuad(buffer, x - halfSize, y, z - halfSize, x + halfSize, z + halfSize, r, g, b, a);
    }

    /**
     * Clamps, then truncates: 1.0 gives 255 and 0.5 gives 127. Values outside 0..1 clip to 0 or
     * 255.
     */
    private int colorByte(float value) {
        return (int) (Mth.m_14036_(value, 0.0F, 1.0F) * 255.0F);
    }

    protected static void emitFlatQuad(VertexConsumer buffer, float minX, float y, float minZ, float maxX, float maxZ,
                                       int r, int g, int b, int a) {
        // Every overload without a light argument passes this same packed value.
        emitFlatQuad(buffer, minX, y, minZ, maxX, maxZ, r, g, b, a, 15728880);
    }

    // Overload with an explicit packed light value.
    protected static void emitFlatQuad(VertexConsumer buffer, float minX, float y, float minZ, float maxX, float maxZ,
                                       int r, int g, int b, int a, int light) {
        TextureAtlasSprite sprite = WhitePixelSprite.get();
        if (sprite == null) {
            return;
        }
        putVertex(buffer, sprite, minX, y, minZ, r, g, b, a, light);
        putVertex(buffer, sprite, minX, y, maxZ, r, g, b, a, light);
        putVertex(buffer, sprite, maxX, y, maxZ, r, g, b, a, light);
        putVertex(buffer, sprite, maxX, y, minZ, r, g, b, a, light);
        // The option is read on every call, so a changed setting shows on the next frame.
        if (ModOptions.FLAT_PIXEL_SIDES.getValue() == FlatPixelSides.DOUBLE) {
            // Dual-sided emits the same quad a second time wound the opposite way, so it
            // is visible from either side; SINGLE skips this and keeps one face.
            putVertex(buffer, sprite, maxX, y, minZ, r, g, b, a, light);
            putVertex(buffer, sprite, maxX, y, maxZ, r, g, b, a, light);
            putVertex(buffer, sprite, minX, y, maxZ, r, g, b, a, light);
            putVertex(buffer, sprite, minX, y, minZ, r, g, b, a, light);
        }
    }

    // A vertical quad spanning from (minX, z) to (maxX, zEnd), visible from both sides.
    protected static void emitUprightQuadBothSides(VertexConsumer buffer, float minX, float minY, float z,
                                                   float maxX, float maxY, float zEnd,
                                                   int r, int g, int b, int a) {
        emitUprightQuadBothSides(buffer, minX, minY, z, maxX, maxY, zEnd, r, g, b, a, 15728880);
    }

    protected static void emitUprightQuadBothSides(VertexConsumer buffer, float minX, float minY, float z,
                                                   float maxX, float maxY, float zEnd,
                                                   int r, int g, int b, int a, int light) {
        // The corners go (minX,minY), (minX,maxY), (maxX,maxY), (maxX,minY) around the edge. Depth
        // runs from z to zEnd along X, so the wall can stand diagonally in XZ.
        emitQuadBothSides(buffer, minX, minY, z, minX, maxY, z, maxX, maxY, zEnd, maxX, minY, zEnd, r, g, b, a, light);
    }

    // Emits one quad in both winding orders (the given corners, then the reverse) so it
    // is visible from either side.
    protected static void emitQuadBothSides(VertexConsumer buffer, float x1, float y1, float z1,
                                            float x2, float y2, float z2, float x3, float y3, float z3,
                                            float x4, float y4, float z4, int r, int g, int b, int a, int light) {
        TextureAtlasSprite sprite = WhitePixelSprite.get();
        if (sprite == null) {
            return;
        }
        // First pass uses the given order, second pass the exact reverse. Callers must pass the
        // corners in edge order, or neither face forms a proper quad.
        putVertex(buffer, sprite, x1, y1, z1, r, g, b, a, light);
        putVertex(buffer, sprite, x2, y2, z2, r, g, b, a, light);
        putVertex(buffer, sprite, x3, y3, z3, r, g, b, a, light);
        putVertex(buffer, sprite, x4, y4, z4, r, g, b, a, light);
        putVertex(buffer, sprite, x4, y4, z4, r, g, b, a, light);
        putVertex(buffer, sprite, x3, y3, z3, r, g, b, a, light);
        putVertex(buffer, sprite, x2, y2, z2, r, g, b, a, light);
        putVertex(buffer, sprite, x1, y1, z1, r, g, b, a, light);
    }

    // Packed light (block<<4 | sky<<20) of the world at this spot, with the block light
    // floored so the particle stays visible in darkness.
    public static int worldLightAt(ClientLevel level, BlockPos pos) {
        // Only block light is raised; sky light passes through. Block 0 with sky 15 becomes block
        // 5, sky 15, while block 12 stays 12.
        int packed = LevelRenderer.m_109541_(level, pos);
        return LightTexture.m_109885_(Math.max(LightTexture.m_109883_(packed), MIN_WORLD_BLOCK_LIGHT),
                LightTexture.m_109894_(packed));
    }

    // A camera-facing quad centered on (centerX, centerY, centerZ).
    protected static void emitFacingQuad(VertexConsumer buffer, Quaternion camera,
                                         float centerX, float centerY, float centerZ, float halfSize,
                                         int r, int g, int b, int a) {
        TextureAtlasSprite sprite = WhitePixelSprite.get();
        if (sprite == null) {
            return;
        }
        // Same corner order as CORNER_SIGNS. The center is added after rotation, so only the
        // offsets turn.
        float[][] signs = { { -1.0F, -1.0F }, { -1.0F, 1.0F }, { 1.0F, 1.0F }, { 1.0F, -1.0F } };
        for (float[] sign : signs) {
            Vector3f corner = new Vector3f(sign[0], sign[1], 0.0F);
            corner.m_122251_(camera);
            corner.m_122261_(halfSize);
            putVertex(buffer, sprite, centerX + corner.m_122239_(), centerY + corner.m_122260_(), centerZ + corner.m_122269_(), r, g, b, a);
        }
    }

    // A horizontal quad rotated about the Y axis by riseYaw.
    protected static void emitTurnedFlatQuad(VertexConsumer buffer, float px, float py, float pz,
                                             float halfSize, float riseYaw, int r, int g, int b, int a) {
        TextureAtlasSprite sprite = WhitePixelSprite.get();
        if (sprite == null) {
            return;
        }
        // cos and sin are pre-scaled by halfSize. (cos, sin) is the turned X half-edge and (-sin,
        // cos) the turned Z half-edge. At riseYaw 0 the corners land at (±halfSize, ±halfSize)
        // around (px, pz).
        float cos = Mth.m_14089_(riseYaw) * halfSize;
        float sin = Mth.m_14031_(riseYaw) * halfSize;
        float facingX = -sin;
        float facingZ = cos;
        float[][] signs = { { -1.0F, -1.0F }, { -1.0F, 1.0F }, { 1.0F, 1.0F }, { 1.0F, -1.0F } };
        for (float[] sign : signs) {
            putVertex(buffer, sprite, px + cos * sign[0] + facingX * sign[1], py,
                    pz + sin * sign[0] + facingZ * sign[1], r, g, b, a);
        }
        if (ModOptions.FLAT_PIXEL_SIDES.getValue() == FlatPixelSides.DOUBLE) {
            // Walking the same corners backwards gives the back face.
            for (int i = signs.length - 1; i >= 0; i--) {
                float[] sign = signs[i];
                putVertex(buffer, sprite, px + cos * sign[0] + facingX * sign[1], py,
                        pz + sin * sign[0] + facingZ * sign[1], r, g, b, a);
            }
        }
    }

    private static void putVertex(VertexConsumer buffer, TextureAtlasSprite sprite,
                                  float x, float y, float z, int r, int g, int b, int a) {
        putVertex(buffer, sprite, x, y, z, r, g, b, a, 15728880);
    }

    static void putVertex(VertexConsumer buffer, TextureAtlasSprite sprite,
                          float x, float y, float z, int r, int g, int b, int a, int packedLight) {
        // Samples the center of the white sprite so the vertex color alone decides the look.
        buffer.m_5483_(x, y, z).m_7421_((sprite.m_118409_() + sprite.m_118410_()) / 2.0F,
                (sprite.m_118411_() + sprite.m_118412_()) / 2.0F).m_6122_(r, g, b, a).m_85969_(packedLight).m_5752_();
    }
}
