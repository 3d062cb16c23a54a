/*
 * Sends a player's id with an NBT compound from server to client, where the tag is stored in the
 * client's snapshot cache under that id. The id is written before the tag and decode reads them
 * back in that same order.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientPlayerSnapshots;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * A snapshot of another player (name, gear and stats as NBT) that the client shows in the player
 * inspection screen.
 */
public class PlayerSnapshotMessage {
    private final UUID playerId;
    private final CompoundTag snapshot;

    public PlayerSnapshotMessage(UUID playerId, CompoundTag snapshot) {
        this.playerId = playerId;
        this.snapshot = snapshot;
    }

    /**
     * The order here, id then tag, must match the argument order in decode.
     */
    public static void encode(PlayerSnapshotMessage message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.playerId);
        buffer.m_130079_(message.snapshot);
    }

    public static PlayerSnapshotMessage decode(FriendlyByteBuf buffer) {
        return new PlayerSnapshotMessage(buffer.m_130259_(), buffer.m_130260_());
    }

    public static void handle(PlayerSnapshotMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(PlayerSnapshotMessage message) {
        // A null tag is skipped: nothing is passed to the cache, so this message leaves any
        // snapshot already stored for that id untouched.
        if (message.snapshot != null) {
            ClientPlayerSnapshots.receive(message.playerId, message.snapshot);
        }
    }
}
