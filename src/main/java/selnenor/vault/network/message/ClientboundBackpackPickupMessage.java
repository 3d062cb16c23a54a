/*
 * Sends an item stack to the client. There it is passed with the local player to
 * CommonEvents.NEW_PICKUP_EVENT, unless no player exists or m_41619_ is true for the stack.
 */
package selnenor.vault.network.message;

import selnenor.vault.core.event.CommonEvents;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundBackpackPickupMessage(ItemStack itemStack) {

    public static void encode(ClientboundBackpackPickupMessage message, FriendlyByteBuf buffer) {
        buffer.m_130055_(message.itemStack());
    }

    public static ClientboundBackpackPickupMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundBackpackPickupMessage(buffer.m_130267_());
    }

    public static void handle(ClientboundBackpackPickupMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        // The context supplier is called twice, once to enqueue the work and once to mark the
        // packet handled.
        contextSupplier.get().enqueueWork(() -> handleOnClient(message));
        contextSupplier.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleOnClient(ClientboundBackpackPickupMessage message) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no local player, for example before joining a world, or when m_41619_ is true for
        // the stack, the event is not invoked.
        if (player != null && !message.itemStack().m_41619_()) {
            CommonEvents.NEW_PICKUP_EVENT.invoke(player, message.itemStack());
        }
    }
}
