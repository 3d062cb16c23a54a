/*
 * Tells the server to put one look from a LooksCategory on the sender, with a colour index,
 * through PlayerLooks.wear. A null id is allowed and crosses the wire as an empty string.
 */
package selnenor.vault.network.message;

import selnenor.vault.looks.LooksCategory;
import selnenor.vault.looks.PlayerLooks;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundWearLookMessage(LooksCategory category, @Nullable String id, int colourIndex) {

    /**
     * Used as the limit on both the write and the read of id, so both ends agree on 64.
     */
    private static final int MAX_ID_LENGTH = 64;

    public static void encode(ServerboundWearLookMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.category);
        // null goes out as "", and decode turns "" back into null, so a genuinely empty id also
        // arrives as null.
        buffer.m_130072_(message.id == null ? "" : message.id, MAX_ID_LENGTH);
        buffer.m_130130_(message.colourIndex);
    }

    public static ServerboundWearLookMessage decode(FriendlyByteBuf buffer) {
        LooksCategory category = buffer.m_130066_(LooksCategory.class);
        String id = buffer.m_130136_(MAX_ID_LENGTH);
        int colourIndex = buffer.m_130242_();
        return new ServerboundWearLookMessage(category, id.isEmpty() ? null : id, colourIndex);
    }

    public static void handle(ServerboundWearLookMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Without a sender there is no player to apply the look to, so the message is dropped.
            if (sender != null) {
                PlayerLooks.wear(sender, message.category, message.id, message.colourIndex);
            }
        });
        context.setPacketHandled(true);
    }
}
