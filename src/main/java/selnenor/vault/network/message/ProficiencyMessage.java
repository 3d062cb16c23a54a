/*
 * Sends one integer proficiency value from server to client, where queued work passes it to the
 * client proficiency data. encode and decode write and read only that single integer, and no range
 * is checked.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientProficiencyData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's crafting proficiency, shown by the forge screens.
 */
public class ProficiencyMessage {
    private final int proficiency;

    public ProficiencyMessage(int proficiency) {
        this.proficiency = proficiency;
    }

    /**
     * The integer is the whole payload, so decode reads one integer back.
     */
    public static void encode(ProficiencyMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.proficiency);
    }

    public static ProficiencyMessage decode(FriendlyByteBuf buffer) {
        return new ProficiencyMessage(buffer.m_130242_());
    }

    public static void handle(ProficiencyMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ProficiencyMessage message) {
        // Runs on the client's main thread through the work queued in handle.
        ClientProficiencyData.updateProficiency(message.proficiency);
    }
}
