/*
 * Places four coin piles in one vault's world and generates each one's loot for the player. The
 * pre listener of COIN_STACK_LOOT_GENERATION records the first long from the random handed to each
 * generation. Four distinct values show that each pile rolled with its own random.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.CoinPilesTileEntity;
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

/** The coin piles of one vault each roll their own coins (what drops and what scavenger tasks see). */
class CoinPileRollTest {

    @Test
    void pilesInOneVaultRollDifferently() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Set<Long> rolls = new HashSet<>();
        // The listener is registered with this test instance as its key, and release in finally
        // removes it by that key.
        CommonEvents.COIN_STACK_LOOT_GENERATION.pre().register(this, data -> rolls.add(data.getRandom().nextLong()));
        try {
            for (int x = 0; x < 4; x++) {
                // Piles go at x 0, 3, 6 and 9, so no two share a position.
                BlockPos pos = new BlockPos(x * 3, 70, 5);
                world.m_7731_(pos, ModBlocks.COIN_PILE.m_49966_(), 3);
                ((CoinPilesTileEntity) world.m_7702_(pos)).generateLoot(player);
            }
            // The values go into a set, so any two piles drawing the same first long would leave
            // fewer than 4.
            assertEquals(4, rolls.size());
        } finally {
            CommonEvents.release(this);
            world.markForDeletion();
        }
    }
}
