/*
 * On server start, when the PRELOAD_TEMPLATES game rule is on, caches vault templates once on a
 * background thread through CompletableFuture. It logs the elapsed time or any failure.
 */
package selnenor.vault.event;

import selnenor.vault.VaultMod;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGameRules;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class ServerEvents {
   /**
    * Static for the whole process and never reset, so a later server start in the same JVM does
    * not preload again.
    */
   private static final AtomicBoolean PRELOAD_STARTED = new AtomicBoolean(false);

   @SubscribeEvent
   public static void loadTemplates(ServerStartedEvent event) {
      if (event.getServer().m_129900_().m_46207_(ModGameRules.PRELOAD_TEMPLATES)) {
         // compareAndSet makes the check and the set one atomic step, so only one caller starts
         // the task even if events overlap.
         if (PRELOAD_STARTED.compareAndSet(false, true)) {
            // With no executor given, runAsync uses the common ForkJoinPool, so server start does
            // not wait for caching to finish.
            CompletableFuture.runAsync(() -> {
               long start = System.currentTimeMillis();
               VaultMod.LOGGER.info("Preloading vault templates on server start (controlled by gamerule vaultPreloadTemplates)...");
               ModConfigs.cacheTemplates();
               long duration = System.currentTimeMillis() - start;
               VaultMod.LOGGER.info("Finished preloading vault templates in {} ms", duration);
            }).exceptionally(e -> {
               VaultMod.LOGGER.error("Failed to preload vault templates", e);
               return null;
            });
         }
      }
   }
}
