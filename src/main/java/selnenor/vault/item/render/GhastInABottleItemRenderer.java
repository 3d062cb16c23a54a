package selnenor.vault.item.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.item.render.core.SpecialItemRenderer;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws a jar with a ghast in front of its glass. The ghast eases between a resting bob and a
 * swimming path while the local player flies. flightShare and lastFrameMs live on the shared
 * INSTANCE, so all bottles share one easing state, and every draw call advances it.
 */
@OnlyIn(Dist.CLIENT)
public class GhastInABottleItemRenderer extends SpecialItemRenderer {

    public static final ModelResourceLocation JAR_MODEL = new ModelResourceLocation("the_vault:ghast_in_a_bottle/jar#inventory");
    public static final ModelResourceLocation GHAST_MODEL = new ModelResourceLocation("the_vault:ghast_in_a_bottle/ghast#inventory");
    public static final GhastInABottleItemRenderer INSTANCE = new GhastInABottleItemRenderer();

    private static final int WHITE = 0xFFFFFF;
    private static final float PIXEL = 1f / 16f;

    /** How far in front of the jar's front glass the ghast sits, so it never z-fights with it. */
    private static final float GHAST_IN_FRONT_OF_GLASS = 0.02f;

    /** Resting drop below the centre, in pixels, and its gentle breathing bob. */
    private static final float REST_DROP_PIXELS = 0.6f;
    private static final float REST_BOB_PIXELS = 0.35f;
    private static final float REST_BOB_RADIANS_PER_SECOND = 1.4f;

    /** How far the flight swim roams from the centre of the jar, in pixels. */
    private static final float SWIM_CENTRE_DROP_PIXELS = 0.0f;
    private static final float SWIM_WIDE_PIXELS = 1.5f;
    private static final float SWIM_TALL_PIXELS = 1.0f;
    /** Two sway frequencies that don't divide evenly, so the path never visibly repeats. */
    private static final float SWIM_WIDE_RADIANS_PER_SECOND = 1.7f;
    private static final float SWIM_TALL_RADIANS_PER_SECOND = 2.6f;
    private static final float SWIM_TALL_PHASE = 1.0f;

    /** Maximum bank angle, in degrees, while swimming. */
    private static final float BANK_DEGREES = 10f;

    /** Tentacle wobble as a fraction of the model. */
    private static final float PUFF_SHARE = 0.05f;
    private static final float PUFF_RADIANS_PER_SECOND = 6f;

    /** Time to go from floating to flying, and back again (ms). */
    private static final float TAKE_OFF_MS = 450f;
    /** A frame that took longer than this (a hitch, an alt-tab) counts as this, not more. */
    private static final long LONGEST_FRAME_MS = 100L;

    /** 0 = settled, 1 = flying. Eases instead of snapping. */
    private float flightShare;
    /** When we last drew a frame, for working out how much time happened in between. */
    private long lastFrameMs;

    @Override
    public void m_108829_(@Nonnull ItemStack stack, @Nonnull ItemTransforms.TransformType transformType, @Nonnull PoseStack matrices, @Nonnull MultiBufferSource buffer, int light, int overlay) {
        long now = System.currentTimeMillis();
        updateFlightShare(now);

        // Wrapping at one hour keeps seconds below 3600, small enough for a float to stay smooth.
        // The cost is one jump each hour, when 3,600,000 ms becomes 0.
        float seconds = (now % 3_600_000L) / 1000f;

        // A swimming drift, easing back to a bobbing rest as we settle.
        float swimSine = Mth.m_14031_(seconds * SWIM_WIDE_RADIANS_PER_SECOND);
        float restY = REST_DROP_PIXELS + REST_BOB_PIXELS * Mth.m_14031_(seconds * REST_BOB_RADIANS_PER_SECOND);
        float swimX = SWIM_WIDE_PIXELS * swimSine;
        float swimY = SWIM_CENTRE_DROP_PIXELS + SWIM_TALL_PIXELS * Mth.m_14031_(seconds * SWIM_TALL_RADIANS_PER_SECOND + SWIM_TALL_PHASE);

        // At flightShare 0 the ghast sits at x 0 and the rest height. At 1 it follows the swim
        // path, and at 0.5 it sits halfway between.
        float ghastX = Mth.m_14179_(flightShare, 0f, swimX);
        float ghastY = Mth.m_14179_(flightShare, restY, swimY);

        // Bank into the turn: the ghast's horizontal velocity follows cos of the wide sway.
        float bank = -flightShare * BANK_DEGREES * Mth.m_14089_(seconds * SWIM_WIDE_RADIANS_PER_SECOND);
        // Puff is exactly 1 at rest. At full flight it swings between 0.95 and 1.05.
        float puff = 1f + flightShare * PUFF_SHARE * Mth.m_14031_(seconds * PUFF_RADIANS_PER_SECOND);

        // The jar goes down first, then the ghast just in front of its glass.
        renderModel(JAR_MODEL, WHITE, stack, transformType, matrices, buffer, light, overlay, null);
        renderModel(GHAST_MODEL, WHITE, stack, transformType, matrices, buffer, light, overlay, null, () -> {
            // Bank and puff pivot around the model's centre.
            matrices.m_85837_(0.5 + ghastX * PIXEL, 0.5 - ghastY * PIXEL, GHAST_IN_FRONT_OF_GLASS);
            matrices.m_85845_(Vector3f.f_122227_.m_122240_(bank));
            // Z is left unscaled so the offset in front of the glass stays 0.02.
            matrices.m_85841_(puff, puff, 1f);
            // This undoes the first move to the centre. Without it, the bank and puff would pivot
            // about the model's corner instead.
            matrices.m_85837_(-0.5, -0.5, 0);
        });
    }

    /**
     * Eases along a line between 0 and 1 instead of snapping, so the ghast takes off and
     * settles rather than teleporting through the air. Uses real time between the frames
     * that actually happened, so the animation doesn't care how fast the game is running.
     */
    private void updateFlightShare(long now) {
        // The very first frame (lastFrameMs 0) is capped at 100 ms, and a clock going backwards
        // counts as 0.
        long elapsed = Mth.m_14053_(now - this.lastFrameMs, 0L, LONGEST_FRAME_MS);
        this.lastFrameMs = now;

        // A capped 100 ms frame moves about 0.22, so a full take-off needs at least five frames.
        // At 16 ms per frame it takes about 28.
        float step = elapsed / TAKE_OFF_MS;
        this.flightShare = Mth.m_14036_(this.flightShare + (isLocalPlayerFlying() ? step : -step), 0f, 1f);
    }

    private static boolean isLocalPlayerFlying() {
        // With no local player, for example outside a world, the ghast counts as not flying and
        // settles.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_150110_().f_35935_;
    }

}
