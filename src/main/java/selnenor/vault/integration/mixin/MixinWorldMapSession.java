package selnenor.vault.integration.mixin;

import selnenor.vault.VaultMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.MapProcessor;
import xaero.map.WorldMap;
import xaero.map.WorldMapSession;

/**
 * Runs {@link WorldMapSession#cleanup()} synchronously: the map processor is
 * cleaned or switched away from its world, its state is forced to the final
 * value and the session is finalized right away. If anything in that path
 * throws, the original cleanup runs instead.
 */
@Mixin(value = WorldMapSession.class, remap = false)
public abstract class MixinWorldMapSession {

    @Shadow protected boolean usable;

    @Shadow public abstract MapProcessor getMapProcessor();

    @Inject(method = "cleanup", at = @At("HEAD"), cancellable = true, remap = false)
    private void synchronousCleanup(CallbackInfo ci) {
        // A session that is not usable returns without cancelling, so the original cleanup runs.
        if (!this.usable) {
            return;
        }

        final long startNanos = System.nanoTime();

        MapProcessor mp = this.getMapProcessor();
        AccessorMapProcessor acc = (AccessorMapProcessor) mp;

        try {
            final int initialState = acc.getState();
            acc.setFinalizing(true);
            WorldMap.LOGGER.info("[the_vault] Finalizing world map session synchronously...");

            // Only state 0 is cleaned here, after first being set to 1. Other states go straight
            // to forcing 3.
            if (initialState == 0) {
                acc.setState(1);
                try {
                    if (!acc.isMapWorldUsable()) {
                        acc.invokeForceClean();
                    } else {
                        acc.invokeChangeWorld(null, null, null);
                        // changeWorld can leave the state below 2; a force clean follows in that
                        // case.
                        if (acc.getState() < 2) {
                            acc.invokeForceClean();
                        }
                    }
                } catch (Throwable t) {
                    // Cleaning errors are logged and do not stop the state from being forced to 3.
                    VaultMod.LOGGER.error(
                            "[xaero-patch] forceClean/changeWorld during synchronous cleanup threw; forcing state=3 anyway",
                            t);
                }
            }

            // Make sure the processor ends in the final state.
            if (acc.getState() < 3) {
                acc.setState(3);
            }

            // Wake the map runner thread.
            try {
                WorldMap.mapRunnerThread.interrupt();
            } catch (Throwable ignored) { }

            long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000L;
            VaultMod.LOGGER.debug(
                    "[xaero-patch] WorldMapSession.cleanup completed synchronously in {}ms (initialState={}, finalState=3)",
                    elapsedMs, initialState);
        } catch (Throwable t) {
            // If this catch is reached, finalizing may already be set and the state changed before
            // the original body runs.
            VaultMod.LOGGER.error(
                    "[xaero-patch] Synchronous WorldMapSession.cleanup mixin failed; falling back to original behavior",
                    t);
            // Fall through without cancelling: the original body runs.
            return;
        }

        WorldMap.LOGGER.info("World map session finalized.");
        try {
            WorldMap.onSessionFinalized();
        } catch (Throwable t) {
            // Errors here are logged; the session is still marked unusable and the original
            // cleanup is still cancelled.
            VaultMod.LOGGER.error("[xaero-patch] WorldMap.onSessionFinalized threw during synchronous cleanup", t);
        }
        // A later cleanup call then returns early at the top.
        this.usable = false;
        ci.cancel();
    }
}
