/*
 * Sends the player's ScrapFilterRules to the server, which stores them in PlayerScrapFilterData
 * under the sender's m_142081_. Serialization is handed off to ScrapFilterRules.encode and decode,
 * so the wire format is defined there.
 */
package selnenor.vault.network.message;

import selnenor.vault.gear.scrap.ScrapFilterRules;
import selnenor.vault.world.data.PlayerScrapFilterData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundScrapFilterRulesMessage(ScrapFilterRules rules) {
    public static void encode(ServerboundScrapFilterRulesMessage msg, FriendlyByteBuf buffer) {
        msg.rules.encode(buffer);
    }

    public static ServerboundScrapFilterRulesMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundScrapFilterRulesMessage(ScrapFilterRules.decode(buffer));
    }

    public static void handle(ServerboundScrapFilterRulesMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        // Here the sender is read before the work is queued. When it is null nothing is queued,
        // but the packet is still marked handled.
        ServerPlayer player = ctx.getSender();
        if (player != null) {
            // Each call replaces the stored rules for that player with the received ones.
            ctx.enqueueWork(() -> PlayerScrapFilterData.get(player.f_8924_).setRules(player.m_142081_(), msg.rules));
        }
        ctx.setPacketHandled(true);
    }
}
