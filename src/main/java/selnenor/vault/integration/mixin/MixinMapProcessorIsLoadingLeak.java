package selnenor.vault.integration.mixin;

import selnenor.vault.VaultMod;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import xaero.map.MapProcessor;
import xaero.map.biome.BiomeGetter;
import xaero.map.file.MapSaveLoad;

/**
 * Wraps the {@code MapSaveLoad.run} call inside {@code MapProcessor.run} so that
 * an {@code isLoading} flag left set afterwards is cleared, even when the call throws.
 */
@Mixin(value = MapProcessor.class, remap = false)
public abstract class MixinMapProcessorIsLoadingLeak {

    @Shadow @Final private Object loadingSync;
    @Shadow private boolean isLoading;

    /**
     * Redirects the MapSaveLoad.run call inside run. The finally block runs on both normal return
     * and throw; an exception still propagates after the flag is cleared.
     */
    @Redirect(
            method = "run(Lxaero/map/MapRunner;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lxaero/map/file/MapSaveLoad;run(Lxaero/map/biome/BiomeGetter;Lnet/minecraft/core/Registry;)V"
            ),
            remap = false
    )
    private void wrapMapSaveLoadRunWithFinally(
            MapSaveLoad self,
            BiomeGetter bg,
            Registry<Biome> br
    ) throws Exception {
        try {
            self.run(bg, br);
        } finally {
            // Clear a leftover isLoading flag so the save loop can proceed.
            synchronized (loadingSync) {
                // Logs only when the flag was still set, so normal runs stay silent.
                if (isLoading) {
                    VaultMod.LOGGER.warn("[xaero-patch] cleared leaked isLoading after MapSaveLoad.run");
                    isLoading = false;
                }
            }
        }
    }
}
