package selnenor.vault.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.MagnetKeepListData;
import selnenor.vault.world.data.VoidStoneBlacklistData;

import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The void stone blacklist and the magnet keep list that imports it on first use. */
class StorageDataTest {

    @Test
    void aNewMagnetKeepListImportsThePlayersVoidStoneBlacklist() {
        MinecraftServer server = TestHost.get().getServer();
        UUID player = UUID.randomUUID();
        ListTag list = new ListTag();
        list.add(StringTag.m_129297_(ModItems.INSCRIPTION.getRegistryName().toString()));
        list.add(StringTag.m_129297_("the_vault:no_such_item"));
        CompoundTag inventory = new CompoundTag();
        inventory.m_128365_("Blacklist", list);
        CompoundTag stored = new CompoundTag();
        stored.m_128365_(player.toString(), inventory);
        // The void stone blacklist is in use (loaded) when the player's keep list is first made.
        VoidStoneBlacklistData.get(server.m_129783_()).load(stored);
        try {
            MagnetKeepListData keep = MagnetKeepListData.get(server, player);
            // Unknown items are left out.
            assertEquals(Set.of(ModItems.INSCRIPTION.getRegistryName()), keep.keptItemIds());
        } finally {
            MagnetKeepListData.forgetLoaded(player);
        }
    }
}
