/*
 * Carries a player's collected unique-item ids, the unique shown in each equipment slot and a
 * display skin name to the client, where ClientUniqueWardrobeData.receiveSync applies them. The
 * fields go on the wire in this order: the collected set, then the slot map, then the name. decode
 * must read them back in exactly that order. handle queues the apply step instead of running it
 * directly.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientUniqueWardrobeData;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.network.NetworkEvent;

public record UniqueWardrobeSyncMessage(
        Set<ResourceLocation> collectedUniques,
        Map<EquipmentSlot, ResourceLocation> displayedUniques,
        String displaySkinName) {

    // ── Codec ────────────────────────────────────────────────────────────────

    public static void encode(UniqueWardrobeSyncMessage msg, FriendlyByteBuf buf) {
        // The set size is written first so decode knows how many locations to read. An empty set
        // writes just a zero count.
        buf.writeInt(msg.collectedUniques.size());
        msg.collectedUniques.forEach(buf::m_130085_);

        buf.writeInt(msg.displayedUniques.size());
        // Each map entry becomes a slot followed by its location, the same pairing decode reads
        // back.
        msg.displayedUniques.forEach((slot, loc) -> {
            buf.m_130068_(slot);
            buf.m_130085_(loc);
        });

        buf.m_130070_(msg.displaySkinName);
    }

    public static UniqueWardrobeSyncMessage decode(FriendlyByteBuf buf) {
        int collectedCount = buf.readInt();
        Set<ResourceLocation> collected = new HashSet<>();
        for (int i = 0; i < collectedCount; i++) {
            collected.add(buf.m_130281_());
        }

        int displayedCount = buf.readInt();
        // The EnumMap is keyed by slot, so a slot that repeats in the stream overwrites the
        // earlier entry.
        Map<EquipmentSlot, ResourceLocation> displayed = new EnumMap<>(EquipmentSlot.class);
        for (int i = 0; i < displayedCount; i++) {
            EquipmentSlot slot = buf.m_130066_(EquipmentSlot.class);
            ResourceLocation loc = buf.m_130281_();
            displayed.put(slot, loc);
        }

        String skinName = buf.m_130277_();
        return new UniqueWardrobeSyncMessage(collected, displayed, skinName);
    }

    // ── Handler ──────────────────────────────────────────────────────────────

    public static void handle(UniqueWardrobeSyncMessage msg,
                              Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // enqueueWork moves the update off the network thread and onto the game thread, where the
        // client wardrobe data is read.
        ctx.enqueueWork(() -> ClientUniqueWardrobeData.receiveSync(msg));
        ctx.setPacketHandled(true);
    }
}
