/*
 * Client-side hold-to-exit for vault spectating. While setVaultSpectating(true) is in effect and
 * the local player's m_5833_ check passes, holding the stop-spectating key or the m_6144_ input
 * counts ticks at each client tick end and shows a countdown in the action bar. After 100 counted
 * ticks it sends a ServerboundStopSpectatorModeMessage. Releasing, leaving spectating, or sending
 * resets the count.
 */
package selnenor.vault.event;

import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundStopSpectatorModeMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber({Dist.CLIENT})
@OnlyIn(Dist.CLIENT)
public class SpectatorClientEvents {
   // Ticks counted since holding began; the first held tick only sets wasHolding, so the message
   // goes out on the 101st consecutive held tick.
   private static int heldTicks = 0;
   private static final int REQUIRED_TICKS = 100;
   private static boolean wasHolding = false;
   private static boolean isVaultSpectating = false;

   public static void setVaultSpectating(boolean spectating) {
      isVaultSpectating = spectating;
      if (!spectating) {
         resetHeldTicks();
      }
   }

   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         Minecraft mc = Minecraft.m_91087_();
         LocalPlayer player = mc.f_91074_;
         if (player != null) {
            if (isVaultSpectating && player.m_5833_()) {
               boolean isHolding = ModKeybinds.stopSpectatingKey.m_90857_();
               String keyName = ModKeybinds.stopSpectatingKey.m_90863_().getString();
               // When the dedicated key shows no usable name, the hint names the f_92090_ key
               // mapping instead.
               if (keyName.isEmpty() || keyName.equalsIgnoreCase("not bound")) {
                  keyName = mc.f_91066_.f_92090_.m_90863_().getString();
               }

               if (isHolding || player.m_6144_()) {
                  if (!wasHolding) {
                     heldTicks = 0;
                     wasHolding = true;
                  } else {
                     heldTicks++;
                     int remainingTicks = 100 - heldTicks;
                     // Rounds up to whole seconds: heldTicks 1 leaves 99, giving (99 + 19) / 20 =
                     // 5; heldTicks 20 leaves 80, giving 4; heldTicks 100 gives 0, which is
                     // clamped to 1.
                     int remainingSeconds = Math.max(1, (remainingTicks + 19) / 20);
                     // Shows the countdown on the first counted tick and then every 20 ticks,
                     // rather than on every tick.
                     if (heldTicks % 20 == 0 || heldTicks == 1) {
                        player.m_5661_(
                           new TranslatableComponent("message.the_vault.exiting_spectator_seconds", new Object[]{remainingSeconds}),
                           true
                        );
                     }

                     if (heldTicks >= 100) {
                        requestStopSpectating();
                        // Restarts the count so that holding on does not resend the request on
                        // every following tick.
                        resetHeldTicks();
                     }
                  }
               } else {
                  if (wasHolding) {
                     resetHeldTicks();
                  }

                  // Sent every tick while not holding, which keeps the hint on screen.
                  player.m_5661_(new TranslatableComponent("message.the_vault.hold_to_exit_spectator", new Object[]{keyName}), true);
               }
            } else {
               resetHeldTicks();
            }
         }
      }
   }

   private static void resetHeldTicks() {
      heldTicks = 0;
      wasHolding = false;
   }

   private static void requestStopSpectating() {
      ModNetwork.CHANNEL.sendToServer(new ServerboundStopSpectatorModeMessage());
   }
}
