/*
 * Sends the scrapping filter rules to the client, and ScrapFilterRules owns the wire format
 * through its own encode and decode. handle queues ClientScrapFilterRules.receive on the client
 * main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientScrapFilterRules;
import selnenor.vault.gear.scrap.ScrapFilterRules;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Full replacement of the client's scrapping filter rules.
 */
public record ClientboundScrapFilterRulesMessage(ScrapFilterRules rules) {

    public static void encode(ClientboundScrapFilterRulesMessage message, FriendlyByteBuf buffer) {
        // This message adds no fields of its own, so any change to the rule format must be matched
        // in ScrapFilterRules.decode.
        message.rules.encode(buffer);
    }

    public static ClientboundScrapFilterRulesMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundScrapFilterRulesMessage(ScrapFilterRules.decode(buffer));
    }

    public static void handle(ClientboundScrapFilterRulesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientScrapFilterRules.receive(message.rules));
        context.setPacketHandled(true);
    }
}
