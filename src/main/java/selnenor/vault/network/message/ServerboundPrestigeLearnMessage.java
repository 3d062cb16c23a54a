/*
 * Carries a list of prestige power ids from the client to the server so the sending player can
 * learn them. learn copies the list and sends it. encode writes the count, then each id with the
 * 64-character limit. decode reads the count, clamps it to 64 and reads that many ids. handle
 * later passes a non-empty list to the prestige powers data of the sender's level on the server
 * work queue.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.data.PlayerPrestigePowersData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundPrestigeLearnMessage {
    /**
     * Upper bound on the ids decode reads from one message; a count of 100 on the wire yields 64
     * ids.
     */
    private static final int MAX_POWERS_PER_MESSAGE = 64;
    private static final int MAX_POWER_ID_LENGTH = 64;

    private final List<String> powerIds;

    private ServerboundPrestigeLearnMessage(List<String> powerIds) {
        this.powerIds = powerIds;
    }

    public static void learn(List<String> powerIds) {
        // List.copyOf snapshots the caller's list so later edits don't reach the queued message;
        // it throws on a null list or null elements.
        ModNetwork.sendToServer(new ServerboundPrestigeLearnMessage(List.copyOf(powerIds)));
    }

    public static void encode(ServerboundPrestigeLearnMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.powerIds.size());
        message.powerIds.forEach(powerId -> buffer.m_130072_(powerId, MAX_POWER_ID_LENGTH));
    }

    public static ServerboundPrestigeLearnMessage decode(FriendlyByteBuf buffer) {
        // The clamp bounds both the ArrayList capacity and the loop count at 64.
        int count = Math.min(buffer.m_130242_(), MAX_POWERS_PER_MESSAGE);
        List<String> powerIds = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            powerIds.add(buffer.m_130136_(MAX_POWER_ID_LENGTH));
        }

        return new ServerboundPrestigeLearnMessage(powerIds);
    }

    public static void handle(ServerboundPrestigeLearnMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();

            // With no sender or an empty list nothing happens, so learnPowers always gets a player
            // and at least one id.
            if (sender != null && !message.powerIds.isEmpty()) {
                PlayerPrestigePowersData.get(sender.m_183503_()).learnPowers(sender, message.powerIds);
            }
        });
        context.setPacketHandled(true);
    }
}
