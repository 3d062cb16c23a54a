/*
 * Helpers that place and turn a pose for a floating pedestal item, all driven by one animation
 * clock built from the client tick plus partialTicks.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.client.util.ClientScheduler;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The "spin and bob" hover animation for pedestal renders: a gentle sine bob plus
 * a constant yaw spin.
 */
@OnlyIn(Dist.CLIENT)
public final class PedestalFloat {

    /** ~6.3 s per full spin ({@link #spin(PoseStack, float)}). */
    private static final float TICKS_PER_SPIN_RADIAN = 20f;
    /** ~3.1 s per bob cycle. */
    private static final float TICKS_PER_BOB_RADIAN = 10f;
    /** Half the bob's peak-to-peak height, in blocks. */
    private static final float BOB_HEIGHT = 0.1f;

    private PedestalFloat() {
    }

    /** The whole-tick clock plus {@code partialTicks}, so spin and bob stay smooth between ticks. */
    public static float animationTicks(float partialTicks) {
        // The tick is cast to int before partialTicks is added, so any fraction it carries is
        // dropped.
        return (int) ClientScheduler.INSTANCE.getTick() + partialTicks;
    }

    /**
     * Translates onto a one-block-high pedestal's top centre and applies the bob.
     * {@code extraLift} adds a constant offset on top of the bob.
     */
    public static void liftAbovePedestal(PoseStack pose, float animationTicks, float extraLift) {
        // The sine term lies between -1 and 1, so bob runs from 0 to 0.2 and never dips below the
        // pedestal top. At ticks 0 it is 0.1, giving y = 1.1 + extraLift.
        float bob = Mth.m_14031_(animationTicks / TICKS_PER_BOB_RADIAN) * BOB_HEIGHT + BOB_HEIGHT;
        pose.m_85837_(0.5, 1.0 + bob + extraLift, 0.5);
    }

    /** Applies the constant yaw spin about the current origin. */
    public static void spin(PoseStack pose, float animationTicks) {
        // The angle is ticks / 20, so one full turn takes 2π × 20 ≈ 126 ticks.
        pose.m_85845_(Vector3f.f_122225_.m_122270_(animationTicks / TICKS_PER_SPIN_RADIAN));
    }
}
