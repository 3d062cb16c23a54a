/*
 * Client request to open the GUI of a coin pouch or antique stamp book, chosen either by inventory
 * slot or as the worn item. Each Type pairs an opener function with a flag that blocks it inside
 * the vault. handle runs on the main thread. If the type is blocked and the sender is in a vault
 * level, it refuses with a red chat line. Otherwise it runs the opener, and a false result sends a
 * different red line.
 */
package selnenor.vault.network.message;

import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.item.AntiqueStampCollectorBook;
import selnenor.vault.item.CoinPouchItem;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class OpenInventoryContainerMessage {
    private final int slot;
    private final Type type;
    /**
     * Slot value meaning the item is found on the player through the item's own lookup rather than
     * by inventory index. Every other negative slot is rejected by the openers.
     */
    public static final int WORN_ITEM_SLOT = -1;

    public OpenInventoryContainerMessage(int slot, Type type) {
        this.slot = slot;
        this.type = type;
    }

    public static void encode(OpenInventoryContainerMessage pkt, FriendlyByteBuf buffer) {
        // Slot is written first and then type, and decode reads them in this order.
        buffer.writeInt(pkt.slot);
        buffer.m_130068_(pkt.type);
    }

    public static OpenInventoryContainerMessage decode(FriendlyByteBuf buffer) {
        int slot = buffer.readInt();
        Type type = buffer.m_130066_(Type.class);

        return new OpenInventoryContainerMessage(slot, type);
    }

    public static void handle(OpenInventoryContainerMessage pkt, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }

            // The vault refusal applies only when the type's flag is set. Both current types use
            // the one-argument constructor, so the flag is false and the request always goes to
            // openFunction.
            if (!pkt.type.isBlockInVault() || !VaultUtils.isVaultLevel(sender.f_19853_)) {
                if (!pkt.type.openFunction.apply(sender, pkt)) {
                    sender.m_6352_(new TextComponent("You can't open this item!").m_130940_(ChatFormatting.RED), sender.m_142081_());
                }
            } else {
                sender.m_6352_(new TextComponent("You can't open this item inside the Vault!").m_130940_(ChatFormatting.RED), sender.m_142081_());
            }
        });
        context.setPacketHandled(true);
    }

    public enum Type {
        COIN_POUCH((p, msg) -> {
            // Negative slots other than WORN_ITEM_SLOT return false. For example, -2 makes the
            // sender get the can't-open message, while -1 looks up the equipped pouch.
            if (msg.slot < 0 && msg.slot != WORN_ITEM_SLOT) {
                return false;
            }
            ItemStack stack = msg.slot == WORN_ITEM_SLOT
                    ? CoinPouchItem.getEquippedPouch(p)
                    : p.m_150109_().m_8020_(msg.slot);
            // The stack's item must be a pouch, so a slot index whose item is no longer a pouch is
            // refused.
            if (stack.m_41720_() instanceof CoinPouchItem) {
                CoinPouchItem.openGUI(p, msg.slot);
                return true;
            }
            return false;
        }),
        ANTIQUE_BOOK((p, msg) -> {
            if (msg.slot < 0 && msg.slot != WORN_ITEM_SLOT) {
                return false;
            }
            ItemStack stack = msg.slot == WORN_ITEM_SLOT
                    ? AntiqueStampCollectorBook.findWornBook(p)
                    : p.m_150109_().m_8020_(msg.slot);
            if (stack.m_41720_() instanceof AntiqueStampCollectorBook) {
                // The found stack is passed along with the slot, unlike the pouch opener, which
                // receives only the slot.
                AntiqueStampCollectorBook.openBook(p, msg.slot, stack);
                return true;
            }
            return false;
        });

        private final boolean blockInVault;
        private final BiFunction<ServerPlayer, OpenInventoryContainerMessage, Boolean> openFunction;

        /**
         * Types built with this constructor are never blocked inside the vault.
         */
        Type(BiFunction<ServerPlayer, OpenInventoryContainerMessage, Boolean> openFunction) {
            this.openFunction = openFunction;
            this.blockInVault = false;
        }

        Type(BiFunction<ServerPlayer, OpenInventoryContainerMessage, Boolean> openFunction, boolean blockInVault) {
            this.openFunction = openFunction;
            this.blockInVault = blockInVault;
        }

        public boolean isBlockInVault() {
            return blockInVault;
        }
    }
}
