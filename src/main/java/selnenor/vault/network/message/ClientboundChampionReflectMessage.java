/*
 * Notifies the client that a champion entity reflected onto a player entity. Both are identified
 * by entity id, and the pair is passed to ClientChampionAuras.receiveReflect on the main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.champion.ClientChampionAuras;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundChampionReflectMessage(int championEntityId, int playerEntityId) {

    /**
     * The champion id is written first and the player id second, and decode reads them back in
     * that order.
     */
    public static void encode(ClientboundChampionReflectMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.championEntityId);
        buffer.m_130130_(message.playerEntityId);
    }

    public static ClientboundChampionReflectMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundChampionReflectMessage(buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(ClientboundChampionReflectMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> receiveOnClient(message));
        context.setPacketHandled(true);
    }

    /**
     * Kept in a client-only method so that ClientChampionAuras is referenced only on the client.
     */
    @OnlyIn(Dist.CLIENT)
    private static void receiveOnClient(ClientboundChampionReflectMessage message) {
        ClientChampionAuras.receiveReflect(message.championEntityId, message.playerEntityId);
    }

}
