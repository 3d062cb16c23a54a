package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The height the local player steps up without jumping, set on the server (by gear or effects) and
 * copied to the client, which moves the player.
 */
public class StepHeightMessage {
    private final float stepHeight;

    public StepHeightMessage(float stepHeight) {
        this.stepHeight = stepHeight;
    }

    public static void encode(StepHeightMessage message, FriendlyByteBuf buffer) {
        buffer.writeFloat(message.stepHeight);
    }

    public static StepHeightMessage decode(FriendlyByteBuf buffer) {
        return new StepHeightMessage(buffer.readFloat());
    }

    public static void handle(StepHeightMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(StepHeightMessage message) {
        if (Minecraft.m_91087_().f_91074_ != null) {
            Minecraft.m_91087_().f_91074_.f_19793_ = message.stepHeight;
        }
    }
}
