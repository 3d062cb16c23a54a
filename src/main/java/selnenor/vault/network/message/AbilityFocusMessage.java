/*
 * Sends the id of the selected ability to the client. The single string is written and read back,
 * and on arrival the update is queued onto the game thread, where ClientAbilityData stores it as
 * the current selection.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientAbilityData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Which learned ability is selected for casting, by ability id; sent when the selection changes on
 * the server.
 */
public class AbilityFocusMessage {
    private final String selectedAbility;

    public AbilityFocusMessage(String selectedAbility) {
        this.selectedAbility = selectedAbility;
    }

    public static void encode(AbilityFocusMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.selectedAbility);
    }

    public static AbilityFocusMessage decode(FriendlyByteBuf buffer) {
        return new AbilityFocusMessage(buffer.m_130277_());
    }

    public static void handle(AbilityFocusMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued so the selection changes on the game thread, not on the network thread that runs
        // handle; setPacketHandled marks the packet as consumed either way.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(AbilityFocusMessage message) {
        ClientAbilityData.updateSelectedAbility(message.selectedAbility);
    }
}
