/*
 * Sent to the server with a workbench position and a craft id. The server looks up the block
 * entity at that position and, if it is a ModifierWorkbenchTileEntity that accepts the sender
 * through stillValid, asks it to craft with the id. Any other case is dropped silently, with no
 * reply to the client. The position is written before the string, and decode reads them in that
 * order.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.ModifierWorkbenchTileEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Crafts a modifier on the gear in a modifier workbench: the chosen discovered craft, or with an
 * empty id the removal of the crafted modifier.
 */
public class ModifierWorkbenchCraftMessage {
    private final BlockPos pos;
    private final String craftId;

    public ModifierWorkbenchCraftMessage(BlockPos pos, String craftId) {
        this.pos = pos;
        this.craftId = craftId;
    }

    public static void encode(ModifierWorkbenchCraftMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        buffer.m_130070_(message.craftId);
    }

    public static ModifierWorkbenchCraftMessage decode(FriendlyByteBuf buffer) {
        // Java evaluates the arguments left to right, so the position is read before the string,
        // matching encode.
        return new ModifierWorkbenchCraftMessage(buffer.m_130135_(), buffer.m_130277_());
    }

    public static void handle(ModifierWorkbenchCraftMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            // Both the type test and stillValid must pass. A packet naming a position that is not
            // a workbench, or one the sender may not use, does nothing.
            if (sender.f_19853_.m_7702_(message.pos) instanceof ModifierWorkbenchTileEntity workbench && workbench.stillValid(sender)) {
                workbench.craft(sender, message.craftId);
            }
        });
        context.setPacketHandled(true);
    }
}
