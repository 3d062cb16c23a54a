/*
 * Keeps a personal best time for a time-trial vault. On the first server tick it loads the owner's
 * best time for the vault's main objective into the clock's TIME_TO_BEAT, if the clock is a
 * TimeTrialTimer. When a runner leaves after completing, the clock's logical time is submitted to
 * PlayerTimeTrialData for that runner. The target comes from OWNER, but the submitted time belongs
 * to whichever runner left. It draws nothing and reports only itself as active.
 */
package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.vault.time.TimeTrialTimer;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.world.data.PlayerTimeTrialData;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class TimeTrialObjective extends Objective {
   public static final SupplierKey<Objective> KEY = SupplierKey.of("time_trial", Objective.class).with(Version.v1_41, TimeTrialObjective::new);
   public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
   /**
    * Value-less flag; it is stored to disk, so once set the one-time setup in tickServer does not
    * run again after a reload.
    */
   public static final FieldKey<Void> INITIALIZED = FieldKey.of("initialized", Void.class).with(Version.v1_41, Adapters.ofVoid(), DISK.all()).register(FIELDS);
   /**
    * Player whose stored best time becomes the target to beat.
    */
   public static final FieldKey<UUID> OWNER = FieldKey.of("owner", UUID.class).with(Version.v1_41, Adapters.UUID, DISK.all()).register(FIELDS);

   /**
    * Leaves OWNER unset; used by the KEY supplier.
    */
   private TimeTrialObjective() {
   }

   private TimeTrialObjective(UUID owner) {
      this.set(OWNER, owner);
   }

   public static TimeTrialObjective create(UUID owner) {
      return new TimeTrialObjective(owner);
   }

   @Override
   public void initServer(VirtualWorld world, Vault vault) {
      // The leave handler is the only hook registered; best times are recorded only on leave.
      CommonEvents.LISTENER_LEAVE.register(this, data -> {
         if (data.getVault() == vault) {
            Listener listener = data.getListener();
            if (listener instanceof Runner runner) {
               // Runs that did not complete return early and record nothing.
               if (vault.get(Vault.STATS).get(runner).getCompletion() != Completion.COMPLETED) {
                  return;
               }

               PlayerTimeTrialData trialData = PlayerTimeTrialData.get(world);
               runner.getPlayer().ifPresent(player -> {
                  String objective = VaultUtils.getMainObjectiveKey(vault);
                  // The logical clock time is passed to updateBestTime, which decides whether it
                  // replaces the stored best for this objective key.
                  trialData.updateBestTime(player, objective, vault.get(Vault.CLOCK).get(TickClock.LOGICAL_TIME));
               });
            }
         }
      });
   }

   @Override
   public void tickServer(VirtualWorld world, Vault vault) {
      PlayerTimeTrialData data = PlayerTimeTrialData.get(world);
      // Runs once: INITIALIZED is set even when the clock is not a TimeTrialTimer, so setup is not
      // retried.
      if (!this.has(INITIALIZED)) {
         if (vault.get(Vault.CLOCK) instanceof TimeTrialTimer timer) {
            String objective = VaultUtils.getMainObjectiveKey(vault);
            timer.set(TimeTrialTimer.TIME_TO_BEAT, data.getBestTime(this.get(OWNER), objective));
         }

         this.set(INITIALIZED);
      }
   }

   /**
    * Reports itself active only when asked about itself.
    */
   @Override
   public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
      return objective == this;
   }

   @Override
   public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks, Player player) {
      return false;
   }

   @Override
   public boolean shouldRender(Vault vault, Player player) {
      return false;
   }

   @Override
   public SupplierKey<Objective> getKey() {
      return KEY;
   }

   @Override
   public FieldRegistry getFields() {
      return FIELDS;
   }
}
