package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientCasterGreedPowers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Whether the caster's next cast is a Mastermind cast; the ability HUD frames the slot while it is
 * true. Sent only when the value changes.
 */
public record ClientboundMastermindReadyMessage(boolean ready) {

    public static void encode(ClientboundMastermindReadyMessage message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.ready);
    }

    public static ClientboundMastermindReadyMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundMastermindReadyMessage(buffer.readBoolean());
    }

    public static void handle(ClientboundMastermindReadyMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientCasterGreedPowers.setMastermindCastReady(message.ready));
        context.setPacketHandled(true);
    }
}
