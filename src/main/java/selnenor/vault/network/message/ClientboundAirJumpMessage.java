/*
 * Tells the client to play an air-jump visual at a foot position. The message carries the position
 * and a Kind that selects between the plain jump effect and the slime bounce. encode writes three
 * doubles followed by the Kind, and decode reads them in that same order. handle queues
 * playOnClient, which checks for a level and then picks the effect from the Kind.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.AirJumpVisuals;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundAirJumpMessage {
    private final Vec3 feet;
    private final ClientboundAirJumpMessage.Kind kind;

    public ClientboundAirJumpMessage(Vec3 feet, ClientboundAirJumpMessage.Kind kind) {
        this.feet = feet;
        this.kind = kind;
    }

    public static void encode(ClientboundAirJumpMessage msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.feet.f_82479_);
        buf.writeDouble(msg.feet.f_82480_);
        buf.writeDouble(msg.feet.f_82481_);
        // The Kind is written after the three position doubles, and decode reads it back with
        // m_130066_ in the same position, so the order must stay paired.
        buf.m_130068_(msg.kind);
    }

    public static ClientboundAirJumpMessage decode(FriendlyByteBuf buf) {
        Vec3 feet = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        return new ClientboundAirJumpMessage(feet, buf.m_130066_(ClientboundAirJumpMessage.Kind.class));
    }

    public static void handle(ClientboundAirJumpMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> playOnClient(msg.feet, msg.kind));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void playOnClient(Vec3 feet, ClientboundAirJumpMessage.Kind kind) {
        // With no client level there is nowhere to draw the effect, so it is skipped.
        if (Minecraft.m_91087_().f_91073_ == null) return;
        // Only SLIME_BOUNCE gets its own effect; AIR_JUMP and any other kind fall through to the
        // plain play call.
        if (kind == ClientboundAirJumpMessage.Kind.SLIME_BOUNCE) {
            AirJumpVisuals.playSlimeBounce(Minecraft.m_91087_().f_91073_, feet);
        } else {
            AirJumpVisuals.play(Minecraft.m_91087_().f_91073_, feet);
        }
    }

    public static enum Kind {
        AIR_JUMP,
        SLIME_BOUNCE;
    }
}
