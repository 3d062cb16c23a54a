/*
 * The client sends the open menu's container id and an onlyOne flag. The server checks that the
 * sender's open menu still has that id and decides whether the cursor stack can be placed. If it
 * can, the cursor goes into VaultStash and the returned stack becomes the new cursor; if not, it
 * calls m_150429_.
 */
package selnenor.vault.network.message;

import selnenor.vault.stash.StashCatalogue;
import selnenor.vault.stash.StationStash;
import selnenor.vault.stash.VaultStash;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

// puts the carried material into the player's vault stash; otherwise the menu is reverted
public record ServerboundStationStashPutMessage(int containerId, boolean onlyOne) {

    public static void encode(ServerboundStationStashPutMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.writeBoolean(message.onlyOne);
    }

    public static ServerboundStationStashPutMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundStationStashPutMessage(buffer.m_130242_(), buffer.readBoolean());
    }

    public static void handle(ServerboundStationStashPutMessage message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            // A request whose id no longer matches the open menu's f_38840_ is ignored without the
            // revert.
            if (sender == null || sender.f_36096_.f_38840_ != message.containerId) return;

            AbstractContainerMenu menu = sender.f_36096_;
            ItemStack cursor = menu.m_142621_();
            // All three conditions must hold: StationStash.readsStash accepts the sender, the
            // cursor is not m_41619_, and StashCatalogue treats it as a material. Evaluation stops
            // at the first false.
            boolean placed = StationStash.readsStash(sender)
                    && !cursor.m_41619_()
                    && StashCatalogue.get().isMaterial(cursor);

            // a cursor that can't go into the stash reverts the menu
            if (!placed) {
                menu.m_150429_();
                return;
            }

            var stash = VaultStash.of(sender);
            // onlyOne puts a single item
            ItemStack remaining = VaultStash.putFromCursor(stash, cursor, message.onlyOne ? 1 : 0);
            // The stack returned by putFromCursor replaces the cursor, and m_38946_ runs after
            // that update.
            menu.m_142503_(remaining);
            menu.m_38946_();
        });
        ctx.setPacketHandled(true);
    }
}
