/*
 * Tells the client which eternal, if any, is active. The id is sent as a presence flag, followed
 * by the UUID only when the id is present. A null id therefore travels as a single false and
 * decodes back to null. On the client, ClientEternalData.setActive receives the id on the game
 * thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientEternalData;

import java.util.UUID;
import java.util.function.Supplier;
import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Which of the player's eternals is out in the world now, by eternal id, or none.
 */
public class ActiveEternalMessage {
    private final UUID eternalId;

    public ActiveEternalMessage(UUID eternalId) {
        this.eternalId = eternalId;
    }

    private static void writeId(FriendlyByteBuf buffer, @Nullable UUID id) {
        // The flag must come first because readId checks it before deciding whether a UUID
        // follows; without it, a null id could not be sent at all.
        buffer.writeBoolean(id != null);
        if (id != null) {
            buffer.m_130077_(id);
        }
    }

    @Nullable
    private static UUID readId(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.m_130259_() : null;
    }

    public static void encode(ActiveEternalMessage message, FriendlyByteBuf buffer) {
        writeId(buffer, message.eternalId);
    }

    public static ActiveEternalMessage decode(FriendlyByteBuf buffer) {
        return new ActiveEternalMessage(readId(buffer));
    }

    public static void handle(ActiveEternalMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ActiveEternalMessage message) {
        // A null id reaches setActive as null, which stands for no active eternal.
        ClientEternalData.setActive(message.eternalId);
    }
}
