package selnenor.vault.network.message;

import selnenor.vault.item.JewelPouchItem;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * The jewel the player picked from the jewel pouch they hold (an index into its rolled jewels), or
 * -1 when the screen closed without a pick. A pick gives that jewel, identified, and uses up one
 * pouch.
 */
public class JewelPouchSelectionMessage {
    private final int index;

    public JewelPouchSelectionMessage(int index) {
        this.index = index;
    }

    public static void encode(JewelPouchSelectionMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.index);
    }

    public static JewelPouchSelectionMessage decode(FriendlyByteBuf buffer) {
        return new JewelPouchSelectionMessage(buffer.m_130242_());
    }

    public static void handle(JewelPouchSelectionMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            if (message.index < 0) {
                return;
            }
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack pouch = sender.m_21120_(hand);
                if (!(pouch.m_41720_() instanceof JewelPouchItem)) {
                    continue;
                }
                List<JewelPouchItem.RolledJewel> jewels = JewelPouchItem.getJewels(pouch);
                if (message.index >= jewels.size()) {
                    return;
                }
                JewelPouchItem.RolledJewel picked = jewels.get(message.index);
                // Jewels are identified as they are claimed, as at the unboxing station.
                ItemStack jewel = picked.identified() ? picked.stack().m_41777_() : JewelPouchItem.identifyRolledJewel(picked.stack());
                pouch.m_41774_(1);
                if (!sender.m_150109_().m_36054_(jewel)) {
                    sender.m_36176_(jewel, false);
                }
                return;
            }
        });
        context.setPacketHandled(true);
    }
}
