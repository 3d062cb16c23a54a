/*
 * Sends the client a map from task id to a name and an optional progress pair, and hands the
 * decoded map to ClientDeckRecipeTaskData.update on the client's work queue. Unlike its
 * neighbours, encode and handle are instance methods, while decode is static. The wire format is a
 * count, then for each entry the id, the name and a flag. The current and target values follow
 * only when the flag is set.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientDeckRecipeTaskData;
import selnenor.vault.task.util.TaskProgress;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public class DeckRecipeTaskProgressMessage {

    private final Map<ResourceLocation, TaskPayload> taskProgress;

    public DeckRecipeTaskProgressMessage(Map<ResourceLocation, TaskPayload> taskProgress) {
        this.taskProgress = taskProgress;
    }

    public static DeckRecipeTaskProgressMessage decode(FriendlyByteBuf buffer) {
        Map<ResourceLocation, TaskPayload> progress = new HashMap<>();
        int size = buffer.m_130242_();
        for (int i = 0; i < size; i++) {
            ResourceLocation id = buffer.m_130281_();
            String name = buffer.m_130277_();
            TaskProgress taskProgress = null;
            if (buffer.readBoolean()) {
                // Current and target come back as Numbers from values that were written as longs.
                // A fractional progress value therefore loses its fraction on the wire: for
                // example, 2.7 of 5 arrives as 2 of 5.
                Number current = buffer.m_130258_();
                Number target = buffer.m_130258_();
                taskProgress = new TaskProgress(current, target);
            }
            // Entries go into a HashMap, so a repeated id keeps only its last entry and the order
            // they were sent in is not kept.
            progress.put(id, new TaskPayload(name, taskProgress));
        }
        return new DeckRecipeTaskProgressMessage(progress);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(taskProgress.size());
        taskProgress.forEach((id, payload) -> {
            buffer.m_130085_(id);
            buffer.m_130070_(payload.name());
            // The flag comes before the values so decode knows whether to read them. A null
            // progress writes only false.
            buffer.writeBoolean(payload.progress() != null);
            if (payload.progress() != null) {
                buffer.m_130103_(payload.progress().getCurrent().longValue());
                buffer.m_130103_(payload.progress().getTarget().longValue());
            }
        });
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> ClientDeckRecipeTaskData.update(taskProgress));
        ctx.setPacketHandled(true);
    }

    public record TaskPayload(String name, @Nullable TaskProgress progress) {}
}
