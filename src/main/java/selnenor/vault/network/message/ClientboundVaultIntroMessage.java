/*
 * Carries the objective title, theme text and theme colour for the vault intro HUD; handle passes
 * all three to VaultIntroHud.show inside the enqueued work. The two strings and the colour are
 * written in that order and read back in the same order.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.hud.VaultIntroHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Shows the vault intro HUD: the objective title and the theme text + colour. */
public class ClientboundVaultIntroMessage {

    private final String objectiveTitle;
    private final String themeText;
    private final int themeRgb;

    public ClientboundVaultIntroMessage(String objectiveTitle, String themeText, int themeRgb) {
        this.objectiveTitle = objectiveTitle;
        this.themeText = themeText;
        this.themeRgb = themeRgb;
    }

    public static void encode(ClientboundVaultIntroMessage msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.objectiveTitle);
        buf.m_130070_(msg.themeText);
        // The colour is written with writeInt, so decode must read it with readInt; any other read
        // here would misalign the buffer.
        buf.writeInt(msg.themeRgb);
    }

    public static ClientboundVaultIntroMessage decode(FriendlyByteBuf buf) {
        // Arguments evaluate left to right, so the first string read becomes the objective title
        // and the second the theme text, matching encode.
        return new ClientboundVaultIntroMessage(buf.m_130277_(), buf.m_130277_(), buf.readInt());
    }

    public static void handle(ClientboundVaultIntroMessage msg, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> VaultIntroHud.show(msg.objectiveTitle, msg.themeText, msg.themeRgb));
        ctx.setPacketHandled(true);
    }
}
