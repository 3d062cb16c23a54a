/*
 * Gives PlayerHurtKicks.beforeVelocitySync a chance to act on a server player at the very start of
 * sendChanges, before anything that method sends for the entity.
 */
package selnenor.vault.mixin;

import selnenor.vault.entity.PlayerHurtKicks;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerEntity.class)
public class MixinServerEntity {

    @Shadow
    @Final
    private Entity f_8510_;

    @Inject(method = "sendChanges", at = @At("HEAD"))
    private void sendOwedHurtKick(CallbackInfo ci) {
        // Entities that are not server players are skipped.
        if (this.f_8510_ instanceof ServerPlayer player) {
            PlayerHurtKicks.beforeVelocitySync(player);
        }
    }
}
