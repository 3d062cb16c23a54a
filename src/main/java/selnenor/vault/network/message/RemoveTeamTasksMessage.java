/*
 * Sends a list of task id strings from server to client, where each id is handed to the client
 * team task data for removal. The list travels as a count followed by each string. It is read back
 * in the same order into a list sized to that count.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientTeamTaskData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Team tasks that were removed on the server, by task id; the client drops them.
 */
public class RemoveTeamTasksMessage {
    private final List<String> taskIds;

    public RemoveTeamTasksMessage(List<String> taskIds) {
        this.taskIds = taskIds;
    }

    /**
     * An empty list writes only a count of zero, and then decodes to an empty list.
     */
    private static void writeIds(FriendlyByteBuf buffer, List<String> ids) {
        buffer.m_130130_(ids.size());
        ids.forEach(buffer::m_130070_);
    }

    /**
     * Strings are read back in the order writeIds wrote them.
     */
    private static List<String> readIds(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        List<String> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ids.add(buffer.m_130277_());
        }
        return ids;
    }

    public static void encode(RemoveTeamTasksMessage message, FriendlyByteBuf buffer) {
        writeIds(buffer, message.taskIds);
    }

    public static RemoveTeamTasksMessage decode(FriendlyByteBuf buffer) {
        return new RemoveTeamTasksMessage(readIds(buffer));
    }

    public static void handle(RemoveTeamTasksMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(RemoveTeamTasksMessage message) {
        // Ids are removed one at a time in list order, and an empty list removes nothing. What an
        // unknown or repeated id does depends on ClientTeamTaskData.remove.
        message.taskIds.forEach(ClientTeamTaskData::remove);
    }
}
