/*
 * Removes a relic from a Companion Home menu slot in exchange for a gold fee. The slot index and
 * block position are written and read in the same order. On the server thread, handle requires the
 * open CompanionHomeContainer to match the position and the index to be in range. The slot must
 * also be an unlocked relic or ancient relic slot for which m_6657_ reports true. The configured
 * cost is then taken in VAULT_GOLD, the slot is cleared, and the relic goes to the player's
 * inventory or is dropped.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.CompanionHomeContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.InventoryUtil;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundCompanionRelicRemoveMessage {

    private final int slotIndex;
    private final BlockPos pos;

    public ServerboundCompanionRelicRemoveMessage(int slotIndex, BlockPos pos) {
        this.slotIndex = slotIndex;
        this.pos = pos;
    }

    public static void encode(ServerboundCompanionRelicRemoveMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.slotIndex);
        buffer.m_130064_(message.pos);
    }

    public static ServerboundCompanionRelicRemoveMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundCompanionRelicRemoveMessage(buffer.readInt(), buffer.m_130135_());
    }

    public static void handle(ServerboundCompanionRelicRemoveMessage message, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {

            ServerPlayer player = context.getSender();
            if (player == null) return;

            AbstractContainerMenu menu = player.f_36096_;

            if (menu instanceof CompanionHomeContainer container) {
                if (!container.getPos().equals(message.pos)) return;

                // Checks the client-sent index against the bounds of the container's f_38839_ list
                // before m_38853_ looks it up.
                if (message.slotIndex < 0 || message.slotIndex >= container.f_38839_.size()) return;

                Slot slot = container.m_38853_(message.slotIndex);

                boolean isValidRelicSlot = false;
                if (slot instanceof CompanionHomeContainer.RelicSlot relicSlot) {
                    isValidRelicSlot = relicSlot.isUnlocked() && slot.m_6657_();
                } else if (slot instanceof CompanionHomeContainer.AncientRelicSlot ancientSlot) {
                    isValidRelicSlot = ancientSlot.isUnlocked() && slot.m_6657_();
                }

                if (!isValidRelicSlot) return;

                // The fee comes from the companions config. It is checked against every item
                // InventoryUtil.findAllItems reports for the player; if too little is found,
                // nothing changes.
                int cost = ModConfigs.COMPANIONS.getRelicRemovalCost();
                List<InventoryUtil.ItemAccess> allItems = InventoryUtil.findAllItems(player);
                ItemStack currency = new ItemStack(ModBlocks.VAULT_GOLD, cost);

                if (!CoinDefinition.hasEnoughCurrency(allItems, currency)) {
                    return;
                }

                CoinDefinition.extractCurrency(player, allItems, currency);

                // The relic is held in a local before the slot is overwritten, so the slot can be
                // emptied and the relic still handed on.
                ItemStack relic = slot.m_7993_().m_41777_();
                slot.m_5852_(ItemStack.f_41583_);
                slot.m_6654_();
                container.m_38946_();

                // When m_36054_ reports false for the relic, it is passed to m_36176_ instead.
                if (!player.m_150109_().m_36054_(relic)) {
                    player.m_36176_(relic, false);
                }
            }
        });
        context.setPacketHandled(true);
    }
}
