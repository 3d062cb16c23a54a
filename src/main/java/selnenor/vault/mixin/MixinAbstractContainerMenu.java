/*
 * Hooks container slot clicks for two item features. Every call to clicked is first offered to
 * GearIdentify, which can consume it outright. doClick is bracketed so MagnetGhostPull records the
 * click before vanilla handling and clears the record for that player afterwards.
 */
package selnenor.vault.mixin;

import selnenor.vault.gear.identify.GearIdentify;
import selnenor.vault.item.MagnetGhostPull;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class MixinAbstractContainerMenu {
    /**
     * When handleSlotClick returns true, clicked is cancelled before any vanilla code runs, so the
     * slot change never happens.
     */
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void identifyOnRightClick(int slotId, int button, ClickType clickType, Player player, CallbackInfo ci) {
        if (GearIdentify.handleSlotClick((AbstractContainerMenu) (Object) this, slotId, button, clickType, player)) {
            ci.cancel();
        }
    }

    @Inject(method = "doClick", at = @At("HEAD"))
    private void noteThrowClick(int slotId, int button, ClickType clickType, Player player, CallbackInfo ci) {
        MagnetGhostPull.noteThrowClick((AbstractContainerMenu) (Object) this, slotId, clickType, player);
    }

    /**
     * Runs only on a normal return; if doClick throws, the noted click is not forgotten here.
     */
    @Inject(method = "doClick", at = @At("RETURN"))
    private void forgetThrowClick(int slotId, int button, ClickType clickType, Player player, CallbackInfo ci) {
        MagnetGhostPull.forgetThrowClick(player);
    }
}
