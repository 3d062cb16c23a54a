/*
 * Carries one task id and a map from team name to progress value to the client, where the queued
 * handler passes both to ClientTeamTaskData.update. The map goes on the wire as its size followed
 * by name-value pairs. readProgress rebuilds it into a new HashMap, so the sender's entry order is
 * not kept.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientTeamTaskData;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The progress of the named teams on one team task, by team name; merged into the client's copy.
 */
public class UpdateTeamTasksMessage {
    private final String taskId;
    private final Map<String, Integer> progress;

    public UpdateTeamTasksMessage(String taskId, Map<String, Integer> progress) {
        this.taskId = taskId;
        this.progress = progress;
    }

    private static void writeProgress(FriendlyByteBuf buffer, Map<String, Integer> progress) {
        buffer.m_130130_(progress.size());
        // Pairs are written in the map's iteration order, and each name is followed directly by
        // its value.
        progress.forEach((team, value) -> {
            buffer.m_130070_(team);
            buffer.m_130130_(value);
        });
    }

    private static Map<String, Integer> readProgress(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // A count of zero gives an empty map, never null.
        Map<String, Integer> progress = new HashMap<>();
        for (int i = 0; i < count; i++) {
            // The name is read before the value because put's arguments are evaluated left to
            // right. A repeated name overwrites the earlier value, so the map can end up smaller
            // than the count.
            progress.put(buffer.m_130277_(), buffer.m_130242_());
        }
        return progress;
    }

    public static void encode(UpdateTeamTasksMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.taskId);
        writeProgress(buffer, message.progress);
    }

    public static UpdateTeamTasksMessage decode(FriendlyByteBuf buffer) {
        // The task id is read first and the map after it, matching encode.
        return new UpdateTeamTasksMessage(buffer.m_130277_(), readProgress(buffer));
    }

    public static void handle(UpdateTeamTasksMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(UpdateTeamTasksMessage message) {
        // Unlike the tag-based messages there is no null check here, and the decoded map is passed
        // on as built.
        ClientTeamTaskData.update(message.taskId, message.progress);
    }
}
