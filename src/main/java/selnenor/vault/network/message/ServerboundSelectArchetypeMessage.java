package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.PlayerArchetypeData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The sender picks an archetype; the server stores it (spending an archetype point) and sends the
 * result back.
 */
public class ServerboundSelectArchetypeMessage {
    private final String archetypeId;

    public ServerboundSelectArchetypeMessage(String archetypeId) {
        this.archetypeId = archetypeId;
    }

    public static void encode(ServerboundSelectArchetypeMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.archetypeId);
    }

    public static ServerboundSelectArchetypeMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundSelectArchetypeMessage(buffer.m_130277_());
    }

    public static void handle(ServerboundSelectArchetypeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            PlayerArchetypeData data = PlayerArchetypeData.get(sender.m_183503_());
            data.setArchetype(sender, message.archetypeId);
            ModNetwork.sendTo(new ClientboundArchetypeMessage(data.getArchetype(sender), false), sender);
        });
        context.setPacketHandled(true);
    }
}
