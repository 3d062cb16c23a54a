/*
 * Sends one float, the damage multiplier, from server to client, where queued work hands it to the
 * client damage data. The value is written and read as a plain float with no range check, so
 * whatever the server computed, zero or a value below one included, reaches the client unchanged.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientDamageData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's current outgoing damage multiplier, shown in the status effects and the headline
 * stats.
 */
public class PlayerDamageMultiplierMessage {
    private final float multiplier;

    public PlayerDamageMultiplierMessage(float multiplier) {
        this.multiplier = multiplier;
    }

    /**
     * The float is the whole payload, so decode reads exactly one float back.
     */
    public static void encode(PlayerDamageMultiplierMessage message, FriendlyByteBuf buffer) {
        buffer.writeFloat(message.multiplier);
    }

    public static PlayerDamageMultiplierMessage decode(FriendlyByteBuf buffer) {
        return new PlayerDamageMultiplierMessage(buffer.readFloat());
    }

    public static void handle(PlayerDamageMultiplierMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    /**
     * Runs on the client's main thread through the work queued in handle.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(PlayerDamageMultiplierMessage message) {
        ClientDamageData.updateDamageMultiplier(message.multiplier);
    }
}
