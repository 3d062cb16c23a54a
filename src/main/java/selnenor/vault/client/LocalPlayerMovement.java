/*
 * Collects stateless checks on the local player's movement plus one helper that adds air steering.
 * The three checks combine vanilla player flags in different mixes, and addAirControl feeds the
 * player's current strafe and forward input back into its motion, scaled by a caller-chosen share
 * of the vanilla air acceleration.
 */
package selnenor.vault.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared checks and helpers for the local player's movement.
 */
@OnlyIn(Dist.CLIENT)
public final class LocalPlayerMovement {
    /** Air acceleration while walking and while sprinting. */
    private static final float AIR_ACCELERATION = 0.02F;

    private static final float AIR_ACCELERATION_SPRINTING = 0.026F;

    private LocalPlayerMovement() { }

    /**
     * True unless the player is flying, fall-flying, riding, spectating or in water.
     */
    public static boolean movesOnFoot(LocalPlayer player) {
        // Water is excluded here, but lava and standing on the ground are not checked.
        return !player.m_150110_().f_35935_
                && !player.m_21255_()
                && !player.m_20159_()
                && !player.m_5833_()
                && !player.m_20069_();
    }

    /**
     * True when the player is on the ground, in water or lava, or on a climbable block.
     */
    public static boolean touchesGroundLiquidOrLadder(LocalPlayer player) {
        return player.m_20096_() || player.m_20069_() || player.m_20077_() || player.m_6147_();
    }

    /**
     * True for a living player that touches nothing, is not spectating, flying or riding.
     */
    public static boolean isFreeInTheAir(LocalPlayer player) {
        // Fall-flying is not excluded here, unlike in movesOnFoot.
        return player.m_6084_()
                && !touchesGroundLiquidOrLadder(player)
                && !player.m_5833_()
                && !player.m_150110_().f_35935_
                && !player.m_20159_();
    }

    /** Horizontal distance slid between the player's previous and current tick. */
    public static double horizontalDistanceMovedLastTick(LocalPlayer player) {
        // This uses the stored previous-tick position, so the result is the last tick's slide
        // rather than the current velocity.
        double dx = player.m_20185_() - player.f_19854_;
        double dz = player.m_20189_() - player.f_19856_;

        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Adds a share of vanilla air control to the player's motion, steered by their strafe and
     * forward input. A share of 1.0 matches the normal air acceleration.
     */
    public static void addAirControl(LocalPlayer player, double shareOfVanillaAirControl) {
        // For example, a sprinting player with a share of 0.5 gets 0.026 * 0.5 = 0.013, and a
        // share of 0 adds nothing.
        float acceleration = player.m_20142_() ? AIR_ACCELERATION_SPRINTING : AIR_ACCELERATION;
        // Strafe input goes in x and forward input in z, with no vertical part.
        player.m_19920_(
                (float) (acceleration * shareOfVanillaAirControl),
                new Vec3(player.f_20900_, 0.0D, player.f_20902_)
        );
    }
}
