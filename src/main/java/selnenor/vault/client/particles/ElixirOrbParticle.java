/*
 * Client-side orb particle, spawned in groups by spawn in one of two styles chosen by an option.
 * The classic style scatters orbs that fall and bounce. The modern style throws them outward from
 * just above the impact block, lets them settle, and draws them as flat splats until the floor
 * under them goes away. Every tick moves the orb unless it is resting, and fades its alpha with
 * the ticks left. landedAtAge is the shared state: moveThisTick sets it on the first landing,
 * isRestingOnFloor clears it when the floor is gone, and rendering reads it to choose between the
 * facing quad and the flat splat.
 */
package selnenor.vault.client.particles;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModOptions;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ElixirOrbParticle extends TextureSheetParticle {

    /**
     * Used both by the render type's setup and by the state restore after text is drawn, so orbs
     * drawn after a number still sample this sheet.
     */
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/elixir_orb.png");

    /**
     * All orbs share this type, so its setup runs once per batch. It must leave the builder in
     * quad mode, because emitQuad writes exactly four vertices per orb.
     */
    private static final ParticleRenderType RENDER_TYPE = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder pBuilder, TextureManager pTextureManager) {
            // Translucent, depth-written, unculled quads sampling the orb texture.
            RenderSystem.m_157427_(GameRenderer::m_172829_);
            RenderSystem.m_157456_(0, TEXTURE);
            RenderSystem.m_69478_();
            RenderSystem.m_69453_();   // translucent alpha blending
            RenderSystem.m_69458_(true);
            RenderSystem.m_69464_();
            pBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
        }

        @Override
        public void m_6294_(Tesselator pTesselator) {
            // Draws the batch that every orb has written into since setup.
            pTesselator.m_85914_();
            RenderSystem.m_69481_();
        }
    };

    /**
     * Modern splash: the horizontal outward speed and the upward lift each orb is thrown with,
     * picked per orb in {@link #spawn}.
     */
    private static final double SPLASH_MIN_OUTWARD_SPEED = 0.06;
    /**
     * Outward speed falls in [0.06, 0.16) and lift in [0.06, 0.14) blocks per tick.
     */
    private static final double SPLASH_OUTWARD_SPEED_SPREAD = 0.1;
    private static final double SPLASH_MIN_LIFT_SPEED = 0.06;
    private static final double SPLASH_LIFT_SPEED_SPREAD = 0.08;
    /**
     * Modern splash: how far above a block's collision top the orbs are fired when the impact
     * point lies inside that block's shape.
     */
    private static final double SPLASH_START_ABOVE_BLOCK_TOP = 0.02;

    /**
     * Modern splat: how far above the floor each landed orb is drawn, plus a small random add-on
     * that staggers overlapping splats.
     */
    private static final float SPLAT_MIN_HEIGHT_ABOVE_FLOOR = 0.008F;
    private static final float SPLAT_HEIGHT_SPREAD = 0.012F;
    /** Modern splat: the splat's size as a multiple of the orb's quad size. */
    private static final float SPLAT_SCALE = 1.15F;
    /**
     * Modern splat: the landing squash — the splat lands 1.3× as wide and shrinks back over
     * {@link #SPLAT_SETTLE_TICKS}.
     */
    private static final float SPLAT_LANDING_SQUASH = 0.3F;
    private static final float SPLAT_SETTLE_TICKS = 4F;
    /** {@code landedAtAge} while the orb is still airborne. */
    private static final int NOT_LANDED = -1;
    /** Modern splat: how often a landed orb re-reads the floor beneath it. */
    private static final int FLOOR_RECHECK_TICKS = 5;
    /** Modern splat: how far the floor may sit below the orb for it to stay landed. */
    private static final double FLOOR_DROP_TOLERANCE = 0.01;

    /**
     * Holds the absolute amplifier, so amplifiers 3 and -3 pick the same sprite cell and differ
     * only in colour.
     */
    private final int textureIndex;
    /**
     * Read only when the amplifier number is drawn as text.
     */
    private final int displayAmount;
    /**
     * Selects the modern path: the custom collision in m_6257_, settling instead of bouncing, and
     * the flat splat.
     */
    private final boolean splash;
    /** Modern splash: the landed splat's fixed rotation around the vertical axis. */
    private final float splatYaw;
    /** Modern splat: height above the floor, fixed per orb. */
    private final float splatHeightAboveFloor;
    /** Modern splash: the age at which the orb landed, or {@link #NOT_LANDED}. */
    private int landedAtAge = NOT_LANDED;

    protected ElixirOrbParticle(ClientLevel pLevel, double pX, double pY, double pZ,
                                double pXSpeed, double pYSpeed, double pZSpeed,
                                int amplifier, int displayAmount, int pLifetime, boolean splash) {
        super(pLevel, pX, pY, pZ);
        this.f_107215_ = pXSpeed;
        this.f_107216_ = pYSpeed;
        this.f_107217_ = pZSpeed;
        this.textureIndex = Math.abs(amplifier);
        this.displayAmount = displayAmount;
        this.splash = splash;
        // Both values are fixed at construction: yaw in [0, 2π) and height in [0.008, 0.02).
        this.splatYaw = this.f_107223_.nextFloat() * ((float) Math.PI * 2F);
        this.splatHeightAboveFloor = SPLAT_MIN_HEIGHT_ABOVE_FLOOR + this.f_107223_.nextFloat() * SPLAT_HEIGHT_SPREAD;

        // Never zero or negative, so the particle survives its first tick.
        this.f_107225_ = Math.max(pLifetime, 1);
        this.f_107219_ = true;
        this.f_172258_ = 0.98F;
        // m_5902_ halves this value, so the billboard half-extent is 0.15 and the splat's is
        // 0.1725 before the squash.
        this.f_107663_ = 0.3F;
        this.m_107250_(0.4F, 0.4F);
        // Non-negative amplifiers render purple, negative ones red.
        if (amplifier >= 0) {
            this.m_107253_(0.7607843F, 0.07450981F, 0.90588236F);
        } else {
            this.m_107253_(1.0F, 0.0F, 0.0F);
        }
        // Alpha follows the remaining lifetime, capped at 128/255.
        this.f_107230_ = Math.min(this.f_107225_ * 6, 128) / 255F;
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // The check uses the age before the increment. With lifetime 1, the first tick sees 0 >= 1
        // as false, moves the orb and sets alpha to 0; the second tick removes it.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
        } else {
            // A landed splat stays in place while the floor under it holds.
            if (!this.isRestingOnFloor()) {
                this.moveThisTick();
            }

            // Uses the age after the increment. With lifetime 40 at age 30 the result is 10 * 6 =
            // 60, so alpha is 60/255. The cap of 128 only lets go once 21 or fewer ticks remain,
            // and the fade is linear from there.
            int age = Math.max(this.f_107225_ - this.f_107224_, 0);
            this.f_107230_ = Math.min(age * 6, 128) / 255F;
        }
    }

    /**
     * Whether a landed splash orb skips its motion this tick. Every {@link #FLOOR_RECHECK_TICKS}
     * ticks the floor is re-read; if it is gone or has dropped away, the orb falls again.
     */
    private boolean isRestingOnFloor() {
        // Classic orbs and airborne splash orbs always move.
        if (!this.splash || this.landedAtAge == NOT_LANDED) {
            return false;
        }

        // Between rechecks the floor is assumed to still be there. The check runs when the age is
        // a multiple of 5.
        if (this.f_107224_ % FLOOR_RECHECK_TICKS != 0) {
            return true;
        }

        // A NaN result is handled as no floor at all.
        double floor = FloorPlacement.floorNear(this.f_107208_, this.f_107212_, this.f_107213_, this.f_107214_);
        // A floor above the orb, or one no more than 0.01 below it, keeps the orb landed.
        if (!Double.isNaN(floor) && floor >= this.f_107213_ - FLOOR_DROP_TOLERANCE) {
            return true;
        }

        // Both flags are cleared, so gravity resumes in moveThisTick and the sprite renders
        // upright again. The next landing records a new age, which restarts the squash.
        this.landedAtAge = NOT_LANDED;
        this.f_107218_ = false;
        return false;
    }

    private void moveThisTick() {
        BlockPos blockpos = new BlockPos(this.f_107212_, this.f_107213_, this.f_107214_);
        FluidState fluidstate = this.f_107208_.m_6425_(blockpos);

        // Inside a fluid with the first tag, the orb loses 1% of its horizontal speed and rises by
        // 0.0005 per tick, up to 0.06. Anywhere else gravity takes 0.03 per tick.
        if (fluidstate.m_205070_(FluidTags.f_13131_)) {
            this.f_107215_ *= 0.99D;
            this.f_107216_ = Math.min(this.f_107216_ + 0.0005D, 0.06D);
            this.f_107217_ *= 0.99D;
        } else {
            this.f_107216_ -= 0.03D;
        }

        // This check runs separately from the one above. A fluid with this tag replaces the
        // velocity with a random horizontal kick in (-0.2, 0.2) and an upward 0.2.
        if (fluidstate.m_205070_(FluidTags.f_13132_)) {
            this.f_107215_ = (this.f_107223_.nextFloat() - this.f_107223_.nextFloat()) * 0.2F;
            this.f_107216_ = 0.2F;
            this.f_107217_ = (this.f_107223_.nextFloat() - this.f_107223_.nextFloat()) * 0.2F;
        }

        // The orb moves first and its speed is damped afterwards, so this tick's full velocity is
        // applied before it shrinks by 2%.
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        this.f_107215_ *= 0.98F;
        this.f_107216_ *= 0.98F;
        this.f_107217_ *= 0.98F;

        // In splash mode this flag comes from m_6257_ and is set only when a downward move was cut
        // short.
        if (this.f_107218_) {
            this.f_107215_ *= 0.4F;
            this.f_107217_ *= 0.4F;

            if (this.splash) {
                // Settle on the block instead of bouncing off it.
                this.f_107216_ = 0.0D;

                // Only the first landing is recorded. The splat squash counts from it, and the
                // value is already post-increment because tick advanced the age before calling
                // here.
                if (this.landedAtAge == NOT_LANDED) {
                    this.landedAtAge = this.f_107224_;
                }
            } else {
                // A classic bounce. A speed of -0.3, already damped to -0.294, becomes about 0.176
                // upward.
                this.f_107216_ *= -0.6D;
            }
        }
    }

    @Override
    public void m_6257_(double pX, double pY, double pZ) {
        // Classic orbs keep the inherited movement handling.
        if (!this.splash) {
            super.m_6257_(pX, pY, pZ);
            return;
        }

        // Plain collision against the level, without the vanilla particle's extra handling.
        Vec3 movement = Entity.m_198894_(null,
                new Vec3(pX, pY, pZ), this.m_107277_(), this.f_107208_, List.of());

        // The box shifts only when some movement survives collision, so a fully blocked orb keeps
        // its position.
        if (movement.m_82556_() > 0.0D) {
            this.m_107259_(this.m_107277_().m_82383_(movement));
            this.m_107275_();
        }

        // Counts as grounded only when a downward move was shortened. Hitting a ceiling while
        // rising does not land the orb.
        this.f_107218_ = pY != movement.f_82480_ && pY < 0.0D;

        // Each blocked horizontal axis has its speed zeroed, so the orb stops pushing into the
        // wall on later ticks.
        if (pX != movement.f_82479_) {
            this.f_107215_ = 0.0D;
        }

        if (pZ != movement.f_82481_) {
            this.f_107217_ = 0.0D;
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return RENDER_TYPE;
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera renderInfo, float partialTicks) {
        // With the numbers option on, the stored amount is drawn as text instead of the sprite.
        if (ModOptions.ELIXIR_ORB_NUMBERS.getValue()) {
            this.renderValue(renderInfo, partialTicks);
            return;
        }

        // A landed orb lies flat on the floor.
        if (this.landedAtAge != NOT_LANDED) {
            this.renderSplat(buffer, renderInfo, partialTicks);
            return;
        }

        // Positions are interpolated between the previous and current tick and made relative to
        // the camera, because the vertices are written in camera-relative space.
        Vec3 cam = renderInfo.m_90583_();
        float x = (float) (Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - cam.m_7096_());
        float y = (float) (Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - cam.m_7098_());
        float z = (float) (Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - cam.m_7094_());
        // Camera-facing orientation, with the roll lerped between ticks.
        Quaternion quaternion = renderInfo.m_90591_();
        // The camera's rotation is copied before the roll is applied, so the shared camera
        // quaternion stays unchanged.
        if (this.f_107231_ != 0.0F) {
            quaternion = new Quaternion(quaternion);
            float roll = Mth.m_14179_(partialTicks, this.f_107204_, this.f_107231_);
            quaternion.m_80148_(Vector3f.f_122227_.m_122270_(roll));
        }

        // The corner order must match the UV order in emitQuad.
        Vector3f[] corners = new Vector3f[]{
                new Vector3f(-1.0F, -1.0F, 0.0F),
                new Vector3f(-1.0F,  1.0F, 0.0F),
                new Vector3f( 1.0F,  1.0F, 0.0F),
                new Vector3f( 1.0F, -1.0F, 0.0F)
        };

        // The scale is 0.15, so the billboard is 0.3 blocks wide.
        float scale = this.m_5902_(partialTicks);
        // Each corner is rotated, then scaled, then translated. Translating last places the quad
        // at the orb without rotating its offset.
        for (Vector3f v : corners) {
            v.m_122251_(quaternion);
            v.m_122261_(scale);
            v.m_122272_(x, y, z);
        }

        this.emitQuad(buffer, corners, partialTicks);
    }

    /**
     * Renders a landed orb as a horizontal quad just above the floor, turned by its fixed yaw,
     * briefly enlarged right after landing.
     */
    private void renderSplat(VertexConsumer buffer, Camera renderInfo, float partialTicks) {
        Vec3 cam = renderInfo.m_90583_();
        float x = (float) (Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - cam.m_7096_());
        // The fixed per-orb lift keeps overlapping splats from sharing one plane.
        float y = (float) (Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) + this.splatHeightAboveFloor - cam.m_7098_());
        float z = (float) (Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - cam.m_7094_());

        // Example: an orb landed at age 12 is now at age 13 with partialTicks 0.5. Progress is
        // 1.5, so squash = 1 + 0.3 * (1 - 1.5/4) = 1.1875, and halfSize ≈ 0.15 * 1.15 * 1.1875 ≈
        // 0.205. From progress 4 onward the squash stays at 1.
        float settleProgress = this.f_107224_ - this.landedAtAge + partialTicks;
        float squash = 1.0F + SPLAT_LANDING_SQUASH * Math.max(0.0F, 1.0F - settleProgress / SPLAT_SETTLE_TICKS);
        float halfSize = this.m_5902_(partialTicks) * SPLAT_SCALE * squash;

        // The corners are a square of half-extent halfSize turned around the vertical axis. At yaw
        // 0, sin is 0 and the corners reduce to (x±h, z±h).
        float cos = Mth.m_14089_(this.splatYaw) * halfSize;
        float sin = Mth.m_14031_(this.splatYaw) * halfSize;

        Vector3f[] corners = new Vector3f[]{
                new Vector3f(x - cos + sin, y, z - sin - cos),
                new Vector3f(x - cos - sin, y, z - sin + cos),
                new Vector3f(x + cos - sin, y, z + sin + cos),
                new Vector3f(x + cos + sin, y, z + sin - cos)
        };

        this.emitQuad(buffer, corners, partialTicks);
    }

    /** Emits the quad, picking the sprite cell from a 4x4 grid by {@code textureIndex}. */
    private void emitQuad(VertexConsumer buffer, Vector3f[] corners, float partialTicks) {
        // Each cell is 16 of 64 pixels, so a quarter of the sheet. textureIndex 5 gives column 1
        // and row 1, so u0 = v0 = 0.25.
        float u0 = (this.textureIndex % 4 * 16) / 64.0F;
        float u1 = u0 + 0.25F;
        float v0 = ((this.textureIndex / 4) * 16) / 64.0F;
        float v1 = v0 + 0.25F;
        // Uses the brightened light from the override below.
        int light = this.m_6355_(partialTicks);

        int r = (int)(this.f_107227_ * 255.0F);
        int g = (int)(this.f_107228_ * 255.0F);
        int b = (int)(this.f_107229_ * 255.0F);
        // The float alpha is clamped before the byte conversion so it never leaves 0–255.
        int alpha = (int)(Mth.m_14036_(this.f_107230_, 0.0F, 1.0F) * 255.0F);

        // Each vertex writes its elements in the same order: position, UV, colour, light. This
        // order must match the format chosen in the render type's setup.
        buffer.m_5483_(corners[0].m_122239_(), corners[0].m_122260_(), corners[0].m_122269_()).m_7421_(u1, v1).m_6122_(r, g, b, alpha).m_85969_(light).m_5752_();
        buffer.m_5483_(corners[1].m_122239_(), corners[1].m_122260_(), corners[1].m_122269_()).m_7421_(u1, v0).m_6122_(r, g, b, alpha).m_85969_(light).m_5752_();
        buffer.m_5483_(corners[2].m_122239_(), corners[2].m_122260_(), corners[2].m_122269_()).m_7421_(u0, v0).m_6122_(r, g, b, alpha).m_85969_(light).m_5752_();
        buffer.m_5483_(corners[3].m_122239_(), corners[3].m_122260_(), corners[3].m_122269_()).m_7421_(u0, v1).m_6122_(r, g, b, alpha).m_85969_(light).m_5752_();
    }

    /**
     * Renders the stored amount as camera-facing text in the orb's colour, then restores the
     * particle pass state that the text flush disturbed.
     */
    private void renderValue(Camera renderInfo, float partialTicks) {
        Minecraft mc = Minecraft.m_91087_();

        Vec3 cam = renderInfo.m_90583_();
        double x = Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - cam.m_7096_();
        double y = Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - cam.m_7098_();
        double z = Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - cam.m_7094_();

        // A fresh pose stack is placed at the camera-relative position and turned to face the
        // camera, independent of the particle batch.
        PoseStack pose = new PoseStack();
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        pose.m_85845_(renderInfo.m_90591_());

        float scale = this.m_5902_(partialTicks);
        // A scale of -0.5 * 0.15 makes each font unit 0.075 blocks. The negative X and Y flip the
        // glyphs so they read upright toward the camera.
        pose.m_85841_(-0.5F * scale, -0.5F * scale, 0.5F * scale);

        String text = this.displayAmount < 0
                ? "-" + Math.abs(this.displayAmount)
                : Integer.toString(this.displayAmount);

        Font font = mc.f_91062_;
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Same alpha as the sprite, so the number fades with the orb.
        int alpha = (int)(Mth.m_14036_(this.f_107230_, 0.0F, 1.0F) * 255.0F);
        int r = (int)(this.f_107227_ * 255.0F);
        int g = (int)(this.f_107228_ * 255.0F);
        int b = (int)(this.f_107229_ * 255.0F);
        int color = FastColor.ARGB32.m_13660_(alpha, r, g, b);
        // Shifts the text left by half its width and up by half the line height, so it centres on
        // the orb.
        float textX = -font.m_92895_(text) / 2f;
        float textY = -font.f_92710_ / 2f;
        font.m_92811_(
                text,
                textX,
                textY,
                color,
                true,
                pose.m_85850_().m_85861_(),
                buffers,
                true,
                0x00FFFFFF,
                0
        );
        // The text is drawn immediately rather than with the particle batch. That flush changes
        // render state that the following orbs still rely on.
        buffers.m_109911_();

        pose.m_85849_();
        // Must come after the flush, so the remaining orbs in this batch draw with the orb texture
        // and state again.
        ParticlePassState.restoreAfterBatchFlush(TEXTURE);
    }

    @Override
    public float m_5902_(float pScaleFactor) {
        // Ignores partialTicks and always returns half the quad size, 0.15.
        return this.f_107663_ / 2.0F;
    }

    /** Raises block light by 112 (capped at 240) so the orbs glow. */
    @Override
    public int m_6355_(float pPartialTicks) {
        // Block light is taken from the low byte and sky light from bits 16 to 23. Block light 64
        // becomes 176 and 160 becomes 240, while sky light passes through unchanged.
        int i = super.m_6355_(pPartialTicks);
        int j = i & 255;
        int k = i >> 16 & 255;
        j = Math.min(j + 112, 240);
        return j | k << 16;
    }

    @Override
    public boolean shouldCull() {
        // Orbs are never culled.
        return false;
    }

    public static void spawn(ClientLevel level, double x, double y, double z,
                             int amplifier, int displayAmount, int lifetime, int count, long seed) {
        // A zero or negative count spawns nothing.
        if (count <= 0) return;

        ParticleEngine engine = Minecraft.m_91087_().f_91061_;
        // The seed fixes the random sequence, so the same seed always yields the same throw
        // pattern.
        RandomSource random = JavaRandom.ofInternal(seed);
        if (ModOptions.ELIXIR_ORB_STYLE.getValue() == EffectStyle.MODERN) {
            // The launch height is computed once and shared by every orb in the burst.
            double launchY = aboveCollisionShape(level, x, y, z);

            for (int i = 0; i < count; i++) {
                // The yaw is uniform around the circle, and cos/sin of it splits the outward speed
                // into X and Z.
                double yaw = random.nextDouble() * (Math.PI * 2);
                double outward = SPLASH_MIN_OUTWARD_SPEED + random.nextDouble() * SPLASH_OUTWARD_SPEED_SPREAD;
                double lift = SPLASH_MIN_LIFT_SPEED + random.nextDouble() * SPLASH_LIFT_SPEED_SPREAD;

                engine.m_107344_(new ElixirOrbParticle(level, x, launchY, z,
                        Math.cos(yaw) * outward, lift, Math.sin(yaw) * outward,
                        amplifier, displayAmount, lifetime, true));
            }
            return;
        }

        for (int i = 0; i < count; i++) {
            // Classic orbs start at the exact point, with X and Z speed in [-0.2, 0.2) and Y speed
            // in [0, 0.4).
            double dx = random.nextDouble() * 0.4D - 0.2D;
            double dy = random.nextDouble() * 0.4D;
            double dz = random.nextDouble() * 0.4D - 0.2D;

            engine.m_107344_(new ElixirOrbParticle(level, x, y, z, dx, dy, dz,
                    amplifier, displayAmount, lifetime, false));
        }
    }

    /**
     * The height orbs launch from: the given {@code y}, or just above the collision top of the
     * block at the impact point when {@code y} lies below that top.
     */
    private static double aboveCollisionShape(ClientLevel level, double x, double y, double z) {
        BlockPos pos = new BlockPos(x, y, z);
        // Only the block containing the impact point is examined.
        VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);

        // An empty shape, such as air, leaves y as given.
        if (shape.m_83281_()) {
            return y;
        }

        // Example: a shape of height 0.5 at block y 64 has top 64.5. An impact at 64.2 launches
        // from 64.52, while an impact at 64.7 launches from 64.7.
        double top = pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
        return y < top ? top + SPLASH_START_ABOVE_BLOCK_TOP : y;
    }
}
