/*
 * Sends one pickup line to the client's notifier: a merge key, an icon stack, a label, a colour,
 * an amount and the way the amount is shown. encode and decode walk the fields in record order,
 * and handle passes them to the notifier module on the client main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.hud.module.PickupNotifierModule;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * One labelled pickup line for the client's pickup notifier, keyed by {@code mergeKey}.
 */
public record ClientboundPickupLineMessage(String mergeKey, ItemStack icon, String label, int rgb,
                                           int amount, AmountStyle amountStyle) {

    public enum AmountStyle {
        TIMES,
        PLUS,
        NONE
    }

    public static void encode(ClientboundPickupLineMessage msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.mergeKey);
        buf.m_130055_(msg.icon);
        buf.m_130070_(msg.label);
        buf.writeInt(msg.rgb);
        buf.m_130130_(msg.amount);
        buf.m_130068_(msg.amountStyle);
    }

    public static ClientboundPickupLineMessage decode(FriendlyByteBuf buf) {
        // The two strings are read in the order they were written: the merge key first, then the
        // label after the icon stack.
        return new ClientboundPickupLineMessage(buf.m_130277_(), buf.m_130267_(), buf.m_130277_(),
                buf.readInt(), buf.m_130242_(), buf.m_130066_(AmountStyle.class));
    }

    public static void handle(ClientboundPickupLineMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> PickupNotifierModule.addLabelledLine(msg.mergeKey, msg.icon,
                msg.label, msg.rgb, msg.amount, msg.amountStyle));
        context.setPacketHandled(true);
    }
}
