/*
 * Pushes a three-component kick vector from server to client, where handle passes it to
 * PlayerLaunchClient.kick inside the enqueued work. The three doubles are written as x, y, z and
 * read back in the same order.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.PlayerLaunchClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundPlayerKickMessage(double kickX, double kickY, double kickZ) {
    public static void encode(ClientboundPlayerKickMessage msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.kickX);
        buf.writeDouble(msg.kickY);
        buf.writeDouble(msg.kickZ);
    }

    public static ClientboundPlayerKickMessage decode(FriendlyByteBuf buf) {
        // Arguments evaluate left to right, so the three reads fill kickX, kickY and kickZ in the
        // order encode wrote them.
        return new ClientboundPlayerKickMessage(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(ClientboundPlayerKickMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> PlayerLaunchClient.kick(msg.kickX, msg.kickY, msg.kickZ));
        c.setPacketHandled(true);
    }
}
