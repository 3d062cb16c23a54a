/*
 * Client-to-server request with no payload that the server answers directly. On the server thread
 * it looks up the sender's archetype in PlayerArchetypeData and sends it back to that sender in a
 * ClientboundArchetypeMessage. No menu is opened on the server side.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.PlayerArchetypeData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server for the sender's archetype, answered with a ClientboundArchetypeMessage that
 * opens the archetype screen.
 */
public class ServerboundOpenArchetypesMessage {
    /**
     * Stateless, so decode returns this one object every time.
     */
    public static final ServerboundOpenArchetypesMessage INSTANCE = new ServerboundOpenArchetypesMessage();

    public static void encode(ServerboundOpenArchetypesMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundOpenArchetypesMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(ServerboundOpenArchetypesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            // The reply goes only to the sender; the true flag is handed to
            // ClientboundArchetypeMessage as is.
            ModNetwork.sendTo(new ClientboundArchetypeMessage(PlayerArchetypeData.get(sender.m_183503_()).getArchetype(sender), true), sender);
        });
        context.setPacketHandled(true);
    }
}
