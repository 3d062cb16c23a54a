/*
 * Tells the client to launch its own player with a given vertical speed and sprint carry. The two
 * doubles are written and read back in that order, then applied through PlayerLaunchClient on the
 * main thread.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.PlayerLaunchClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundPlayerLaunchMessage(double verticalSpeed, double sprintCarry) {

    public static void encode(ClientboundPlayerLaunchMessage msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.verticalSpeed);
        buf.writeDouble(msg.sprintCarry);
    }

    public static ClientboundPlayerLaunchMessage decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the first double read becomes verticalSpeed,
        // matching encode.
        return new ClientboundPlayerLaunchMessage(buf.readDouble(), buf.readDouble());
    }

    public static void handle(ClientboundPlayerLaunchMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> PlayerLaunchClient.launch(msg.verticalSpeed, msg.sprintCarry));
        context.setPacketHandled(true);
    }
}
