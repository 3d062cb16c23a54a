package selnenor.vault.integration.mixin;

import selnenor.vault.VaultMod;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.MapProcessor;
import xaero.map.cache.BlockStateShortShapeCache;
import xaero.map.file.worldsave.WorldDataHandler;

/**
 * Replaces {@code MapProcessor.waitForLoadingToFinish} with a bounded wait.
 * While {@code isLoading} is set, the IO-thread work is serviced; once it clears,
 * the handler runs. If it is still set after one second, {@code isLoading} is
 * force-cleared, a warning is logged and the handler runs anyway.
 */
@Mixin(value = MapProcessor.class, remap = false)
public abstract class MixinMapProcessorWaitTimeout {

    /**
     * Logged as 1000 ms after dividing by 1_000_000.
     */
    private static final long TIMEOUT_NANOS = 1_000_000_000L; // 1 s

    @Shadow private boolean isLoading;
    @Shadow private WorldDataHandler worldDataHandler;
    @Shadow @Final private Object loadingSync;
    @Shadow @Final private BlockStateShortShapeCache blockStateShortShapeCache;

    @Inject(method = "waitForLoadingToFinish", at = @At("HEAD"), cancellable = true, remap = false)
    private void bounded(Runnable onFinish, CallbackInfo ci) {
        final long deadline = System.nanoTime() + TIMEOUT_NANOS;
        while (System.nanoTime() < deadline) {
            // The lock is taken per iteration and released between checks, so the loader can clear
            // the flag. The loop spins with no sleep.
            synchronized (this.loadingSync) {
                if (this.isLoading) {
                    // Keep servicing the loader's pending work while waiting.
                    this.blockStateShortShapeCache.supplyForIOThread();
                    this.worldDataHandler.handleRenderExecutor();
                    continue;
                }
                // isLoading == false: run the handler and exit
                onFinish.run();
                // Cancelling keeps the original wait from running after the handler.
                ci.cancel();
                return;
            }
        }
        VaultMod.LOGGER.warn(
                "[xaero-patch] MapProcessor.waitForLoadingToFinish safety-net timeout fired ({}ms); force-clearing isLoading",
                TIMEOUT_NANOS / 1_000_000
        );
        // After the deadline, the flag is cleared under the lock. The handler then runs outside
        // it, unlike the normal path.
        synchronized (this.loadingSync) {
            this.isLoading = false;
        }
        onFinish.run();
        ci.cancel();
    }
}
