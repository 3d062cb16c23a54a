package selnenor.vault.mixin;

import selnenor.vault.client.render.challenge.TempleCarryPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A player carrying a temple crate holds it over their head: once the humanoid pose is set up (and before a player
 * model copies its arms onto the sleeves), the arms are raised.
 */
@Mixin(HumanoidModel.class)
public class MixinTempleCarryArms {

    @Shadow @Final public ModelPart f_102811_;
    @Shadow @Final public ModelPart f_102812_;

    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void theVault$raiseArmsWhileCarrying(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                                 float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (entity instanceof Player player) {
            TempleCarryPose.raiseArmsWhileCarrying(player, this.f_102811_, this.f_102812_);
        }
    }
}
