/*
 * Tells the client which archetype id the player has and whether to open the archetype screen, by
 * handing both values to ClientArchetypeData.receive on the game thread. encode writes the string
 * first and the boolean second, and decode depends on that order.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientArchetypeData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's chosen archetype (empty when none); with openScreen true the archetype screen opens
 * on it.
 */
public class ClientboundArchetypeMessage {
    private final String archetypeId;
    private final boolean openScreen;

    public ClientboundArchetypeMessage(String archetypeId, boolean openScreen) {
        this.archetypeId = archetypeId;
        this.openScreen = openScreen;
    }

    public static void encode(ClientboundArchetypeMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.archetypeId);
        buffer.writeBoolean(message.openScreen);
    }

    public static ClientboundArchetypeMessage decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so the string is read before the boolean,
        // matching encode.
        return new ClientboundArchetypeMessage(buffer.m_130277_(), buffer.readBoolean());
    }

    public static void handle(ClientboundArchetypeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundArchetypeMessage message) {
        ClientArchetypeData.receive(message.archetypeId, message.openScreen);
    }
}
