/*
 * Builds the springboard each frame from axis-aligned boxes measured in texture pixels, which are
 * turned into block units only as each vertex is written. One overall scale, the product of a
 * pop-in share and a fold share derived from the entity's age and lifetime, shrinks the whole pad.
 * A second share shortens only the slime height. That height depends on time since the entity's
 * last boing tick and on a slow sine. The frame and the slime go to separate buffers, each bound
 * to its own texture.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.entity.entity.SpringboardEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the springboard as a gray concrete frame around a slime pad, with boxes built on the
 * vanilla 16px-per-block grid so the textures line up.
 * <p>
 * It pops in with an overshoot (easeOutBack), breathes gently, squashes flat after a boing and
 * springs back with a decaying wobble, and folds away as its lifetime runs out.
 */
@OnlyIn(Dist.CLIENT)
public class SpringboardRenderer extends EntityRenderer<SpringboardEntity> {
    private static final ResourceLocation SLIME_TEXTURE = ResourceLocation.withDefaultNamespace("textures/block/slime_block.png");
    private static final ResourceLocation FRAME_TEXTURE = ResourceLocation.withDefaultNamespace("textures/block/gray_concrete.png");

    /**
     * Every box coordinate is in pixels and is divided by this in drawFace, so 16 px equals one
     * block.
     */
    private static final float TEXTURE_PIXELS = 16F;
    /**
     * Boxes are centred on the entity origin, so u is offset by 8 to map x = -8..8 onto texture
     * pixels 0..16.
     */
    private static final float TEXTURE_CENTRE = TEXTURE_PIXELS / 2;

    /**
     * At 7.9 the slime's side faces sit 0.1 px inside the frame's inner faces at 8.
     */
    private static final float SLIME_HALF_WIDTH = 7.9F;
    private static final float SLIME_REST_HEIGHT = 5.0F;
    /**
     * Passed as sideTopRow for the inner core, shifting its side texture rows down by 3.
     */
    private static final float SLIME_INNER_INSET = 3F;
    private static final float SLIME_INNER_VERTICAL_INSET = 1.0F;
    private static final float FRAME_INNER_HALF_WIDTH = 8.0F;
    private static final float FRAME_WIDTH = 4.0F;
    private static final float FRAME_HEIGHT = 4.0F;

    private static final float POP_IN_TICKS = 5F;
    private static final float FOLD_TICKS = 8F;

    /**
     * sin(age × 0.18) repeats about every 34.9 ticks and moves the slime height by up to ±6%,
     * roughly ±0.3 px at rest.
     */
    private static final float BREATHING_SPEED = 0.18F;
    private static final float BREATHING_SHARE = 0.06F;

    private static final float SQUASH_TICKS = 2F;
    private static final float SQUASHED_SLIME_SHARE = 0.25F;

    /**
     * Spring-back lasts 14 ticks after the 2-tick squash, so a boing settles 16 ticks after it
     * starts.
     */
    private static final float SPRING_BACK_TICKS = 14F;
    private static final float SPRING_WOBBLES = 2.5F;
    private static final float SPRING_DECAY_PER_TICK = 0.25F;

    public SpringboardRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);

        this.f_114477_ = 0.75F;
    }

    @Override
    public ResourceLocation m_5478_(SpringboardEntity pad) {
        return SLIME_TEXTURE;
    }

    @Override
    public void m_7392_(SpringboardEntity pad, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int light) {
        // Adding partialTicks gives a fractional age, so every animation stays smooth between
        // ticks.
        float age = pad.f_19797_ + partialTicks;
        // Example: at age 2.5 with 4 ticks of lifetime left, pop-in eases 0.5 and fold eases 0.5,
        // and the two results multiply.
        float share = popInShare(age) * foldShare(pad.getLifetimeTicks() - age);

        // Nothing is drawn, not even the parent's part, once the combined share is zero or below.
        if (share <= 0F) {
            return;
        }

        // Example: with no boing and the sine at 1, the height is 5 × 1 × 1.06 = 5.3 px.
        float slimeHeight = SLIME_REST_HEIGHT
                * squashShare(pad, age)
                * (1F + BREATHING_SHARE * Mth.m_14031_(age * BREATHING_SPEED));

        poseStack.m_85836_();
        // The scale is uniform about the entity origin, which is the base centre, so the pad grows
        // and folds in place.
        poseStack.m_85841_(share, share, share);

        PoseStack.Pose pose = poseStack.m_85850_();
        VertexConsumer frames = buffer.m_6299_(RenderType.m_110446_(FRAME_TEXTURE));
        drawFrame(pose, frames, light);

        VertexConsumer slime = buffer.m_6299_(RenderType.m_110470_(SLIME_TEXTURE));
        drawSlime(pose, slime, slimeHeight, light);

        // Restores the pose before the parent call, so the scale applies only to the frame and
        // slime.
        poseStack.m_85849_();

        super.m_7392_(pad, yaw, partialTicks, poseStack, buffer, light);
    }

    /**
     * Four boxes form the ring: with inner 8 and outer 12, the north and south strips are 24 × 4 ×
     * 4 px, and the west and east strips fill only the 16 px between them, so the corners never
     * overlap.
     */
    private static void drawFrame(PoseStack.Pose pose, VertexConsumer vc, int light) {
        float inner = FRAME_INNER_HALF_WIDTH;
        float outer = inner + FRAME_WIDTH;

        // closed ring around the slime: full-width north and south strips, west and east strips between them
        drawBox(pose, vc, new SpringboardRenderer.PixelBox(-outer, 0F, -outer, outer, FRAME_HEIGHT, -inner), 0F, light);
        drawBox(pose, vc, new SpringboardRenderer.PixelBox(-outer, 0F, inner, outer, FRAME_HEIGHT, outer), 0F, light);
        drawBox(pose, vc, new SpringboardRenderer.PixelBox(-outer, 0F, -inner, -inner, FRAME_HEIGHT, inner), 0F, light);
        drawBox(pose, vc, new SpringboardRenderer.PixelBox(inner, 0F, -inner, outer, FRAME_HEIGHT, inner), 0F, light);
    }

    private static void drawSlime(PoseStack.Pose pose, VertexConsumer vc, float height, int light) {
        // The core shows only when top is above 1, that is when the height exceeds 2 px. A full
        // squash gives 5 × 0.25 = 1.25, so top is 0.25 and the core is skipped.
        float top = height - SLIME_INNER_VERTICAL_INSET;

        // inner core first (side texture rows shifted down by 3), then the outer slime box
        if (top > SLIME_INNER_VERTICAL_INSET) {
            float inner = 5F;
            drawBox(pose, vc, new SpringboardRenderer.PixelBox(-inner, SLIME_INNER_VERTICAL_INSET, -inner, inner, top, inner),
                    SLIME_INNER_INSET, light);
        }

        drawBox(pose, vc, new SpringboardRenderer.PixelBox(-SLIME_HALF_WIDTH, 0F, -SLIME_HALF_WIDTH, SLIME_HALF_WIDTH, height, SLIME_HALF_WIDTH),
                0F, light);
    }

    /**
     * Each face receives its four corners as x, y, z triplets, wound in the order written here;
     * sideTopRow affects only the v of the side faces.
     */
    private static void drawBox(PoseStack.Pose pose, VertexConsumer vc, SpringboardRenderer.PixelBox box, float sideTopRow, int light) {
        float x0 = box.minX();
        float y0 = box.minY();
        float z0 = box.minZ();
        float x1 = box.maxX();
        float y1 = box.maxY();
        float z1 = box.maxZ();

        drawFace(pose, vc, Direction.UP, box, sideTopRow, light,
                x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        drawFace(pose, vc, Direction.DOWN, box, sideTopRow, light,
                x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        drawFace(pose, vc, Direction.NORTH, box, sideTopRow, light,
                x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        drawFace(pose, vc, Direction.SOUTH, box, sideTopRow, light,
                x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        drawFace(pose, vc, Direction.WEST, box, sideTopRow, light,
                x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        drawFace(pose, vc, Direction.EAST, box, sideTopRow, light,
                x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
    }

    private static void drawFace(PoseStack.Pose pose, VertexConsumer vc, Direction facing, SpringboardRenderer.PixelBox box,
                                 float sideTopRow, int light, float... corners) {
        // u runs along x (or z on east/west faces) from the texture centre; v runs along z on
        // top and bottom faces, otherwise down from the box top offset by sideTopRow
        for (int i = 0; i < corners.length; i += 3) {
            float x = corners[i];
            float y = corners[i + 1];
            float z = corners[i + 2];
            // Faces on the X axis (west and east) take u from z; every other face takes it from x.
            float u = facing.m_122434_() == Direction.Axis.X ? z : x;
            // Example on a 5 px box with sideTopRow 0: a side vertex at y = 5 gets v = 0 and one
            // at y = 0 gets v = 5, so the texture's top row stays at the box top as the height
            // changes.
            float v = facing.m_122434_() == Direction.Axis.Y
                    ? z + TEXTURE_CENTRE
                    : sideTopRow + box.maxY() - y;

            // Example: x = 7.9 becomes a position of 0.49375 blocks and u = (8 + 7.9) / 16 =
            // 0.99375.
            vc.m_85982_(pose.m_85861_(), x / TEXTURE_PIXELS, y / TEXTURE_PIXELS, z / TEXTURE_PIXELS)
                    .m_6122_(255, 255, 255, 255)
                    .m_7421_((TEXTURE_CENTRE + u) / TEXTURE_PIXELS, v / TEXTURE_PIXELS)
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light)
                    .m_85977_(pose.m_85864_(), facing.m_122429_(), facing.m_122430_(), facing.m_122431_())
                    .m_5752_();
        }
    }

    private static float popInShare(float age) {
        // Age is clamped to 0..1 over 5 ticks, so from age 5 onward the input is always 1.
        return Easing.EASE_OUT_BACK.calc(Mth.m_14036_(age / POP_IN_TICKS, 0F, 1F));
    }

    /**
     * Shrinks the pad over its last ticks of lifetime (ticksLeft is lifetime remaining), so it
     * folds away before despawning rather than vanishing at full size.
     */
    private static float foldShare(float ticksLeft) {
        // Example: 4 ticks left gives an input of 0.5; any negative remainder clamps to 0.
        return Easing.EASE_OUT_QUAD.calc(Mth.m_14036_(ticksLeft / FOLD_TICKS, 0F, 1F));
    }

    private static float squashShare(SpringboardEntity pad, float age) {
        // Integer.MIN_VALUE marks that no boing has been recorded, so the slime stays at full
        // height.
        if (pad.getLastBoingTick() == Integer.MIN_VALUE) {
            return 1F;
        }

        float sinceBoing = age - pad.getLastBoingTick();

        // A boing tick later than the client's age yields a negative gap; rest height is used
        // until age catches up.
        if (sinceBoing < 0F) {
            return 1F;
        } else if (sinceBoing < SQUASH_TICKS) {
            // Linear from 1 to 0.25 over 2 ticks; one tick in gives 0.625.
            return Mth.m_14179_(sinceBoing / SQUASH_TICKS, 1F, SQUASHED_SLIME_SHARE);
        }

        float springing = sinceBoing - SQUASH_TICKS;

        if (springing > SPRING_BACK_TICKS) {
            return 1F;
        }

        // The cosine runs 2.5 half-turns over 14 ticks, so it starts at 1, matching the squash's
        // end value of 0.25, and ends at cos(2.5π) = 0, which returns exactly 1.
        float wobble = Mth.m_14089_(springing * 3.1415927F * SPRING_WOBBLES / SPRING_BACK_TICKS);

        // Example: at springing = 5.6 the cosine is -1 and exp(-1.4) ≈ 0.247, giving 1 + 0.75 ×
        // 0.247 ≈ 1.185, an overshoot above rest height that then decays.
        return 1F - (1F - SQUASHED_SLIME_SHARE) * wobble * (float) Math.exp(-springing * SPRING_DECAY_PER_TICK);
    }

    /**
     * Corners in pixel units; drawBox expects each min to be at or below its matching max.
     */
    public record PixelBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {}
}
