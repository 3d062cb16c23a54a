/*
 * Sends a container id and an AscensionForgeState to the client. The state is written after the id
 * and read back in the same order. On the client the state is applied only when the player's open
 * menu is an AscensionForgeContainer whose id matches. That check keeps a state meant for an
 * earlier or different menu from reaching the current one.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.AscensionForgeContainer;
import selnenor.vault.container.AscensionForgeState;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundAscensionForgeStateMessage(int containerId, AscensionForgeState state) {
    public static void encode(ClientboundAscensionForgeStateMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        message.state.write(buffer);
    }

    public static ClientboundAscensionForgeStateMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundAscensionForgeStateMessage(buffer.m_130242_(), AscensionForgeState.read(buffer));
    }

    public static void handle(ClientboundAscensionForgeStateMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> applyOnClient(message));

        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void applyOnClient(ClientboundAscensionForgeStateMessage message) {
        if (Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        // Binds the open menu as forge only when it is an AscensionForgeContainer; any other menu
        // drops the message.
        if (!(Minecraft.m_91087_().f_91074_.f_36096_ instanceof AscensionForgeContainer forge)) {
            return;
        }
        // A mismatched id means the state belongs to a menu that is no longer the open one.
        if (forge.f_38840_ != message.containerId) {
            return;
        }

        forge.receiveState(message.state);
    }
}
