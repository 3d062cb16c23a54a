/*
 * A client-to-server request pairing an ability name with a specialization name. Both strings are
 * written in that order and read back in the same order. The request is then passed on the game
 * thread to PlayerAbilitiesData.selectSpecialization for the sending player.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerAbilitiesData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to switch an ability, while nothing of it is learned, to one of its specializations.
 */
public class AbilitySelectSpecializationMessage {
    private final String ability;
    private final String specialization;

    public AbilitySelectSpecializationMessage(String ability, String specialization) {
        this.ability = ability;
        this.specialization = specialization;
    }

    public static void encode(AbilitySelectSpecializationMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.ability);
        buffer.m_130070_(message.specialization);
    }

    public static AbilitySelectSpecializationMessage decode(FriendlyByteBuf buffer) {
        // Both fields are strings, so only their order tells them apart: the first read is the
        // ability and the second is the specialization, as encode wrote them.
        return new AbilitySelectSpecializationMessage(buffer.m_130277_(), buffer.m_130277_());
    }

    public static void handle(AbilitySelectSpecializationMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            // The data is fetched for each request from the sender's m_183503_ rather than held by
            // the message.
            PlayerAbilitiesData.get(sender.m_183503_()).selectSpecialization(sender, message.ability, message.specialization);
        });
        context.setPacketHandled(true);
    }
}
