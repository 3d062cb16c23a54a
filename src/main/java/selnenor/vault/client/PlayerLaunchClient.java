/*
 * Changes the local player's velocity directly on the client: launch replaces the vertical speed
 * and can carry sprint momentum, while kick adds a vector. Both methods do nothing while there is
 * no local player.
 */
package selnenor.vault.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Applies launches and impulses to the local player's motion.
 */
@OnlyIn(Dist.CLIENT)
public final class PlayerLaunchClient {
    private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0);

    private PlayerLaunchClient() { }

    /**
     * Sets the vertical speed outright. While sprinting, the horizontal motion gets the sprint
     * jump boost along the facing and is multiplied by {@code sprintCarry}.
     *
     * @param sprintCarry horizontal speed multiplier applied only while sprinting; pass 1 (or
     *                    less) to leave the horizontal motion as it is.
     */
    public static void launch(double verticalSpeed, double sprintCarry) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        Vec3 velocity = player.m_20184_();
        double vx = velocity.f_82479_;
        double vz = velocity.f_82481_;

        // The boost applies only when sprinting and when sprintCarry exceeds 1; at exactly 1 the
        // horizontal speed is left alone.
        if (player.m_20142_() && sprintCarry > 1.0) {
            float yawRadians = player.m_146908_() * DEGREES_TO_RADIANS;
            // -sin(yaw) and cos(yaw) point along the facing; at yaw 0, a vz of 0.1 with a carry of
            // 1.5 becomes (0.1 + 0.2) * 1.5 = 0.45, and a vx of 0 stays 0.
            vx = (vx - Mth.m_14031_(yawRadians) * 0.2) * sprintCarry;
            vz = (vz + Mth.m_14089_(yawRadians) * 0.2) * sprintCarry;
        }

        // The old vertical speed is discarded, not added to.
        player.m_20334_(vx, verticalSpeed, vz);
    }

    /** Adds an impulse to the local player's motion. */
    public static void kick(double dx, double dy, double dz) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        Vec3 velocity = player.m_20184_();
        // Unlike launch, every axis keeps its current speed and has the impulse added to it.
        player.m_20256_(velocity.m_82520_(dx, dy, dz));
    }
}
