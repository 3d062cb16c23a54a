package selnenor.vault.network.message;

import selnenor.vault.item.MagnetGhostPull;
import selnenor.vault.item.MagnetPreferences;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's magnet choices from their client options (whether the magnet pulls items they
 * threw themselves, and whether pulled loot vanishes into them), stored on the server for the
 * magnet pull.
 */
public record ServerboundMagnetPreferencesMessage(MagnetPreferences preferences) {

    public static void encode(ServerboundMagnetPreferencesMessage message, FriendlyByteBuf buffer) {
        message.preferences.write(buffer);
    }

    public static ServerboundMagnetPreferencesMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundMagnetPreferencesMessage(MagnetPreferences.read(buffer));
    }

    public static void handle(ServerboundMagnetPreferencesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                MagnetGhostPull.setPreferences(player, message.preferences);
            }
        });
        context.setPacketHandled(true);
    }
}
