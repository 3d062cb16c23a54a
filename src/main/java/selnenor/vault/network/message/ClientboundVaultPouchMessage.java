/*
 * Sends the pouch contents to the client as one CompoundTag and hands it to
 * ClientVaultPouchData.update on the client's work queue.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientVaultPouchData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundVaultPouchMessage(CompoundTag contents) {
    public static void encode(ClientboundVaultPouchMessage message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.contents);
    }

    public static ClientboundVaultPouchMessage decode(FriendlyByteBuf buffer) {
        // decode treats a null read as an empty tag, so update is never passed null from this
        // message.
        CompoundTag tag = buffer.m_130260_();
        return new ClientboundVaultPouchMessage(tag != null ? tag : new CompoundTag());
    }

    public static void handle(ClientboundVaultPouchMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientVaultPouchData.update(message.contents));
        context.setPacketHandled(true);
    }
}
