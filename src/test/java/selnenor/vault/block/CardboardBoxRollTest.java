/*
 * Creates a vault for the host player and registers it so its world can be fetched, then places
 * four cardboard boxes three blocks apart. A listener on the lootable-block generation event
 * records one long drawn from each event's random source. Four distinct values mean each box
 * rolled from its own random state. The finally block releases the listener and marks the vault
 * world for deletion even when an assertion fails.
 */
package selnenor.vault.block;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.CardboardBoxTileEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ServerVaults;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The cardboard boxes of one vault each roll their own loot. */
class CardboardBoxRollTest {

    @Test
    void boxesInOneVaultRollDifferently() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Set<Long> rolls = new HashSet<>();
        // Registered under this test object, so CommonEvents.release(this) can remove it
        // afterwards.
        CommonEvents.LOOTABLE_BLOCK_GENERATION_EVENT.pre().register(this, data -> rolls.add(data.getRandom().nextLong()));
        try {
            for (int x = 0; x < 4; x++) {
                // x * 3 puts the boxes at x = 0, 3, 6 and 9, so no two share a position.
                BlockPos pos = new BlockPos(x * 3, 70, 5);
                world.m_7731_(pos, ModBlocks.CARDBOARD_BOX.m_49966_(), 3);
                CardboardBoxTileEntity box = (CardboardBoxTileEntity) world.m_7702_(pos);
                box.setLootTable(VaultMod.id("cardboard_box"));
                box.generateLoot(player);
            }
            // A set drops duplicates: if two boxes drew the same first long, the size would fall
            // below 4.
            assertEquals(4, rolls.size());
        } finally {
            CommonEvents.release(this);
            world.markForDeletion();
        }
    }
}
