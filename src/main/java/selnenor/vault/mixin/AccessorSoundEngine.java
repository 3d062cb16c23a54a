/*
 * Exposes SoundEngine internals: calculateVolume can be invoked for any SoundInstance, and the
 * instanceToChannel map can be read.
 */
package selnenor.vault.mixin;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SoundEngine.class)
public interface AccessorSoundEngine {

    @Invoker("calculateVolume")
    float invokeCalculateVolume(SoundInstance sound);


    /**
     * Returns the engine's live map, so changes made through it alter the engine's own state.
     */
    @Accessor("instanceToChannel")
    Map<SoundInstance, ChannelAccess.ChannelHandle> getInstanceToChannel();
}
