/*
 * Asks the server to add or remove one ResourceLocation in the sending player's void stone
 * blacklist, which VoidStoneBlacklistData holds. The message is a boolean and the id, encoded and
 * decoded in that order, and handle applies it on the server's work queue.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.VoidStoneBlacklistData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundUpdateBlacklistMessage {

    /**
     * true routes to addBlacklist and false to removeBlacklist.
     */
    private final boolean add;
    private final ResourceLocation blacklist;

    public ServerboundUpdateBlacklistMessage(boolean add, ResourceLocation blacklist) {
        this.add = add;
        this.blacklist = blacklist;
    }

    public static void encode(ServerboundUpdateBlacklistMessage message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.add);
        buffer.m_130085_(message.blacklist);
    }

    public static ServerboundUpdateBlacklistMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundUpdateBlacklistMessage(buffer.readBoolean(), buffer.m_130281_());
    }

    public static void handle(ServerboundUpdateBlacklistMessage message, Supplier<NetworkEvent.Context> contextSupplier){
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer serverPlayer = context.getSender();

            // With no sender there is no player whose blacklist could be changed, so the message
            // is ignored.
            if (serverPlayer == null)
                return;

            if (message.add)
                VoidStoneBlacklistData.get(serverPlayer.m_183503_()).addBlacklist(serverPlayer, message.blacklist);
            else
                VoidStoneBlacklistData.get(serverPlayer.m_183503_()).removeBlacklist(serverPlayer, message.blacklist);
        });
        context.setPacketHandled(true);
    }
}
