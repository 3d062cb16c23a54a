/*
 * Accessor onto SoundManager's soundEngine field; together with AccessorSoundEngine it reaches the
 * engine's internals.
 */
package selnenor.vault.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface AccessorSoundManager {

    @Accessor("soundEngine")
    SoundEngine getSoundEngine();
}
