/*
 * Sends a short text and an RGB color to the client and shows them through
 * GreedRushObjective.showBarShock. The color goes out as a plain int, and handle defers the
 * display into showShock through the context's work queue.
 */
package selnenor.vault.network.message;

import selnenor.vault.core.vault.objective.GreedRushObjective;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class GreedBarShockMessage {
    private final String text;
    private final int rgb;

    public GreedBarShockMessage(String text, int rgb) {
        this.text = text;
        this.rgb = rgb;
    }

    public static void encode(GreedBarShockMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.text);
        buffer.writeInt(message.rgb);
    }

    public static GreedBarShockMessage decode(FriendlyByteBuf buffer) {
        return new GreedBarShockMessage(buffer.m_130277_(), buffer.readInt());
    }

    public static void handle(GreedBarShockMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> showShock(message));
        context.setPacketHandled(true);
    }

    /**
     * This method is marked client-only, so it does not exist in a server build. It is reached
     * only through the lambda queued in handle.
     */
    @OnlyIn(Dist.CLIENT)
    private static void showShock(GreedBarShockMessage message) {
        GreedRushObjective.showBarShock(message.text, message.rgb);
    }
}
