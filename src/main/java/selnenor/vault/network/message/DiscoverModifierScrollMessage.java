package selnenor.vault.network.message;

import selnenor.vault.item.ModifierScrollItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player read the modifier scroll in their hand and picked the craft it teaches; the scroll is
 * used up.
 */
public class DiscoverModifierScrollMessage {
    private final InteractionHand hand;
    private final ResourceLocation modifierId;

    public DiscoverModifierScrollMessage(InteractionHand hand, ResourceLocation modifierId) {
        this.hand = hand;
        this.modifierId = modifierId;
    }

    public static void encode(DiscoverModifierScrollMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.hand);
        buffer.m_130085_(message.modifierId);
    }

    public static DiscoverModifierScrollMessage decode(FriendlyByteBuf buffer) {
        return new DiscoverModifierScrollMessage(buffer.m_130066_(InteractionHand.class), buffer.m_130281_());
    }

    public static void handle(DiscoverModifierScrollMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            ItemStack scroll = sender.m_21120_(message.hand);
            if (scroll.m_41720_() instanceof ModifierScrollItem) {
                ModifierScrollItem.discover(sender, scroll, message.modifierId);
            }
        });
        context.setPacketHandled(true);
    }
}
