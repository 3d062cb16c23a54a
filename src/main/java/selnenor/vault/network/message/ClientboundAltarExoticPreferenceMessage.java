/*
 * Sends an AltarExoticPreference value to the client. On the main thread it is handed to
 * PlayerPreferenceSync. The enum is the whole payload, written with m_130068_ and read back with
 * m_130066_.
 */
package selnenor.vault.network.message;

import selnenor.vault.altar.AltarExoticPreference;
import selnenor.vault.client.PlayerPreferenceSync;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundAltarExoticPreferenceMessage(AltarExoticPreference preference) {
    public static void encode(ClientboundAltarExoticPreferenceMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.preference());
    }

    public static ClientboundAltarExoticPreferenceMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundAltarExoticPreferenceMessage(buffer.m_130066_(AltarExoticPreference.class));
    }

    public static void handle(ClientboundAltarExoticPreferenceMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The preference is applied inside the queued work rather than on the network callback,
        // and the packet is then marked handled.
        context.enqueueWork(() -> applyOnClient(message.preference()));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(AltarExoticPreference preference) {
        // The client-side logic all lives in PlayerPreferenceSync; this method only forwards the
        // value.
        PlayerPreferenceSync.receiveAltarExoticPreference(preference);
    }
}
