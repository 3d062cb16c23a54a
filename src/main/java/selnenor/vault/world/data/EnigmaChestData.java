/*
 * Holds one enigma-kind storage chest inventory per player in server-wide saved data kept in the
 * overworld's storage. getStorage creates inventories on demand, handing each a callback that
 * marks this data for saving whenever it changes. On save, any player whose inventory is empty and
 * has no slot filters is left out, so on the next load they simply get a fresh empty inventory.
 */
package selnenor.vault.world.data;

import selnenor.vault.block.storage.VaultStorageChestInventory;
import selnenor.vault.block.storage.VaultStorageChestKind;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class EnigmaChestData extends SavedData
{
    private static final String DATA_NAME = "the_vault_EnigmaChests";

    private final Map<UUID, VaultStorageChestInventory> storageByPlayer = new HashMap<>();

    private EnigmaChestData()
    {
    }

    private EnigmaChestData(CompoundTag tag)
    {
        // Each list entry is a compound holding the player's UUID alongside the inventory's own
        // fields; loading goes through getStorage so restored inventories get the same save
        // callback.
        ListTag players = tag.m_128437_("players", 10);
        for (int i = 0; i < players.size(); i++)
        {
            CompoundTag playerTag = players.m_128728_(i);
            this.getStorage(playerTag.m_128342_("player")).load(playerTag);
        }
    }

    public VaultStorageChestInventory getStorage(UUID playerId)
    {
        return this.storageByPlayer.computeIfAbsent(playerId,
                id -> new VaultStorageChestInventory(VaultStorageChestKind.ENIGMA, this::m_77762_));
    }

    @Override
    public @Nonnull CompoundTag m_7176_(@Nonnull CompoundTag tag)
    {
        ListTag players = new ListTag();
        this.storageByPlayer.forEach((playerId, storage) -> {
            // Skipping unused inventories keeps the saved list short without losing anything,
            // since getStorage recreates an identical empty one.
            if (storage.m_7983_() && !storage.hasSlotFilters())
            {
                return;
            }

            CompoundTag playerTag = storage.save();
            // The UUID is added into the tag the inventory produced, so the inventory's own fields
            // must not use the "player" key.
            playerTag.m_128362_("player", playerId);
            players.add(playerTag);
        });
        tag.m_128365_("players", players);
        return tag;
    }

    public static EnigmaChestData get(MinecraftServer server)
    {
        return server.m_129783_().m_8895_()
                .m_164861_(EnigmaChestData::new, EnigmaChestData::new, DATA_NAME);
    }
}
