/*
 * Forces Entity.isCurrentlyGlowing to return true for downed players and for
 * BossProtectionCatalystEntity instances that CatalystMatchHighlight matches to the held
 * inhibitor. In every other case neither handler sets a value and the vanilla result stands.
 */
package selnenor.vault.mixin;

import selnenor.vault.client.DownedClientData;
import selnenor.vault.client.render.boss.CatalystMatchHighlight;
import selnenor.vault.entity.boss.BossProtectionCatalystEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public class MixinEntityClient {

    @Inject(method = "isCurrentlyGlowing", at = @At("HEAD"), cancellable = true)
    private void makeDownedPlayersGlow(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;

        if (self instanceof Player player) {
            if (isDownedPlayer(player)) {
                // Only true is ever forced; a player who is not downed keeps the vanilla result.
                cir.setReturnValue(true);
            }
        }
    }

    @Inject(method = "isCurrentlyGlowing", at = @At("HEAD"), cancellable = true)
    private void makeMatchingCatalystsGlow(CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof BossProtectionCatalystEntity catalyst
                && CatalystMatchHighlight.isMatchedByHeldInhibitor(catalyst)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * The local player is recognised by UUID and answered from its own downed flag; other players
     * count only if they are downed teammates, and with no f_91074_ set no player glows through
     * this path.
     */
    private static boolean isDownedPlayer(Player player) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return false;
        }

        UUID playerUuid = player.m_142081_();
        if (minecraft.f_91074_.m_142081_().equals(playerUuid)) {
            return DownedClientData.isLocalPlayerDowned();
        }

        return DownedClientData.isDownedTeammate(playerUuid);
    }
}
