/*
 * Changes the client camera during setup in two independent ways. While a client vault is active
 * and CAMERA_BEHIND_PLAYER is set, it forces first-person view and then reapplies rotation with
 * one angle turned by 180 degrees and the other negated. Separately, while the local player is
 * downed, the distance given to getMaxZoom is doubled.
 */
package selnenor.vault.mixin;

import selnenor.vault.client.DownedClientData;
import selnenor.vault.core.vault.ClientVaults;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({Camera.class})
public abstract class MixinCamera {

    // Factor for the starting camera distance while downed: a distance of 4 reaches getMaxZoom as
    // 8.
    private static final double DOWNED_CAMERA_DISTANCE_MULTIPLIER = 2.0;

    @Shadow
    private float f_90557_;

    @Shadow
    private float f_90558_;

    @Shadow
    protected abstract void m_90572_(float rotYIn, float rotXIn);

    @Shadow
    protected abstract void m_90584_(double x, double y, double z);

    @Shadow
    protected abstract void m_90568_(double distanceOffset, double verticalOffset, double horizontalOffset);

    @Shadow
    protected abstract double m_90566_(double dist);

    // Shift AFTER puts this hook just after the setPosition call inside setup, so the rotation
    // applied below replaces the one set earlier in setup.
    @Inject(method = "setup", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setPosition(DDD)V", shift = At.Shift.AFTER))
    private void onSetup(BlockGetter pLevel, Entity pEntity, boolean pDetached, boolean pThirdPersonReverse, float pPartialTick, CallbackInfo ci) {
        if (ClientVaults.getActive().isEmpty())
            return;

        if (!ClientVaults.CAMERA_BEHIND_PLAYER)
            return;

        // The type is read from the game options, and the switch below writes that option itself,
        // so first person stays set after the vault hook ends.
        CameraType type = Minecraft.m_91087_().f_91066_.m_92176_();

        if (type != CameraType.FIRST_PERSON) {
            Minecraft.m_91087_().f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }

        // Adds 180 degrees to one stored angle and negates the other: stored values 30 and 10 give
        // a call with 210 and -10.
        this.m_90572_(this.f_90558_ + 180.0F, -this.f_90557_);
    }

    // Only the argument is changed, so getMaxZoom still runs on the scaled distance.
    @ModifyArg(method = "setup", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getMaxZoom(D)D"))
    private double pullBackWhileDowned(double startingDistance) {
        return (DownedClientData.isLocalPlayerDowned()) ? startingDistance * DOWNED_CAMERA_DISTANCE_MULTIPLIER : startingDistance;
    }

}
