/*
 * Sends a chosen royale preset: its name, a map of string keys to integer values, and a vault
 * level. On the server, queued work passes these with the sender to RoyalePresetConfig.apply, and
 * skips the call when there is no sender.
 */
package selnenor.vault.network.message;

import selnenor.vault.config.RoyalePresetConfig;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundSelectPresetMessage {
    private final String presetName;
    private final Map<String, Integer> presetData;
    private final int vaultLevel;

    public ServerboundSelectPresetMessage(String presetName, Map<String, Integer> presetData, int vaultLevel) {
        this.presetName = presetName;
        this.presetData = presetData;
        this.vaultLevel = vaultLevel;
    }

    public static void encode(ServerboundSelectPresetMessage msg, FriendlyByteBuf buffer) {
        buffer.m_130070_(msg.presetName);
        // The map is written with m_130070_ for keys and m_130130_ for values. The vault level
        // follows as a fixed four-byte int.
        buffer.m_178355_(msg.presetData, FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130130_);
        buffer.writeInt(msg.vaultLevel);
    }

    /**
     * Java evaluates arguments left to right, which matches the write order of name, map, then
     * level; reordering these arguments would misread the buffer.
     */
    public static ServerboundSelectPresetMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundSelectPresetMessage(
                buffer.m_130277_(),
                buffer.m_178368_(FriendlyByteBuf::m_130277_, FriendlyByteBuf::m_130242_),
                buffer.readInt());
    }

    public static void handle(ServerboundSelectPresetMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                // apply takes the level before the map, unlike the field order of this class.
                RoyalePresetConfig.apply(player, msg.presetName, msg.vaultLevel, msg.presetData);
            }
        });

        ctx.setPacketHandled(true);
    }
}
