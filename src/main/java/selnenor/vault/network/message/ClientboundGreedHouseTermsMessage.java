package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientGreedHouseTerms;
import selnenor.vault.greed.house.HouseTerms;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * The house terms (wording and tuning) the Greed trader works with, sent just before the trader
 * screen opens so the screen reads the server's terms rather than the client's own config.
 */
public record ClientboundGreedHouseTermsMessage(HouseTerms terms) {

    public static void encode(ClientboundGreedHouseTermsMessage message, FriendlyByteBuf buffer) {
        message.terms.write(buffer);
    }

    public static ClientboundGreedHouseTermsMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundGreedHouseTermsMessage(HouseTerms.read(buffer));
    }

    public static void handle(ClientboundGreedHouseTermsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientGreedHouseTerms.set(message.terms));
        context.setPacketHandled(true);
    }
}
