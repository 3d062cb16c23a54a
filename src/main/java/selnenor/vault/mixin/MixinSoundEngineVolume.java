package selnenor.vault.mixin;

import selnenor.vault.client.VaultSoundOptions;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Each sound plays at the volume the engine works out times the volume the player set for it on the options' Sounds
 * page (full volume for a sound never set).
 */
@Mixin(SoundEngine.class)
public class MixinSoundEngineVolume {

    @Inject(method = "calculateVolume", at = @At("RETURN"), cancellable = true)
    private void scaleByVaultSoundOptions(SoundInstance sound, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(cir.getReturnValueF() * VaultSoundOptions.getInstance().getVolume(sound.m_7904_()));
    }
}
