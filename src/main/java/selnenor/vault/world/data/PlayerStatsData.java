/*
 * Holds a list of crystal tags per player id and persists it as saved data. m_7176_ writes each
 * list under the player's UUID string, and load reads the same keys back into fresh lists. The
 * only edit made here is clearCrystals, which removes a player's whole list at once.
 */
package selnenor.vault.world.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Per-player statistics kept by the world. The crystals a player has made at the vault altar are
 * kept here (their count is the player's altar level); clearing them resets that level.
 */
public class PlayerStatsData extends SavedData {
    protected static final String DATA_NAME = "the_vault_PlayerStats";
    private final Map<UUID, List<CompoundTag>> crystals = new HashMap<>();

    public void clearCrystals(UUID playerId) {
        // m_77762_ is called only when the player had a list, so clearing a player with no entry
        // leaves the data unmarked.
        if (this.crystals.remove(playerId) != null) {
            this.m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        this.crystals.forEach((playerId, list) -> {
            ListTag crystalList = new ListTag();
            crystalList.addAll(list);
            tag.m_128365_(playerId.toString(), crystalList);
        });
        return tag;
    }

    private static PlayerStatsData load(CompoundTag tag) {
        PlayerStatsData data = new PlayerStatsData();
        for (String key : tag.m_128431_()) {
            ListTag list = tag.m_128437_(key, 10);
            List<CompoundTag> crystals = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                crystals.add(list.m_128728_(i));
            }
            // Keys that are not UUID strings make UUID.fromString throw, so load relies on the key
            // form that m_7176_ writes.
            data.crystals.put(UUID.fromString(key), crystals);
        }
        return data;
    }

    /** The running server's data. */
    public static PlayerStatsData get() {
        // Looks up the shared instance under DATA_NAME through m_164861_, which is given load for
        // a stored tag and the constructor for a fresh instance.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server.m_129783_().m_8895_().m_164861_(PlayerStatsData::load, PlayerStatsData::new, DATA_NAME);
    }
}
