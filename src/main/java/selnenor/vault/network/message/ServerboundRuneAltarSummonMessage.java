/*
 * Carries a rune altar summon request: the open menu's container id, counts fed per strength key,
 * and the indices of sealed entries fed. The client calls send, and encode writes each collection
 * as a size followed by its entries. decode rebuilds the fields with caps on entry count and key
 * length. On the server, summon runs only when the sender's open menu is a RuneAltarContainer, its
 * f_38840_ equals the sent id, and m_6875_ accepts the sender.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.RuneAltarContainer;
import selnenor.vault.init.ModNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundRuneAltarSummonMessage(int containerId, Map<String, Integer> fedCounts,
                                                List<Integer> fedSealedIndices) {

    /**
     * Key length bound used for both writing and reading each strength key, so both sides share
     * one limit.
     */
    private static final int STRENGTH_KEY_MAX_LENGTH = 64;
    /**
     * Upper bound on how many map entries, and separately how many sealed indices, decode reads.
     */
    private static final int MAX_ENTRIES = 256;

    public static void send(int containerId, Map<String, Integer> fedCounts, List<Integer> fedSealedIndices) {
        ModNetwork.sendToServer(new ServerboundRuneAltarSummonMessage(containerId, fedCounts, fedSealedIndices));
    }

    public static void encode(ServerboundRuneAltarSummonMessage msg, FriendlyByteBuf buffer) {
        buffer.m_130130_(msg.containerId);
        buffer.m_130130_(msg.fedCounts.size());
        msg.fedCounts.forEach((strength, count) -> {
            buffer.m_130072_(strength, STRENGTH_KEY_MAX_LENGTH);
            buffer.m_130130_(count);
        });
        buffer.m_130130_(msg.fedSealedIndices.size());
        msg.fedSealedIndices.forEach(buffer::m_130130_);
    }

    public static ServerboundRuneAltarSummonMessage decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        // The declared size is capped, so a declared 300 reads 256 entries. LinkedHashMap keeps
        // the sent order; a repeated key keeps its first position and takes the last count.
        int size = Math.min(MAX_ENTRIES, buffer.m_130242_());
        Map<String, Integer> fedCounts = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            String strength = buffer.m_130136_(STRENGTH_KEY_MAX_LENGTH);
            int count = buffer.m_130242_();
            fedCounts.put(strength, count);
        }
        // The sealed list follows the map in the buffer, so it can only be read after the whole
        // map has been read.
        int sealedSize = Math.min(MAX_ENTRIES, buffer.m_130242_());
        List<Integer> fedSealedIndices = new ArrayList<>();
        for (int i = 0; i < sealedSize; i++) {
            fedSealedIndices.add(buffer.m_130242_());
        }
        return new ServerboundRuneAltarSummonMessage(containerId, fedCounts, fedSealedIndices);
    }

    public static void handle(ServerboundRuneAltarSummonMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) return;
            if (!(sender.f_36096_ instanceof RuneAltarContainer altar)) return;
            // A request whose id differs from the open menu's f_38840_ is dropped, which ties it
            // to the menu it was built for.
            if (altar.f_38840_ != msg.containerId || !altar.m_6875_(sender)) return;
            altar.summon(sender, msg.fedCounts, msg.fedSealedIndices);
        });
        ctx.setPacketHandled(true);
    }
}
