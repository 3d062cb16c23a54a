/*
 * Keeps, for each vault id, a list of player spirits, each holding a player id, an inventory
 * snapshot and an optional join-inventory snapshot, and persists the map as saved data.
 * putVaultSpiritData and removeVaultSpiritData edit the per-vault lists and call m_77762_ when
 * they change something. m_7176_ writes one list tag per vault under the vault id string, and load
 * rebuilds the map from those keys. Both get overloads reach the same shared instance through the
 * server, so ServerLevel and MinecraftServer callers see the same data.
 */
package selnenor.vault.world.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The spirits left by players who died in a vault, per vault: who died, the inventory the spirit
 * holds and the inventory the player entered the vault with. The vault keeps them until the
 * player is revived or recovers the spirit.
 */
public class PlayerSpiritRecoveryData extends SavedData {
    protected static final String DATA_NAME = "the_vault_PlayerSpiritRecovery";
    /**
     * Keyed by vault id. removeVaultSpiritData drops a vault's list once it empties, so through
     * that method a vault keeps an entry only while it holds at least one spirit.
     */
    private final Map<UUID, List<SpiritData>> vaultSpirits = new HashMap<>();

    /**
     * write and read are the NBT pair for one spirit: the player id, the inventory under
     * "inventory" and, only when present, the join inventory under "joinInventory". Because read
     * checks for that key, a null join snapshot reads back as null.
     */
    public record SpiritData(UUID playerId, InventorySnapshot inventorySnapshot, @Nullable InventorySnapshot joinInventorySnapshot) {
        CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("player", this.playerId);
            tag.m_128365_("inventory", this.inventorySnapshot.serializeNBT());
            if (this.joinInventorySnapshot != null) {
                tag.m_128365_("joinInventory", this.joinInventorySnapshot.serializeNBT());
            }
            return tag;
        }

        static SpiritData read(CompoundTag tag) {
            InventorySnapshot inventory = new InventorySnapshot();
            inventory.deserializeNBT(tag.m_128469_("inventory"));
            InventorySnapshot join = null;
            if (tag.m_128441_("joinInventory")) {
                join = new InventorySnapshot();
                join.deserializeNBT(tag.m_128469_("joinInventory"));
            }
            return new SpiritData(tag.m_128342_("player"), inventory, join);
        }
    }

    public List<SpiritData> getVaultSpiritData(UUID vaultId) {
        // For an unknown vault this returns an immutable empty list; otherwise it returns the
        // stored list itself, so adding to the result fails for an unknown vault.
        return this.vaultSpirits.getOrDefault(vaultId, List.of());
    }

    /** Records a player's spirit in the vault, replacing an earlier one of the same player. */
    public void putVaultSpiritData(UUID vaultId, SpiritData spirit) {
        List<SpiritData> spirits = this.vaultSpirits.computeIfAbsent(vaultId, id -> new ArrayList<>());
        // Dropping any spirit with the same player id first keeps at most one spirit per player
        // per vault, and the new spirit goes to the end of the list.
        spirits.removeIf(existing -> existing.playerId().equals(spirit.playerId()));
        spirits.add(spirit);
        this.m_77762_();
    }

    public void removeVaultSpiritData(UUID playerId, UUID vaultId) {
        List<SpiritData> spirits = this.vaultSpirits.get(vaultId);
        // m_77762_ runs only when a spirit was actually removed; an unknown vault or an absent
        // player changes nothing.
        if (spirits != null && spirits.removeIf(spirit -> spirit.playerId().equals(playerId))) {
            if (spirits.isEmpty()) {
                this.vaultSpirits.remove(vaultId);
            }
            this.m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        this.vaultSpirits.forEach((vaultId, spirits) -> {
            ListTag list = new ListTag();
            spirits.forEach(spirit -> list.add(spirit.write()));
            tag.m_128365_(vaultId.toString(), list);
        });
        return tag;
    }

    private static PlayerSpiritRecoveryData load(CompoundTag tag) {
        PlayerSpiritRecoveryData data = new PlayerSpiritRecoveryData();
        for (String key : tag.m_128431_()) {
            ListTag list = tag.m_128437_(key, 10);
            List<SpiritData> spirits = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                spirits.add(SpiritData.read(list.m_128728_(i)));
            }
            // Each top-level key must be a UUID string, as m_7176_ writes them; UUID.fromString
            // throws on any other key.
            data.vaultSpirits.put(UUID.fromString(key), spirits);
        }
        return data;
    }

    public static PlayerSpiritRecoveryData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static PlayerSpiritRecoveryData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PlayerSpiritRecoveryData::load, PlayerSpiritRecoveryData::new, DATA_NAME);
    }
}
