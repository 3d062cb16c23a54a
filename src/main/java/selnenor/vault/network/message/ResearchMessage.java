/*
 * Sent from client to server with a research name, it asks the research data found through the
 * sender to research that name for the sender. Only the name is sent, and the message itself
 * checks nothing beyond the sender being present.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerResearchesData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to research the named research with the sender's knowledge points.
 */
public class ResearchMessage {
    private final String researchName;

    public ResearchMessage(String researchName) {
        this.researchName = researchName;
    }

    public static void encode(ResearchMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.researchName);
    }

    public static ResearchMessage decode(FriendlyByteBuf buffer) {
        return new ResearchMessage(buffer.m_130277_());
    }

    public static void handle(ResearchMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // With no sending player there is no one to research for, so the request is dropped.
            if (sender == null) {
                return;
            }
            // The name is passed on unchanged; an unknown name is left for research() to handle.
            PlayerResearchesData.get(sender.m_183503_()).research(sender, message.researchName);
        });
        context.setPacketHandled(true);
    }
}
