package selnenor.vault.network.message;

import selnenor.vault.item.BoosterPackItem;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * The card the player picked from the booster pack they hold (an index into its outcomes), or -1
 * when the screen closed without a pick. A pick gives that card and uses up one pack.
 */
public class BoosterPackSelectionMessage {
    private final int index;

    public BoosterPackSelectionMessage(int index) {
        this.index = index;
    }

    public static void encode(BoosterPackSelectionMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.index);
    }

    public static BoosterPackSelectionMessage decode(FriendlyByteBuf buffer) {
        return new BoosterPackSelectionMessage(buffer.m_130242_());
    }

    public static void handle(BoosterPackSelectionMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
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
                ItemStack pack = sender.m_21120_(hand);
                if (!(pack.m_41720_() instanceof BoosterPackItem)) {
                    continue;
                }
                List<ItemStack> outcomes = BoosterPackItem.getOutcomes(pack);
                if (outcomes == null || message.index >= outcomes.size()) {
                    return;
                }
                ItemStack card = outcomes.get(message.index).m_41777_();
                pack.m_41774_(1);
                // Packs left in the stack roll their own outcomes when opened.
                if (!pack.m_41619_()) {
                    BoosterPackItem.setOutcomes(pack, null);
                }
                if (!sender.m_150109_().m_36054_(card)) {
                    sender.m_36176_(card, false);
                }
                return;
            }
        });
        context.setPacketHandled(true);
    }
}
