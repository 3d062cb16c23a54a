/*
 * Replaces the buildRegion handler so the capabilities lock is never held while the reader builds
 * a region. On first use, initResultEnum resolves the SUCCESS, FAIL and CANCEL constants by
 * reflection into static volatile fields shared by every instance. preventServerCapsDeadlock then
 * sets a return value, which cancels the original body: CANCEL with no server world or unloaded
 * capabilities, otherwise SUCCESS or FAIL from the reader. If the constants could not be resolved,
 * it sets nothing and the original buildRegion runs unchanged.
 */
package selnenor.vault.integration.mixin;

import selnenor.vault.VaultMod;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.capabilities.CapabilityGetter;
import xaero.map.capabilities.ServerWorldCapabilities;
import xaero.map.executor.Executor;
import xaero.map.file.worldsave.WorldDataHandler;
import xaero.map.file.worldsave.WorldDataReader;
import xaero.map.region.MapRegion;

/**
 * Replaces {@code WorldDataHandler.buildRegion}: the server world capabilities are
 * only read under their own lock, the build is cancelled while they are not loaded,
 * and otherwise the region is built directly through the reader.
 */
@Mixin(value = WorldDataHandler.class, remap = false)
public abstract class MixinWorldDataHandler {

    @Shadow private ServerLevel worldServer;
    @Shadow private WorldDataReader reader;
    @Shadow private Executor renderExecutor;

    /* Result enum constants, looked up lazily by name. */
    private static volatile Object resultSuccess;
    private static volatile Object resultFail;
    private static volatile Object resultCancel;
    /**
     * Once true it never resets, so every later buildRegion call falls through to the original
     * body.
     */
    private static volatile boolean resultInitFailed = false;
    /**
     * Guards the one-time lookup; resultSuccess being non-null doubles as the "done" flag.
     */
    private static final Object RESULT_INIT_LOCK = new Object();

    /**
     * Looks up the Result enum constants once; on failure the mixin stays inactive.
     */
    private static void initResultEnum() {
        // Fast path without the lock; the same test is repeated under the lock so only one thread
        // performs the lookup.
        if (resultSuccess != null || resultInitFailed) return;
        synchronized (RESULT_INIT_LOCK) {
            if (resultSuccess != null || resultInitFailed) return;
            try {
                Class<?> cls = Class.forName(
                        "xaero.map.file.worldsave.WorldDataHandler$Result",
                        true,
                        WorldDataHandler.class.getClassLoader()
                );
                Object success = null, fail = null, cancel = null;
                for (Object v : cls.getEnumConstants()) {
                    String name = ((Enum<?>) v).name();
                    if ("SUCCESS".equals(name)) success = v;
                    else if ("FAIL".equals(name)) fail = v;
                    else if ("CANCEL".equals(name)) cancel = v;
                }
                // All three must be found; a partial set disables the patch rather than leaving a
                // null constant to be returned later.
                if (success == null || fail == null || cancel == null) {
                    resultInitFailed = true;
                    VaultMod.LOGGER.warn("[xaero-patch] WorldDataHandler$Result enum constants missing; deadlock mixin disabled");
                    return;
                }
                // resultFail and resultCancel are written before the volatile resultSuccess, so a
                // thread that sees resultSuccess non-null also sees the other two.
                resultFail = fail;
                resultCancel = cancel;
                // resultSuccess published last
                resultSuccess = success;
            } catch (Throwable t) {
                // Any failure, including a missing class, disables the patch for the rest of the
                // run.
                resultInitFailed = true;
                VaultMod.LOGGER.error("[xaero-patch] Could not load WorldDataHandler$Result enum constants", t);
            }
        }
    }

    /**
     * The unchecked cast lets the Object-typed constants be passed to setReturnValue as
     * WorldDataHandler.Result.
     */
    @SuppressWarnings("unchecked")
    private static <T> T result(Object o) { return (T) o; }

    @Inject(
            method = "buildRegion",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void preventServerCapsDeadlock(
            MapRegion region,
            boolean loading,
            int[] chunkCountDest,
            CallbackInfoReturnable<WorldDataHandler.Result> cir
    ) {
        initResultEnum();
        // Returning without setting a value leaves the original buildRegion to run.
        if (resultInitFailed) return;

        if (worldServer == null) {
            cir.setReturnValue(result(resultCancel));
            return;
        }

        ServerWorldCapabilities caps;
        try {
            caps = CapabilityGetter.getServerWorldCapabilities(worldServer);
        } catch (Exception e) {
            // Checked exceptions from the getter surface as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }

        boolean loaded;
        // Only the loaded flag is read under caps' monitor; the lock is released before
        // reader.buildRegion runs.
        synchronized (caps) {
            loaded = caps.loaded;
        }

        if (!loaded) {
            cir.setReturnValue(result(resultCancel));
            return;
        }

        // Build the region through the reader and map the outcome onto the Result enum.
        try {
            // true becomes SUCCESS and false becomes FAIL.
            boolean buildResult = reader.buildRegion(region, worldServer, loading, chunkCountDest, renderExecutor);
            cir.setReturnValue(result(buildResult ? resultSuccess : resultFail));
        } catch (Throwable t) {
            VaultMod.LOGGER.error("[xaero-patch] reader.buildRegion threw after lock release", t);
            // Any throwable becomes FAIL and is logged as an error with its stack trace.
            cir.setReturnValue(result(resultFail));
        }
    }
}
