/*
 * Tells the client to lock its camera onto an entity for a number of ticks at a given turn rate.
 * The message is written as two ints and a float, and on receipt it calls
 * CameraLockClient.lockOnEntity on the main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.CameraLockClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundCameraLockMessage(int entityId, int durationTicks, float turnRate) {

    /**
     * The field order here must match the order of the reads in decode.
     */
    public static void encode(ClientboundCameraLockMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130130_(message.durationTicks);
        buffer.writeFloat(message.turnRate);
    }

    public static ClientboundCameraLockMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundCameraLockMessage(buffer.m_130242_(), buffer.m_130242_(), buffer.readFloat());
    }

    /**
     * The lock is applied inside enqueueWork so that it runs on the client main thread.
     */
    public static void handle(ClientboundCameraLockMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> CameraLockClient.lockOnEntity(message.entityId(), message.durationTicks(), message.turnRate()));
        context.setPacketHandled(true);
    }

}
