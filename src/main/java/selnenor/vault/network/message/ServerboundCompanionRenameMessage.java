/*
 * Renames the companion held in a Companion Home. The name and position are written and read in
 * the same order, with the name bounded at 64. handle runs on the server thread and acts only when
 * the sender's open CompanionHomeContainer is for that position and the block entity there holds a
 * CompanionItem.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.CompanionHomeTileEntity;
import selnenor.vault.container.CompanionHomeContainer;
import selnenor.vault.item.CompanionItem;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundCompanionRenameMessage {

    private final String newName;
    private final BlockPos pos;

    public ServerboundCompanionRenameMessage(String newName, BlockPos pos) {
        this.newName = newName;
        this.pos = pos;
    }

    public static void encode(ServerboundCompanionRenameMessage message, FriendlyByteBuf buffer) {
        buffer.m_130072_(message.newName, 64);
        buffer.m_130064_(message.pos);
    }

    public static ServerboundCompanionRenameMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundCompanionRenameMessage(
                buffer.m_130136_(64),
                buffer.m_130135_()
        );
    }

    public static void handle(ServerboundCompanionRenameMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {

            ServerPlayer player = context.getSender();
            if (player == null) return;

            AbstractContainerMenu menu = player.f_36096_;
            if (menu instanceof CompanionHomeContainer container) {

                if (!container.getPos().equals(message.pos)) return;

                String newName = message.newName;
                // A null, empty or whitespace-only name leaves the companion unchanged.
                if (newName == null || newName.trim().isEmpty()) return;

                // Names longer than 32 characters are cut, so a 40-character name keeps only its
                // first 32. Names of 32 or fewer pass unchanged.
                if (newName.length() > 32) {
                    newName = newName.substring(0, 32);
                }

                BlockEntity be = player.f_19853_.m_7702_(message.pos);

                if (be instanceof CompanionHomeTileEntity home) {
                    ItemStack stack = home.getCompanion();

                    if (stack.m_41720_() instanceof CompanionItem) {
                        // The name is written onto the home's stack, which is then set back on the
                        // home before m_6596_ is called.
                        CompanionItem.setPetName(stack, newName);
                        home.setCompanion(stack);
                        home.m_6596_();
                    }
                }
            }
        });
        context.setPacketHandled(true);
    }
}
