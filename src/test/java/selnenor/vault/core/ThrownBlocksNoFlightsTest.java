/*
 * Opens a vault world and throws one streak-only block with a flight limit of -1. It then ticks
 * the host one more time than the number of ticks throwFrom returns. The throw's callback appends
 * the target spot to a list, which must then hold that spot exactly once.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.ThrownBlocks;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** With a flight limit below zero nothing flies, and every throw is still placed once the show settles. */
class ThrownBlocksNoFlightsTest {

    @Test
    void aNegativeFlightLimitPlacesEveryThrow() {
        TestHost.get();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        List<BlockPos> placed = new ArrayList<>();
        BlockPos spot = new BlockPos(2, 80, 0);
        try {
            // The -1 argument is the flight limit under test; the returned tick count bounds the
            // loop below.
            int ticks = ThrownBlocks.throwFrom(world, new BlockPos(0, 80, 0), false, ThrownBlocks.Path.ARC, 100, -1,
                    List.of(ThrownBlocks.Throw.streakOnly(spot, () -> placed.add(spot))));
            // The <= bound runs ticks + 1 iterations, so a placement on the final tick still
            // happens before the check.
            for (int tick = 0; tick <= ticks; tick++) {
                TestHost.get().tick();
            }

            // List equality catches both a missed placement and a second callback for the same
            // throw.
            assertEquals(List.of(spot), placed);
        } finally {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
