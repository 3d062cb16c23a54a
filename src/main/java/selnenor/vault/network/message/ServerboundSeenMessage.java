/*
 * Sends the keys as a count followed by each string, and both sides apply the same key length
 * bound. The server passes the whole list to SeenData.markSeen for the sender's m_142081_ inside
 * queued work.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.SeenData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// client tells the server which keys the local player has seen; the handler marks them in SeenData
public record ServerboundSeenMessage(List<String> keys) {

    /**
     * decode reads at most this many keys; for example, a declared 600 yields 512 entries.
     */
    private static final int MAX_KEYS_PER_MESSAGE = 512;

    /**
     * Bound used both when writing and when reading each key.
     */
    private static final int MAX_KEY_LENGTH = 96;

    public static void encode(ServerboundSeenMessage msg, FriendlyByteBuf buffer) {
        buffer.m_130130_(msg.keys.size());
        msg.keys.forEach(k -> buffer.m_130072_(k, MAX_KEY_LENGTH));
    }

    public static ServerboundSeenMessage decode(FriendlyByteBuf buffer) {
        int n = Math.min(buffer.m_130242_(), MAX_KEYS_PER_MESSAGE);

        List<String> keys = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            keys.add(buffer.m_130136_(MAX_KEY_LENGTH));
        }

        return new ServerboundSeenMessage(keys);
    }

    public static void handle(ServerboundSeenMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender != null) {
                // A message with zero keys still reaches markSeen, with an empty list.
                SeenData.get(sender.m_20194_()).markSeen(sender.m_142081_(), msg.keys);
            }
        });

        ctx.setPacketHandled(true);
    }
}
