/*
 * Applies a path key, a path index and a visualise flag to the DragonPathNodeBlockEntity at a
 * given position, but only for senders who pass the m_7500_ check. decode builds the message
 * through the constructor, so the server receives the same trimmed, non-null key.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.challenge.DragonPathNodeBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundDragonPathNodeUpdateMessage {
    private final BlockPos pos;
    private final String key;
    private final int index;
    private final boolean visualise;

    public ServerboundDragonPathNodeUpdateMessage(BlockPos pos, String key, int index, boolean visualise) {
        this.pos = pos;
        // A null key becomes the empty string and others are trimmed, so "  a " is stored as "a".
        this.key = key == null ? "" : key.trim();
        this.index = index;
        this.visualise = visualise;
    }

    public static void encode(ServerboundDragonPathNodeUpdateMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        // The limit 128 is passed both to this write and to the read in decode; keep the two
        // values equal.
        buffer.m_130072_(message.key, 128);
        buffer.writeInt(message.index);
        buffer.writeBoolean(message.visualise);
    }

    public static ServerboundDragonPathNodeUpdateMessage decode(FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        String key = buffer.m_130136_(128);
        int index = buffer.readInt();
        boolean visualise = buffer.readBoolean();
        return new ServerboundDragonPathNodeUpdateMessage(pos, key, index, visualise);
    }

    public static void handle(ServerboundDragonPathNodeUpdateMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            if (!player.m_7500_()) return;

            // If the position holds no DragonPathNodeBlockEntity the message is ignored; otherwise
            // key, index and visualise are set in that order.
            BlockEntity blockEntity = player.f_19853_.m_7702_(message.pos);
            if (blockEntity instanceof DragonPathNodeBlockEntity node) {
                node.setPathKey(message.key);
                node.setPathIndex(message.index);
                node.setVisualise(message.visualise);
            }
        });

        context.setPacketHandled(true);
    }
}
