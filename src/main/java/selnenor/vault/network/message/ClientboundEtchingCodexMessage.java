/*
 * Sends the etching codex offers to the client, together with a revision number and a learned
 * flag. Encode and decode share one field order: container id, revision, offer list, flag. Handle
 * drops packets arriving in any other direction. On the main thread, it gives the offers and
 * revision to the open etching application table container with the matching id, then marks the
 * codex learned if the flag is set.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.EtchingApplicationTableContainer;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C codex snapshot. Applied only to the open container matching {@code containerId}.
 */
public record ClientboundEtchingCodexMessage(int containerId, int revision, List<ItemStack> offers, boolean learned) {

    public static void encode(ClientboundEtchingCodexMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.revision);
        buffer.m_178352_(message.offers, FriendlyByteBuf::m_130055_);
        buffer.writeBoolean(message.learned);
    }

    public static ClientboundEtchingCodexMessage decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        int revision = buffer.m_130242_();
        List<ItemStack> offers = buffer.m_178366_(FriendlyByteBuf::m_130267_);
        boolean learned = buffer.readBoolean();
        return new ClientboundEtchingCodexMessage(containerId, revision, offers, learned);
    }

    public static void handle(ClientboundEtchingCodexMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Any packet not travelling server to client is marked handled and returned from, so the
        // queued body that reads the client's local player runs only for server-to-client packets.
        if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            context.setPacketHandled(true);
            return;
        }
        context.enqueueWork(() -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player == null) {
                return;
            }
            AbstractContainerMenu currentMenu = player.f_36096_;
            if (currentMenu instanceof EtchingApplicationTableContainer container && container.f_38840_ == message.containerId) {
                // Offers are set first, then the learned mark follows in the same queued task; a
                // false flag does nothing here, so it never clears an earlier mark.
                container.setCodexOffers(message.revision, message.offers);
                if (message.learned) {
                    container.markCodexLearned();
                }
            }
        });
        context.setPacketHandled(true);
    }
}
