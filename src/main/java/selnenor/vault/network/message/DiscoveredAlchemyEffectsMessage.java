/*
 * Sends a player's best roll for each effect to the client as a count followed by id and roll
 * pairs, and hands the decoded map to ClientDiscoveredEntriesData on the client's main thread.
 * Effects travel by string id rather than by position in the enum, so decode can drop ids that
 * this side's PotionEffect does not resolve.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientDiscoveredEntriesData;
import selnenor.vault.item.bottle.PotionEffect;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The best roll the player has recorded of each alchemy effect; replaces the client's copy, read
 * by the alchemy screens.
 */
public class DiscoveredAlchemyEffectsMessage {
    private final Map<PotionEffect, Integer> bestRolls;

    public DiscoveredAlchemyEffectsMessage(Map<PotionEffect, Integer> bestRolls) {
        this.bestRolls = bestRolls;
    }

    private static void writeRolls(FriendlyByteBuf buffer, Map<PotionEffect, Integer> rolls) {
        // The count goes first so readRolls knows how many pairs to read; it is the map's size,
        // not the number of entries that survive decoding.
        buffer.m_130130_(rolls.size());
        rolls.forEach((effect, roll) -> {
            buffer.m_130070_(effect.getId());
            buffer.m_130130_(roll);
        });
    }

    /**
     * Effects this side does not know are skipped.
     */
    private static Map<PotionEffect, Integer> readRolls(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // An EnumMap keeps entries in PotionEffect declaration order, whatever order they arrived
        // in.
        Map<PotionEffect, Integer> rolls = new EnumMap<>(PotionEffect.class);
        for (int i = 0; i < count; i++) {
            String id = buffer.m_130277_();
            // The roll is read even when the id resolves to nothing, which keeps the buffer
            // aligned for the next pair; pairs (a, 3), (x, 5), (b, 7) with x unknown decode to a
            // map holding only a and b.
            int roll = buffer.m_130242_();
            PotionEffect.byId(id).ifPresent(effect -> rolls.put(effect, roll));
        }
        return rolls;
    }

    public static void encode(DiscoveredAlchemyEffectsMessage message, FriendlyByteBuf buffer) {
        writeRolls(buffer, message.bestRolls);
    }

    public static DiscoveredAlchemyEffectsMessage decode(FriendlyByteBuf buffer) {
        return new DiscoveredAlchemyEffectsMessage(readRolls(buffer));
    }

    public static void handle(DiscoveredAlchemyEffectsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(DiscoveredAlchemyEffectsMessage message) {
        ClientDiscoveredEntriesData.AlchemyEffects.receive(message.bestRolls);
    }
}
