/*
 * Asks the client to play a pylon effect at a block position in a given colour, either for a use
 * or for the pylon breaking. The wire order is position, colour, kind and then an int array of
 * recipient ids. handle queues play on the client main thread, and play picks the effect by kind.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.particles.PylonEffects;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundPylonEffectMessage {
    private final BlockPos pos;
    private final int rgb;
    private final Kind kind;
    /**
     * Only the USED effect reads these ids; the BROKEN effect ignores them.
     */
    private final int[] recipientIds;

    public enum Kind {
        USED,
        BROKEN
    }

    public ClientboundPylonEffectMessage(BlockPos pos, int rgb, Kind kind, int[] recipientIds) {
        this.pos = pos;
        this.rgb = rgb;
        this.kind = kind;
        this.recipientIds = recipientIds;
    }

    public static void encode(ClientboundPylonEffectMessage msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.writeInt(msg.rgb);
        buf.m_130068_(msg.kind);
        buf.m_130089_(msg.recipientIds);
    }

    public static ClientboundPylonEffectMessage decode(FriendlyByteBuf buf) {
        return new ClientboundPylonEffectMessage(buf.m_130135_(), buf.readInt(),
                buf.m_130066_(Kind.class), buf.m_130100_());
    }

    public static void handle(ClientboundPylonEffectMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> play(msg));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void play(ClientboundPylonEffectMessage msg) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no client level loaded there is nowhere to play the effect, so the message is
        // dropped.
        if (level == null) return;
        switch (msg.kind) {
            case USED -> PylonEffects.playUsed(level, msg.pos, msg.rgb, msg.recipientIds);
            // The break effect needs only the position and the colour.
            case BROKEN -> PylonEffects.playShatter(level, msg.pos, msg.rgb);
        }
    }
}
