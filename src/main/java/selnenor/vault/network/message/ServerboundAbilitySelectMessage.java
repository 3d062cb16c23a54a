/*
 * Client-to-server request carrying one ability id string. On the server thread the id is passed
 * to PlayerAbilitiesData.selectAbility for the sending player. Checking whether the id is valid is
 * left to selectAbility.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerAbilitiesData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to make the named learned ability the selected one.
 */
public class ServerboundAbilitySelectMessage {
    /**
     * Written with m_130070_ and read with m_130277_, and passed on unchanged to selectAbility.
     */
    private final String abilityId;

    public ServerboundAbilitySelectMessage(String abilityId) {
        this.abilityId = abilityId;
    }

    public static void encode(ServerboundAbilitySelectMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.abilityId);
    }

    public static ServerboundAbilitySelectMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundAbilitySelectMessage(buffer.m_130277_());
    }

    public static void handle(ServerboundAbilitySelectMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // With no sending player there is no selection to change, so the queued work ends
            // here.
            if (sender == null) {
                return;
            }
            PlayerAbilitiesData.get(sender.m_183503_()).selectAbility(sender, message.abilityId);
        });
        context.setPacketHandled(true);
    }
}
