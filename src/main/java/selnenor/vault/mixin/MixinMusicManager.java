/*
 * Each music tick is cancelled at its start while either the herald music handler or the vault
 * music manager asks for vanilla music to be disabled. If f_120179_ holds a sound at that moment,
 * it is passed to m_120399_ on the client's m_91106_(). The field is then cleared and f_120180_
 * reset to zero, so the held instance is not kept across the cancelled ticks.
 */
package selnenor.vault.mixin;

import selnenor.vault.core.vault.client.VaultMusicManager;
import selnenor.vault.core.vault.objective.HeraldMusicHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({MusicManager.class})
public class MixinMusicManager {
   @Shadow
   private SoundInstance f_120179_;
   @Shadow
   private int f_120180_;
   @Shadow
   @Final
   private Minecraft f_120178_;

   @Inject(
      method = {"tick"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void disableVanillaMusicDuringHeraldFight(CallbackInfo ci) {
      if (HeraldMusicHandler.shouldDisableVanillaMusicManager() || VaultMusicManager.shouldDisableVanillaMusicManager()) {
         if (this.f_120179_ != null) {
            this.f_120178_.m_91106_().m_120399_(this.f_120179_);
            this.f_120179_ = null;
            this.f_120180_ = 0;
         }

         ci.cancel();
      }
   }
}
