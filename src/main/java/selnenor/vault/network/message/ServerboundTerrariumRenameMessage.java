/*
 * Renames a companion stored in a terrarium slot. The client sends the position, the slot index
 * and a new name, which is capped at 64 characters on both write and read. handle runs the same
 * menu, position and slot checks (0 to 3) as the release message. It then rejects a missing or
 * blank name, cuts the name to 32 characters and stores it on the companion item.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.CompanionTerrariumTileEntity;
import selnenor.vault.container.CompanionTerrariumContainer;
import selnenor.vault.item.CompanionItem;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundTerrariumRenameMessage {
    private final BlockPos pos;
    private final int companionSlot;
    private final String newName;

    public ServerboundTerrariumRenameMessage(BlockPos pos, int companionSlot, String newName) {
        this.pos = pos;
        this.companionSlot = companionSlot;
        this.newName = newName;
    }

    public static void encode(ServerboundTerrariumRenameMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        buffer.writeInt(message.companionSlot);
        // The same limit of 64 is passed to the read in decode, and keeping the two equal means
        // any name that encodes can also be decoded.
        buffer.m_130072_(message.newName, 64);
    }

    public static ServerboundTerrariumRenameMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundTerrariumRenameMessage(
                buffer.m_130135_(),
                buffer.readInt(),
                buffer.m_130136_(64)
        );
    }

    public static void handle(ServerboundTerrariumRenameMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();

            if (player == null) {
                return;
            }

            AbstractContainerMenu containerMenu = player.f_36096_;

            if (!(containerMenu instanceof CompanionTerrariumContainer container)) {
                return;
            }

            if (!container.getPos().equals(message.pos)) {
                return;
            }

            // Validate slot index
            if (message.companionSlot < 0 || message.companionSlot >= 4) {
                return;
            }

            // Validate name
            String newName = message.newName;
            // A name of only spaces counts as empty, but a name with content keeps its spaces,
            // because trim is used only for this test. A 40-character name later keeps its first
            // 32 characters, while a 20-character name is left unchanged.
            if (newName == null || newName.trim().isEmpty()) {
                return;
            }

            // Limit the name to 32 characters
            newName = newName.length() > 32 ? newName.substring(0, 32) : newName;

            // Get the TileEntity and rename the companion
            BlockEntity be = player.f_19853_.m_7702_(message.pos);
            if (be instanceof CompanionTerrariumTileEntity tile) {
                ItemStack stack = tile.getCompanion(message.companionSlot);

                // An empty or non-companion slot is skipped with no reply to the client.
                if (stack.m_41720_() instanceof CompanionItem) {
                    // Set the new pet name
                    CompanionItem.setPetName(stack, newName);

                    // Update the slot and mark dirty
                    tile.setCompanion(message.companionSlot, stack);
                    // The renamed stack is passed back through setCompanion instead of only being
                    // edited in place, and the tile is then marked dirty.
                    tile.m_6596_();
                }
            }
        });
        context.setPacketHandled(true);
    }
}
