/*
 * Carries every magnet keep-list request from a client in one record whose Action decides which
 * other field matters. The factories fill the unused fields with "", an empty list or 0. encode
 * writes the action followed by only that action's payload, and decode reads it back in the same
 * order. handle then calls the matching MagnetKeepListAccess method for the sending player.
 */
package selnenor.vault.network.message;

import selnenor.vault.item.magnet.MagnetKeepListAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundMagnetKeepListMessage(Action action,
                                               String itemId,
                                               List<String> itemIds,
                                               int modeOrdinal) {
    public enum Action {
        OPEN,
        KEEP,
        FORGET,
        CLEAR,
        IMPORT,
        SET_MODE
    }

    public static ServerboundMagnetKeepListMessage open() {
        return new ServerboundMagnetKeepListMessage(Action.OPEN, "", List.of(), 0);
    }

    public static ServerboundMagnetKeepListMessage keep(String itemId) {
        return new ServerboundMagnetKeepListMessage(Action.KEEP, itemId, List.of(), 0);
    }

    public static ServerboundMagnetKeepListMessage forget(String itemId) {
        return new ServerboundMagnetKeepListMessage(Action.FORGET, itemId, List.of(), 0);
    }

    public static ServerboundMagnetKeepListMessage clear() {
        return new ServerboundMagnetKeepListMessage(Action.CLEAR, "", List.of(), 0);
    }

    /**
     * List.copyOf means later changes to the caller's list do not alter the message. It throws if
     * any id is null.
     */
    public static ServerboundMagnetKeepListMessage importCode(List<String> itemIds) {
        return new ServerboundMagnetKeepListMessage(Action.IMPORT, "", List.copyOf(itemIds), 0);
    }

    public static ServerboundMagnetKeepListMessage setMode(int modeOrdinal) {
        return new ServerboundMagnetKeepListMessage(Action.SET_MODE, "", List.of(), modeOrdinal);
    }

    /**
     * OPEN and CLEAR put only the action on the wire. Each id string is written with a 256 limit,
     * which decode reads back with the same limit.
     */
    public static void encode(ServerboundMagnetKeepListMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.action);
        switch (message.action) {
            case KEEP, FORGET -> buffer.m_130072_(message.itemId, 256);
            case IMPORT -> {
                buffer.m_130130_(message.itemIds.size());
                message.itemIds.forEach(itemId -> buffer.m_130072_(itemId, 256));
            }
            case SET_MODE -> buffer.m_130130_(message.modeOrdinal);
            default -> {
            }
        }
    }

    /**
     * The switch expression covers all six constants, so adding an Action needs matching branches
     * here, in encode and in handle.
     */
    public static ServerboundMagnetKeepListMessage decode(FriendlyByteBuf buffer) {
        ServerboundMagnetKeepListMessage.Action action = buffer.m_130066_(ServerboundMagnetKeepListMessage.Action.class);
        return switch (action) {
            case KEEP, FORGET -> new ServerboundMagnetKeepListMessage(action, buffer.m_130136_(256), List.of(), 0);
            case IMPORT -> new ServerboundMagnetKeepListMessage(action, "", readItemIds(buffer), 0);
            case SET_MODE -> new ServerboundMagnetKeepListMessage(action, "", List.of(), buffer.m_130242_());
            case OPEN, CLEAR -> new ServerboundMagnetKeepListMessage(action, "", List.of(), 0);
        };
    }

    /**
     * A count outside 0..256 throws before the list is allocated, so the count cannot force a huge
     * ArrayList. For example, 300 is rejected. encode sets no such cap, so an import of more than
     * 256 ids fails here on decode.
     */
    private static List<String> readItemIds(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        if (size < 0 || size > 256) {
            throw new IllegalArgumentException("A keep list import with " + size + " items is over the limit of 256");
        }
        List<String> itemIds = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            itemIds.add(buffer.m_130136_(256));
        }
        return itemIds;
    }

    /**
     * Only the action and the payload fields are checked here. Any checks on the item ids or the
     * mode number are left to MagnetKeepListAccess.
     */
    public static void handle(ServerboundMagnetKeepListMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) {
                return;
            }

            switch (message.action) {
                case OPEN -> MagnetKeepListAccess.open(sender);
                case KEEP -> MagnetKeepListAccess.keep(sender, message.itemId);
                case FORGET -> MagnetKeepListAccess.forget(sender, message.itemId);
                case CLEAR -> MagnetKeepListAccess.clear(sender);
                case IMPORT -> MagnetKeepListAccess.importCode(sender, message.itemIds);
                case SET_MODE -> MagnetKeepListAccess.setMode(sender, message.modeOrdinal);
            }
        });

        ctx.setPacketHandled(true);
    }
}
