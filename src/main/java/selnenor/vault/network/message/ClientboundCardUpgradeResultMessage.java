/*
 * Delivers one card upgrade result to the client. The result is added to the upgrade results of
 * the open CardUpgradeMenu, but only if that menu's container id matches the one in the message.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.spi.CardUpgradeMenu;
import selnenor.vault.core.card.CardUpgradeResult;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundCardUpgradeResultMessage(int containerId, CardUpgradeResult result) {

    /**
     * The container id comes first and is followed by the result's own serialised form, which
     * decode reads in the same order.
     */
    public static void encode(ClientboundCardUpgradeResultMessage msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.containerId);
        msg.result.write(buf);
    }

    public static ClientboundCardUpgradeResultMessage decode(FriendlyByteBuf buf) {
        return new ClientboundCardUpgradeResultMessage(buf.m_130242_(), CardUpgradeResult.read(buf));
    }

    public static void handle(ClientboundCardUpgradeResultMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> applyOnClient(msg));
        context.setPacketHandled(true);
    }

    /**
     * The result is ignored when there is no player, when the open menu is not an upgrade menu, or
     * when the container id has changed.
     */
    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(ClientboundCardUpgradeResultMessage msg) {
        if (Minecraft.m_91087_().f_91074_ == null) return;
        if (!(Minecraft.m_91087_().f_91074_.f_36096_ instanceof CardUpgradeMenu menu)) return;
        if (Minecraft.m_91087_().f_91074_.f_36096_.f_38840_ != msg.containerId) return;
        menu.getUpgradeResults().add(msg.result);
    }
}
