/*
 * Syncs particle trail entries, keyed by player UUID, into the client-side
 * PlayerParticleTrailData.CLIENT map. The wire layout is an int count followed by a UUID and a
 * saved tag for each entry.
 */
package selnenor.vault.network.message;

import selnenor.vault.world.data.PlayerParticleTrailData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PlayerParticleTrailMessage {
    private final Map<UUID, PlayerParticleTrailData.TrailEntry> entries;

    public PlayerParticleTrailMessage(Map<UUID, PlayerParticleTrailData.TrailEntry> entries) {
        this.entries = entries;
    }

    public static void encode(PlayerParticleTrailMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.entries.size());
        message.entries.forEach((uuid, entry) -> {
            buffer.m_130077_(uuid);
            buffer.m_130079_(entry.save());
        });
    }

    public static PlayerParticleTrailMessage decode(FriendlyByteBuf buffer) {
        int size = buffer.readInt();
        Map<UUID, PlayerParticleTrailData.TrailEntry> entries = new HashMap<>();

        for (int i = 0; i < size; i++) {
            UUID uuid = buffer.m_130259_();
            CompoundTag tag = buffer.m_130260_();
            // Entries whose tag decodes as null are skipped, so the map may hold fewer than size
            // entries.
            if (tag != null) {
                entries.put(uuid, PlayerParticleTrailData.TrailEntry.load(tag));
            }
        }

        return new PlayerParticleTrailMessage(entries);
    }

    public static void handle(PlayerParticleTrailMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // putAll merges rather than replaces: players missing from this message keep their old
            // client entry, and listed ones are overwritten.
            PlayerParticleTrailData.CLIENT.putAll(message.entries);
        });
        context.setPacketHandled(true);
    }
}
