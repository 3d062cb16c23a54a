/*
 * Asks the server to equip a potion from a given slot of the sending player's inventory. The slot
 * number crosses the wire unchanged, and PotionEquip.equipFromInventory does the work on the main
 * thread.
 */
package selnenor.vault.network.message.potion;

import selnenor.vault.item.bottle.PotionEquip;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundPotionEquipMessage {
    /**
     * Inventory slot exactly as the client chose it; it is passed through to PotionEquip as sent.
     */
    private final int inventorySlot;

    public ServerboundPotionEquipMessage(int inventorySlot) {
        this.inventorySlot = inventorySlot;
    }

    public static void encode(ServerboundPotionEquipMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.inventorySlot);
    }

    public static ServerboundPotionEquipMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundPotionEquipMessage(buffer.m_130242_());
    }

    public static void handle(ServerboundPotionEquipMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player the request is ignored.
            if (player != null) {
                PotionEquip.equipFromInventory(player, message.inventorySlot);
            }
        });
        context.setPacketHandled(true);
    }
}
