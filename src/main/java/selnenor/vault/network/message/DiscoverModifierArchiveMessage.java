/*
 * The client sends this to the server with the archive's position and the chosen
 * DiscoverableModifier, which is written after the position by its own serialize method. On the
 * server's main thread, the sender is looked up. The modifier is discovered only if the block
 * entity at that position in the sender's level is a ModifierArchiveTileEntity and its stillValid
 * check accepts the sender.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.ModifierArchiveTileEntity;
import selnenor.vault.container.modifier.DiscoverableModifier;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player picked one of the modifier crafts a modifier archive in reach offers; the archive
 * teaches it to them, which syncs their discovered workbench crafts.
 */
public class DiscoverModifierArchiveMessage {
    private final BlockPos pos;
    private final DiscoverableModifier modifier;

    public DiscoverModifierArchiveMessage(BlockPos pos, DiscoverableModifier modifier) {
        this.pos = pos;
        this.modifier = modifier;
    }

    public static void encode(DiscoverModifierArchiveMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        message.modifier.serialize(buffer);
    }

    public static DiscoverModifierArchiveMessage decode(FriendlyByteBuf buffer) {
        // The position is read first, so DiscoverableModifier.deserialize must read back exactly
        // what serialize wrote.
        return new DiscoverModifierArchiveMessage(buffer.m_130135_(), DiscoverableModifier.deserialize(buffer));
    }

    public static void handle(DiscoverModifierArchiveMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // getSender is null when no player sent the packet, so there is no one to teach.
            if (sender == null) {
                return;
            }
            // Both the block entity type and stillValid are checked on the server, so a pick only
            // counts for a real archive that the sender can still use.
            if (sender.f_19853_.m_7702_(message.pos) instanceof ModifierArchiveTileEntity archive && archive.stillValid(sender)) {
                archive.discover(sender, message.modifier);
            }
        });
        context.setPacketHandled(true);
    }
}
