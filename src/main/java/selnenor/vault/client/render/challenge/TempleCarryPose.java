/*
 * Forces a player model's arms into a raised, slightly inward pose while TempleCarry reports that
 * the player is carrying, and leaves the arms alone otherwise.
 */
package selnenor.vault.client.render.challenge;

import selnenor.vault.core.vault.challenge.temple.TempleCarry;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TempleCarryPose {

    // Lifts each arm nearly straight up.
    private static final float ARMS_UP_PITCH = -2.85f;
    // Brings the arms in off the shoulders.
    private static final float ARMS_INWARD_ROLL = 0.14f;

    private TempleCarryPose() {}

    /**
     * Runs only when TempleCarry.isCarrying is true and then overwrites whatever pose the arms
     * already hold. The right arm gets the negated roll and the left the positive roll, so the
     * pose is mirrored. The middle angle is zeroed on both arms.
     */
    public static void raiseArmsWhileCarrying(Player player, ModelPart rightArm, ModelPart leftArm) {
        if (!TempleCarry.isCarrying(player)) {
            return;
        }
        rightArm.f_104203_ = ARMS_UP_PITCH;
        rightArm.f_104204_ = 0f;
        rightArm.f_104205_ = -ARMS_INWARD_ROLL;
        leftArm.f_104203_ = ARMS_UP_PITCH;
        leftArm.f_104204_ = 0f;
        leftArm.f_104205_ = ARMS_INWARD_ROLL;
    }
}
