/*
 * A client-to-server request naming one ability by id. encode and decode carry just that string.
 * handle queues work that looks up PlayerAbilitiesData from the sender's m_183503_ and passes the
 * sender and the id to quickselectAbility.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerAbilitiesData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A quickfire key for one ability was pressed: the server selects that ability and casts it at
 * once.
 */
public class AbilityQuickselectMessage {
    private final String abilityId;

    public AbilityQuickselectMessage(String abilityId) {
        this.abilityId = abilityId;
    }

    public static void encode(AbilityQuickselectMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.abilityId);
    }

    public static AbilityQuickselectMessage decode(FriendlyByteBuf buffer) {
        return new AbilityQuickselectMessage(buffer.m_130277_());
    }

    public static void handle(AbilityQuickselectMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // getSender gives null when the message arrives on the client side, where there is no
            // sending player; the request is then dropped.
            if (sender == null) {
                return;
            }
            PlayerAbilitiesData.get(sender.m_183503_()).quickselectAbility(sender, message.abilityId);
        });
        context.setPacketHandled(true);
    }
}
