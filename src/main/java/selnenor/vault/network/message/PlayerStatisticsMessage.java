/*
 * Sends a map from vault god to an integer reputation from server to client, where it is handed to
 * the client statistics data. The map travels as an entry count followed by god and value pairs.
 * Decoding rebuilds it as an EnumMap keyed by VaultGod.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientStatisticsData;
import selnenor.vault.core.vault.influence.VaultGod;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's reputation with each vault god, read by gear tooltips.
 */
public class PlayerStatisticsMessage {
    private final Map<VaultGod, Integer> reputation;

    public PlayerStatisticsMessage(Map<VaultGod, Integer> reputation) {
        this.reputation = reputation;
    }

    /**
     * Entries are written in the map's iteration order. That order does not matter on read,
     * because each pair is put by its key.
     */
    private static void writeReputation(FriendlyByteBuf buffer, Map<VaultGod, Integer> reputation) {
        buffer.m_130130_(reputation.size());
        reputation.forEach((god, value) -> {
            buffer.m_130068_(god);
            buffer.m_130130_(value);
        });
    }

    private static Map<VaultGod, Integer> readReputation(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // An EnumMap orders its keys by VaultGod's declaration order. If a god arrived twice, the
        // later value would replace the earlier one.
        Map<VaultGod, Integer> reputation = new EnumMap<>(VaultGod.class);
        for (int i = 0; i < count; i++) {
            // The key is read before the value, matching writeReputation. A god missing from the
            // message is absent from the map, not set to zero.
            reputation.put(buffer.m_130066_(VaultGod.class), buffer.m_130242_());
        }
        return reputation;
    }

    public static void encode(PlayerStatisticsMessage message, FriendlyByteBuf buffer) {
        writeReputation(buffer, message.reputation);
    }

    public static PlayerStatisticsMessage decode(FriendlyByteBuf buffer) {
        return new PlayerStatisticsMessage(readReputation(buffer));
    }

    public static void handle(PlayerStatisticsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(PlayerStatisticsMessage message) {
        ClientStatisticsData.setReputation(message.reputation);
    }
}
