/*
 * Holds the client's copy of its own Patreon display settings as sent by the server, and uses it
 * to choose the tier shown and to style a name. receiveData replaces the shared static value.
 * change edits that same object in place and then sends it to the server. Until a settings message
 * arrives, data is null: currentOrDefault supplies an empty display, and change and styleName do
 * nothing.
 */
package selnenor.vault.client.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.PatreonDisplaySettingsMessage;
import selnenor.vault.world.data.PlayerPatreonDisplayData;
import selnenor.vault.www.patreon.PatreonTier;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public class ClientPatreonDisplayData {
   public static PlayerPatreonDisplayData.PatreonDisplay data;

   public static PlayerPatreonDisplayData.PatreonDisplay getData() {
      return data;
   }

   public static void receiveData(PatreonDisplaySettingsMessage.S2C message) {
      data = message.display;
   }

   public static PlayerPatreonDisplayData.PatreonDisplay currentOrDefault() {
      // When nothing has arrived, each call builds a fresh default, so edits made to it are not
      // kept anywhere.
      return data != null ? data : new PlayerPatreonDisplayData.PatreonDisplay(null, false, false);
   }

   public static PatreonTier shownTier(PatreonTier highest) {
      PatreonTier shown = currentOrDefault().displayTier;
      return shown != null ? shown : highest;
   }

   public static boolean canChange() {
      // Requires that settings have been received and that a second value from the client instance
      // is non-null; change relies on this check before it touches data.
      return data != null && Minecraft.m_91087_().m_91403_() != null;
   }

   public static void change(PatreonTier highest, Consumer<PlayerPatreonDisplayData.PatreonDisplay> change) {
      if (canChange()) {
         change.accept(data);
         // If the edit cleared the tier, the highest tier is filled in before sending, so a null
         // tier is never sent from here.
         if (data.displayTier == null) {
            data.displayTier = highest;
         }

         ModNetwork.sendToServer(new PatreonDisplaySettingsMessage.C2S(data));
      }
   }

   public static MutableComponent styleName(MutableComponent name) {
      PlayerPatreonDisplayData.PatreonDisplay display = data;
      // Returns the name unchanged when there are no settings or no tier. Otherwise the colour is
      // applied first, and then the tier prefix plus a space is put in front of the possibly
      // coloured name.
      if (display != null && display.displayTier != null) {
         MutableComponent styled = name;
         if (display.enableColour) {
            styled = name.m_130948_(Style.f_131099_.m_131148_(display.displayTier.getColor()));
         }

         if (display.enableEmblem) {
            styled = display.displayTier.getPrefix().m_130946_(" ").m_7220_(styled);
         }

         return styled;
      } else {
         return name;
      }
   }
}
