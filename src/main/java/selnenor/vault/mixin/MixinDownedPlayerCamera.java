/*
 * Watches the local player's downed flag at the head of each Minecraft.tick and acts only on
 * transitions. On going down it saves the camera type from f_91066_ and switches to
 * THIRD_PERSON_BACK; on recovery it restores the saved type. The two unique fields carry this
 * state from one tick to the next.
 */
package selnenor.vault.mixin;

import selnenor.vault.client.DownedClientData;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to force third person camera when local player is downed.
 */
@Mixin(Minecraft.class)
public abstract class MixinDownedPlayerCamera {

    @Shadow public Options f_91066_;

    @Unique
    private CameraType theVault$savedCameraType = null;

    @Unique
    private boolean theVault$wasDowned = false;

    @Inject(method = "tick", at = @At("HEAD"))
    private void theVault$handleDownedCamera(CallbackInfo ci) {
        boolean isDowned = DownedClientData.isLocalPlayerDowned();

        // Switching only on the first downed tick means camera changes made while downed stay
        // until recovery restores the saved type.
        if (isDowned && !theVault$wasDowned) {
            // Just went down - save current camera and force third person
            theVault$savedCameraType = f_91066_.m_92176_();
            f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        } else if (!isDowned && theVault$wasDowned && theVault$savedCameraType != null) {
            // Just revived - restore camera
            f_91066_.m_92157_(theVault$savedCameraType);
            theVault$savedCameraType = null;
        }

        // Updated last so the next tick compares against this tick's value.
        theVault$wasDowned = isDowned;
    }
}
