package selnenor.vault.client.particles;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A floating "+value" text at a greed burst's center: it rises for its whole lifetime
 * and fades out over the last ticks.
 */
@OnlyIn(Dist.CLIENT)
public class GreedValueParticle extends Particle {
    /**
     * Begin and end do nothing, since render draws and flushes its own text. Having a separate
     * type keeps these particles in their own group in the particle engine.
     */
    private static final ParticleRenderType RENDER_TYPE = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder buffer, TextureManager textureManager) {
            // Nothing to set up; the text is drawn through its own buffer source.
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
            // Nothing to flush; render ends its own text batch.
        }

        @Override
        public String toString() {
            return "the_vault:greed_value";
        }
    };

    // Total lifetime; the text fades out over the last FADE_OUT_TICKS.
    private static final int LIFETIME_TICKS = 30;
    private static final int FADE_OUT_TICKS = 10;
    // Steady upward movement for the whole life.
    private static final double RISE_PER_TICK = 0.03D;

    private static final float TEXT_SCALE = 0.025F;
    private static final int TEXT_RGB = 0xFFE45C;
    private static final int MIN_VISIBLE_FONT_ALPHA = 5;

    private final String text;

    GreedValueParticle(ClientLevel level, double x, double y, double z, int value) {
        // Starts half a block above the burst center.
        super(level, x, y + 0.5D, z);
        this.text = "+" + value;
        this.f_107225_ = LIFETIME_TICKS;
        this.f_107219_ = false;
        this.f_107226_ = 0.0F;
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // Post-increment against LIFETIME_TICKS, so the text lives about 30 ticks.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        this.m_6257_(0.0D, RISE_PER_TICK, 0.0D);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return RENDER_TYPE;
    }

    // Draws the text facing the camera through the client's own buffer source and
    // ends that batch right away.
    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 cam = camera.m_90583_();

        PoseStack poseStack = new PoseStack();
        poseStack.m_85837_(
                Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - cam.m_7096_(),
                Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - cam.m_7098_(),
                Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - cam.m_7094_());
        poseStack.m_85845_(camera.m_90591_());
        // Negating X and Y flips the font's downward Y axis, so the text reads upright and
        // unmirrored. At 0.025 the 9-unit line is about 0.225 blocks tall.
        poseStack.m_85841_(-TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);

        int remaining = Math.max(this.f_107225_ - this.f_107224_, 0);
        // With 10 or more ticks left alpha is 255; 5 left gives 127 and 0 left is floored to 5.
        // Font draws an alpha below 4 fully opaque, so the floor keeps the last frame from
        // flashing solid.
        int alpha = Math.max(MIN_VISIBLE_FONT_ALPHA, Math.min(255, remaining * 255 / FADE_OUT_TICKS));
        int color = FastColor.ARGB32.m_13660_(alpha, (TEXT_RGB >> 16) & 0xFF, (TEXT_RGB >> 8) & 0xFF, TEXT_RGB & 0xFF);

        Font font = minecraft.f_91062_;
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        font.m_92811_(
                this.text,
                -font.m_92895_(this.text) / 2.0F,
                -9 / 2.0F, // font line height
                color,
                true,
                poseStack.m_85850_().m_85861_(),
                bufferSource,
                true,
                0,
                15728880);

        // The text is flushed here because the render type's end step does nothing. The state
        // restore must run after this flush.
        bufferSource.m_109911_();
        OrbParticleRenderState.restoreAfterTextBatch();
    }

    // Never frustum-culled.
    @Override
    public boolean shouldCull() {
        return false;
    }
}
