/*
 * Maps each player UUID to the id of the archetype they picked and writes each id as a string
 * under the UUID string. The store is obtained through the server's saved-data storage under
 * DATA_NAME.
 */
package selnenor.vault.world.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The archetype each player picked, by id; an empty id while none is picked.
 */
public class PlayerArchetypeData extends SavedData {
    protected static final String DATA_NAME = "the_vault_PlayerArchetypes";
    private final Map<UUID, String> archetypes = new HashMap<>();

    public String getArchetype(Player player) {
        return this.archetypes.getOrDefault(player.m_142081_(), "");
    }

    /** A blank id clears the pick. */
    public void setArchetype(Player player, String archetypeId) {
        // Null counts as blank, so the map never holds a blank id; for example, "  " removes the
        // player's entry instead of being stored.
        if (archetypeId == null || archetypeId.isBlank()) {
            this.archetypes.remove(player.m_142081_());
        } else {
            this.archetypes.put(player.m_142081_(), archetypeId);
        }
        // The store is flagged even when an absent entry is removed or the same id is stored
        // again.
        this.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        this.archetypes.forEach((playerId, archetype) -> tag.m_128359_(playerId.toString(), archetype));
        return tag;
    }

    private static PlayerArchetypeData load(CompoundTag tag) {
        PlayerArchetypeData data = new PlayerArchetypeData();
        for (String key : tag.m_128431_()) {
            // Keys must be UUID strings as m_7176_ writes them, or UUID.fromString throws.
            data.archetypes.put(UUID.fromString(key), tag.m_128461_(key));
        }
        return data;
    }

    public static PlayerArchetypeData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static PlayerArchetypeData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PlayerArchetypeData::load, PlayerArchetypeData::new, DATA_NAME);
    }
}
