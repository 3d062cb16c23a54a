/*
 * Shows a one-time yellow hint naming the compass key once the player has spent 100 consecutive
 * client ticks in an active vault that is not royale, with the compass researched. The persisted
 * COMPASS_KEY_HINT_SHOWN option stops all further work after the hint is shown.
 */
package selnenor.vault.client;

import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModOptions;
import selnenor.vault.item.CompassAccess;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public final class CompassKeyHint {
   private static final int SHOW_AFTER_TICKS_IN_VAULT = 100;
   private static final String BOUND_KEY = "the_vault.compass.key_hint";
   private static final String UNBOUND_KEY = "the_vault.compass.key_hint_unbound";
   private static int ticksInVault;

   private CompassKeyHint() {
   }

   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         if (!ModOptions.COMPASS_KEY_HINT_SHOWN.getValue().booleanValue()) {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            Optional<Vault> vault = ClientVaults.getActive();
            // Any failed condition resets the counter, so the 100 ticks must be unbroken; leaving
            // the vault at tick 99 starts again from 0.
            if (player == null || vault.isEmpty() || VaultUtils.isAnyRoyale(vault.get()) || !CompassAccess.isResearched(player)) {
               ticksInVault = 0;
            } else if (++ticksInVault >= 100) {
               KeyMapping compassKey = ModKeybinds.openCompass;
               TranslatableComponent hint;
               // A null key or one where m_90862_ is true falls back to the unbound text;
               // otherwise m_90863_ fills the hint's argument.
               if (compassKey != null && !compassKey.m_90862_()) {
                  hint = new TranslatableComponent("the_vault.compass.key_hint", new Object[]{compassKey.m_90863_()});
               } else {
                  hint = new TranslatableComponent("the_vault.compass.key_hint_unbound");
               }

               player.m_5661_(hint.m_130940_(ChatFormatting.YELLOW), true);
               // Set right after showing, so the option check above returns early on every later
               // tick.
               ModOptions.COMPASS_KEY_HINT_SHOWN.setValue(true);
            }
         }
      }
   }
}
