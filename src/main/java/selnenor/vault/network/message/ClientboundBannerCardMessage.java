/*
 * Shows a banner card on the client through GreedBannerOverlay. Each card has a title, two title
 * colours, a line, a hint and an optional gained time. encode and decode write and read the six
 * fields in one fixed order. handle uses the gained time to choose between a time card and a
 * coloured plain card.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.overlay.GreedBannerOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundBannerCardMessage {
   private final String title;
   private final int titleBaseRgb;
   private final int titleBrightRgb;
   private final Component line;
   private final Component hint;
   /**
    * Never negative, because the constructor clamps it at 0.
    */
   private final int gainedTimeTicks;

   public ClientboundBannerCardMessage(String title, int titleBaseRgb, int titleBrightRgb, Component line, Component hint) {
      // The five-argument form passes 0 gained time, so handle always takes the plain showCard
      // branch for it.
      this(title, titleBaseRgb, titleBrightRgb, line, hint, 0);
   }

   public ClientboundBannerCardMessage(String title, int titleBaseRgb, int titleBrightRgb, Component line, Component hint, int gainedTimeTicks) {
      this.title = title;
      this.titleBaseRgb = titleBaseRgb;
      this.titleBrightRgb = titleBrightRgb;
      this.line = line;
      this.hint = hint;
      // Negative input is clamped, so -40 becomes 0 and the card shows as a plain card rather than
      // a time card.
      this.gainedTimeTicks = Math.max(0, gainedTimeTicks);
   }

   public static void encode(ClientboundBannerCardMessage msg, FriendlyByteBuf buf) {
      buf.m_130070_(msg.title);
      buf.writeInt(msg.titleBaseRgb);
      buf.writeInt(msg.titleBrightRgb);
      buf.m_130083_(msg.line);
      buf.m_130083_(msg.hint);
      buf.m_130130_(msg.gainedTimeTicks);
   }

   public static ClientboundBannerCardMessage decode(FriendlyByteBuf buf) {
      // Arguments are evaluated left to right, so this reads the fields in exactly encode's order;
      // the decoded gained time passes through the clamp again.
      return new ClientboundBannerCardMessage(buf.m_130277_(), buf.readInt(), buf.readInt(), buf.m_130238_(), buf.m_130238_(), buf.m_130242_());
   }

   public static void handle(ClientboundBannerCardMessage msg, Supplier<NetworkEvent.Context> ctx) {
      NetworkEvent.Context context = ctx.get();
      context.enqueueWork(() -> {
         // Any positive gained time selects the time card, which does not use either title colour.
         if (msg.gainedTimeTicks > 0) {
            GreedBannerOverlay.showTimeCard(msg.title, msg.line, msg.hint, msg.gainedTimeTicks);
         } else {
            GreedBannerOverlay.showCard(msg.title, msg.titleBaseRgb, msg.titleBrightRgb, msg.line, msg.hint);
         }
      });
      context.setPacketHandled(true);
   }
}
