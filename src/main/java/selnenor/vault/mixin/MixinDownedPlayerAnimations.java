package selnenor.vault.mixin;

import selnenor.vault.client.DownedClientData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to override player animations when downed.
 */
@Mixin(LivingEntity.class)
public abstract class MixinDownedPlayerAnimations {

    @Shadow public float f_20924_;
    @Shadow public float f_20925_;

    /**
     * Each entity has its own counter. It only grows, and only while downed or wiggling, and it is
     * never reset.
     */
    @Unique
    private float theVault$fakeLimbSwing = 0;

    /**
     * This runs at TAIL, so these writes replace whatever tick set for this frame.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void theVault$overrideDownedAnimation(CallbackInfo ci) {
        LivingEntity self = (LivingEntity)(Object)this;
        if (!(self instanceof Player player)) {
            return;
        }

        if (!self.f_19853_.f_46443_) {
            return; // Only client-side
        }

        // Check if this player is downed
        boolean isDowned;
        if (self instanceof LocalPlayer lp) {
            isDowned = DownedClientData.isLocalPlayerDowned();
            if (isDowned) {
                // Use swimming pose while downed
                lp.setForcedPose(Pose.SWIMMING);

                // Manually control walk animation based on movement keys
                Minecraft mc = Minecraft.m_91087_();
                // Only f_92085_ and f_92087_ count as movement here; other keys do not start the
                // animation.
                boolean movementKeyHeld = mc.f_91066_.f_92085_.m_90857_() || mc.f_91066_.f_92087_.m_90857_();

                if (movementKeyHeld) {
                    // Fake animating - increment limb swing
                    theVault$fakeLimbSwing += 0.3f;
                    // Each tick with a key held adds 0.3 to the swing, so 10 ticks give 3.0.
                    f_20924_ = 0.5f; // Walk speed
                } else {
                    // Slow down to stop animation smoothly
                    f_20924_ *= 0.7f;
                }
                // f_20925_ is rewritten on every downed tick. It holds steady once the keys are
                // released, while f_20924_ shrinks by 30% a tick: 0.5, 0.35, 0.245.
                f_20925_ = theVault$fakeLimbSwing;
            } else {
                // Only a SWIMMING pose is cleared, so a different forced pose is kept.
                if (lp.getForcedPose() == Pose.SWIMMING) {
                    lp.setForcedPose(null);
                }
            }
        } else {
            // Other players - manually animate if wiggling
            boolean isRemoteWiggling = DownedClientData.isPlayerWiggling(player.m_142081_());
            // Remote players are only touched while wiggling. Otherwise their values stand, with
            // no decay step.
            if (isRemoteWiggling) {
                // Fake animating for remote players too
                theVault$fakeLimbSwing += 0.3f;
                f_20924_ = 0.5f; // Walk speed
                f_20925_ = theVault$fakeLimbSwing;
            }
        }
    }
}
