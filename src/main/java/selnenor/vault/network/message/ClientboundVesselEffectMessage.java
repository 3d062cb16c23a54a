package selnenor.vault.network.message;

import selnenor.vault.client.render.vessel.VesselFightEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * One visual cue of a boss fight (vessel, royale king, elite fights): a Kind, a point, a second
 * point in x/z, two numbers and a colour. What each field means depends on the kind; the client
 * dispatcher VesselFightEffects.play reads them.
 */
public record ClientboundVesselEffectMessage(Kind kind, double x, double y, double z, double toX, double toZ,
                                             float value, float secondValue, int rgb) {

    /**
     * A cue that needs only a point; every other field is zero.
     */
    public static ClientboundVesselEffectMessage at(Kind kind, double x, double y, double z) {
        return new ClientboundVesselEffectMessage(kind, x, y, z, 0.0D, 0.0D, 0.0F, 0.0F, 0);
    }

    public static void encode(ClientboundVesselEffectMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.kind);
        buffer.writeDouble(message.x);
        buffer.writeDouble(message.y);
        buffer.writeDouble(message.z);
        buffer.writeDouble(message.toX);
        buffer.writeDouble(message.toZ);
        buffer.writeFloat(message.value);
        buffer.writeFloat(message.secondValue);
        buffer.writeInt(message.rgb);
    }

    public static ClientboundVesselEffectMessage decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, in encode's order.
        return new ClientboundVesselEffectMessage(buffer.m_130066_(Kind.class),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.readFloat(), buffer.readInt());
    }

    public static void handle(ClientboundVesselEffectMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundVesselEffectMessage message) {
        VesselFightEffects.play(message);
    }

    public enum Kind {
        BLINK,
        VANISH,
        COLUMN,
        ECHO,
        TRAIL,
        BLADE,
        ORB_POP,
        TETHER_BREAK,
        STAGGERED,
        STAGGER_GAIN,
        DRAIN,
        SPEAR,
        PULL,
        IMPACT_CIRCLE,
        DESATURATE
    }
}
