/*
 * Carries a client's choice from a modifier scroll to the server, which spends the scroll and
 * records the discovery. encode writes the hand and then the modifier, decode reads them back in
 * that order, and handle acts on the main server thread through the sender's own held item.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.modifier.DiscoverableModifier;
import selnenor.vault.item.ModifierScrollItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player read the modifier scroll in their hand and picked the craft it teaches; the scroll is
 * used up and the craft discovered.
 */
public class DiscoverModifierScrollMessage {
    private final InteractionHand hand;
    private final DiscoverableModifier modifier;

    public DiscoverModifierScrollMessage(InteractionHand hand, DiscoverableModifier modifier) {
        this.hand = hand;
        this.modifier = modifier;
    }

    public static void encode(DiscoverModifierScrollMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.hand);
        message.modifier.serialize(buffer);
    }

    public static DiscoverModifierScrollMessage decode(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the hand is read before the
        // modifier, matching encode's order.
        return new DiscoverModifierScrollMessage(buffer.m_130066_(InteractionHand.class), DiscoverableModifier.deserialize(buffer));
    }

    public static void handle(DiscoverModifierScrollMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // A null sender means the packet did not come from a player connection, so there is no
            // one to act for.
            if (sender == null) {
                return;
            }
            ItemStack scroll = sender.m_21120_(message.hand);
            // The item is read from the hand when the work runs, so if that hand no longer holds a
            // modifier scroll nothing is discovered.
            if (scroll.m_41720_() instanceof ModifierScrollItem) {
                ModifierScrollItem.discover(sender, scroll, message.modifier);
            }
        });
        context.setPacketHandled(true);
    }
}
