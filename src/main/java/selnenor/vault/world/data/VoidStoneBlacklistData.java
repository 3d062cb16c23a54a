/*
 * Stores, in saved world data, a list of resource locations for each player, keyed by player UUID.
 * Callers get the shared instance through get, which loads it with create or builds an empty one.
 * getInventory creates a player's entry on first use, and each mutating method goes through it and
 * then calls m_77762_. Saving writes one compound per UUID string, each holding a "Blacklist" list
 * of strings. load parses those back and skips any key that is not a valid UUID.
 */
package selnenor.vault.world.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.util.INBTSerializable;

public class VoidStoneBlacklistData extends SavedData {

    protected static final String DATA_NAME = "the_vault_VaultVoidStoneBlacklistData";

    private final HashMap<UUID, BlacklistInventory> blacklistedItems = new HashMap<>();

    /**
     * An unknown player gets a new empty inventory, which is stored and followed by a call to
     * m_77762_. So even a read-only lookup adds an entry that will be written out.
     */
    public BlacklistInventory getInventory(ServerPlayer player) {
        if (blacklistedItems.containsKey(player.m_142081_())) {
            return blacklistedItems.get(player.m_142081_());
        } else {
            BlacklistInventory inventory = new BlacklistInventory();
            blacklistedItems.put(player.m_142081_(), inventory);
            m_77762_();
            return inventory;
        }
    }

    /**
     * The inventory keeps the given list object itself rather than copying its entries, so later
     * changes to that list reach the stored data.
     */
    public void updateBlacklist(ServerPlayer player, List<ResourceLocation> blacklist) {
        BlacklistInventory inventory = getInventory(player);
        inventory.updateBlacklist(blacklist);
        m_77762_();
    }

    /**
     * Flips membership: a present entry is removed and an absent one is added. remove on a List
     * drops only the first match.
     */
    public void toggleBlacklist(ServerPlayer player, ResourceLocation blacklist) {
        BlacklistInventory inventory = getInventory(player);
        if (inventory.blacklist.contains(blacklist)) {
            inventory.blacklist.remove(blacklist);
        } else {
            inventory.blacklist.add(blacklist);
        }
        m_77762_();
    }

    /**
     * The containment check stops repeated calls from adding duplicates, and in that case m_77762_
     * is not called, unlike in removeBlacklist.
     */
    public void addBlacklist(ServerPlayer player, ResourceLocation blacklist) {
        BlacklistInventory inventory = getInventory(player);
        if (inventory.blacklist.contains(blacklist)) return;
        inventory.blacklist.add(blacklist);
        m_77762_();
    }

    public void removeBlacklist(ServerPlayer player, ResourceLocation blacklist) {
        BlacklistInventory inventory = getInventory(player);
        inventory.blacklist.remove(blacklist);
        m_77762_();
    }

    private static VoidStoneBlacklistData create(CompoundTag tag) {
        VoidStoneBlacklistData data = new VoidStoneBlacklistData();
        data.load(tag);
        return data;
    }

    /**
     * Entries are put into the existing map without clearing it, so a key already present is
     * replaced and all others remain. Keys rejected by UUID.fromString are skipped.
     */
    public void load(CompoundTag nbt) {
        for (String key : nbt.m_128431_()) {
            UUID playerId;
            try {
                playerId = UUID.fromString(key);
            } catch (IllegalArgumentException exception) {
                continue;
            }

            CompoundTag inventoryNbt = nbt.m_128469_(key);
            BlacklistInventory inventory = new BlacklistInventory();
            inventory.deserializeNBT(inventoryNbt);
            blacklistedItems.put(playerId, inventory);
        }
    }

    /**
     * Writes each inventory under its UUID's string form, which is the form load parses back.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag compound) {
        blacklistedItems.forEach((uuid, inventory) -> {
            compound.m_128365_(uuid.toString(), inventory.serializeNBT());
        });
        return compound;
    }

    /**
     * create is passed as the loader for an existing entry and the no-arg constructor as the
     * factory for a new one, both under DATA_NAME.
     */
    public static VoidStoneBlacklistData get(ServerLevel world) {
        return world.m_142572_().m_129783_().m_8895_().m_164861_(VoidStoneBlacklistData::create, VoidStoneBlacklistData::new, DATA_NAME);
    }

    public static class BlacklistInventory implements INBTSerializable<CompoundTag> {
        private List<ResourceLocation> blacklist = new ArrayList<>();

        public BlacklistInventory() {}

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            ListTag listTag = new ListTag();
            this.blacklist.forEach(resourceLocation -> listTag.add(StringTag.m_129297_(resourceLocation.toString())));
            tag.m_128365_("Blacklist", listTag);
            return tag;
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            if (nbt == null) return;
            // If no matching Blacklist entry exists, the current list is left as it is; otherwise
            // the list is cleared and refilled in stored order.
            if (!nbt.m_128425_("Blacklist", 9)) return;
            ListTag listTag = nbt.m_128437_("Blacklist", 8);
            this.blacklist.clear();
            if (this.blacklist == null) {
                this.blacklist = new ArrayList<>();
            }
            listTag.forEach(tag -> {
                ResourceLocation rl = ResourceLocation.parse(tag.m_7916_());
                this.blacklist.add(rl);
            });
        }

        private void updateBlacklist(List<ResourceLocation> blacklist) {
            this.blacklist = blacklist;
        }

        public boolean isBlacklisted(ResourceLocation resourceLocation) {
            return this.blacklist.contains(resourceLocation);
        }

        public List<ResourceLocation> getBlacklist() {
            return this.blacklist;
        }

        /**
         * Builds a new inventory; a null tag or one without a Blacklist entry gives an empty list.
         */
        public static BlacklistInventory fromNbt(CompoundTag nbt) {
            BlacklistInventory inventory = new BlacklistInventory();
            inventory.deserializeNBT(nbt);
            return inventory;
        }
    }
}
