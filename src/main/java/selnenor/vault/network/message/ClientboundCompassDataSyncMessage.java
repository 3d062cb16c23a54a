/*
 * Sends one player's compass info from server to client as a single NBT compound. Decode always
 * produces a message, using a default CompassInfo when no tag was read. Handle queues the store
 * onto the client's main thread. There, the info is saved for the local player in the client-side
 * compass data.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.VaultPlayerCompassData;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundCompassDataSyncMessage {

    private final VaultPlayerCompassData.CompassInfo compassInfo;

    public ClientboundCompassDataSyncMessage(VaultPlayerCompassData.CompassInfo compassInfo) {
        this.compassInfo = compassInfo;
    }

    public static void encode(ClientboundCompassDataSyncMessage message, FriendlyByteBuf buffer) {
        buffer.m_130079_(message.compassInfo.serializeNBT());
    }

    public static ClientboundCompassDataSyncMessage decode(FriendlyByteBuf buffer) {
        VaultPlayerCompassData.CompassInfo compassInfo = new VaultPlayerCompassData.CompassInfo();
        CompoundTag nbt = buffer.m_130260_();
        // A null tag yields the empty default CompassInfo instead of a failure, so the client
        // still receives and stores a value.
        if (nbt == null) {
            return new ClientboundCompassDataSyncMessage(compassInfo);
        }
        compassInfo.deserializeNBT(nbt);
        return new ClientboundCompassDataSyncMessage(compassInfo);
    }

    public static void handle(ClientboundCompassDataSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The network thread only schedules the save and marks the packet handled right away; the
        // save itself runs later on the main thread.
        context.enqueueWork(() -> handle(message));
        context.setPacketHandled(true);
    }

    /**
     * Marked client-only so the Minecraft client classes it touches are used only on the physical
     * client.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handle(ClientboundCompassDataSyncMessage message) {
        VaultPlayerCompassData.CLIENT.saveToPlayer(Minecraft.m_91087_().f_91074_.m_142081_(), message.compassInfo);
    }

}
