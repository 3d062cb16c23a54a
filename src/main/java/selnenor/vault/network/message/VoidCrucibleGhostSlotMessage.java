/*
 * Carries an item stack and a slot number. On receipt, it adds the stack's item registry name to
 * the sender's void stone blacklist, provided the sender has a VoidCrucibleContainer.Blacklist
 * open, the item has a registry name, the list holds fewer than 54 entries and the name is not
 * already on it.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VoidCrucibleContainer;
import selnenor.vault.world.data.VoidStoneBlacklistData;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class VoidCrucibleGhostSlotMessage {
    private final ItemStack stack;
    private final int slotNumber;

    public VoidCrucibleGhostSlotMessage(ItemStack stack, int slotNumber) {
        this.stack = stack;
        this.slotNumber = slotNumber;
    }

    public static void encode(VoidCrucibleGhostSlotMessage msg, FriendlyByteBuf packetBuffer) {
        packetBuffer.m_130055_(msg.stack);
        // slotNumber is written as a short, so values outside -32768 to 32767 wrap; 40000 would
        // come back as -25536.
        packetBuffer.writeShort(msg.slotNumber);
    }

    public static VoidCrucibleGhostSlotMessage decode(FriendlyByteBuf packetBuffer) {
        return new VoidCrucibleGhostSlotMessage(packetBuffer.m_130267_(), packetBuffer.readShort());
    }

    public static void handle(VoidCrucibleGhostSlotMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> handleMessage(msg, ctx.getSender()));
        ctx.setPacketHandled(true);
    }

    private static void handleMessage(VoidCrucibleGhostSlotMessage msg, @Nullable ServerPlayer sender) {
        if (sender == null) {
            return;
        }

        if (!(sender.f_36096_ instanceof VoidCrucibleContainer.Blacklist container)) {
            return;
        }

        if (msg.stack.m_41720_().getRegistryName() == null) {
            return;
        }

        // At 54 entries, or when the name is already listed, nothing changes.
        if (container.getBlacklistSize() < 54 && !container.getBlacklist().contains(msg.stack.m_41720_().getRegistryName())) {
            VoidStoneBlacklistData data = VoidStoneBlacklistData.get(sender.m_183503_());

            data.addBlacklist(sender, msg.stack.m_41720_().getRegistryName());
            // Both container calls come after data.addBlacklist, so they run once the new name has
            // been stored.
            container.updateVisibleItems();
            container.m_38946_();
        }
    }
}
