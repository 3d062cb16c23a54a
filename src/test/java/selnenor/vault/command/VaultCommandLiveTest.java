/*
 * Tests the vault addTime command twice. The first run names a random UUID that matches no vault.
 * The second names a vault built by VaultFactory from a monolith crystal and registered in
 * ServerVaults. The timer is read before and after 90 seconds are added. The finally block marks
 * the vault's world for deletion and fires one server tick end so ServerVaults handles it.
 */
package selnenor.vault.command;

import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** /the_vault vault addTime on a running vault, opened the way a used crystal opens one. */
class VaultCommandLiveTest {

    @Test
    void addTimeExtendsTheClockOfTheNamedVault() {
        TestHost.get();
        String missing = TestHost.run("/the_vault vault addTime " + UUID.randomUUID() + " 90");
        assertTrue(missing.contains("Vault not found"), missing);

        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            int before = vault.get(Vault.CLOCK).get(TickClock.DISPLAY_TIME);
            String out = TestHost.run("/the_vault vault addTime " + vault.get(Vault.ID) + " 90");
            // 90 seconds is formatted as 01:30 in the reply.
            assertTrue(out.contains("Added 01:30 to the vault timer."), out);
            // The clock counts down; the one server tick after the command took one tick off.
            int after = vault.get(Vault.CLOCK).get(TickClock.DISPLAY_TIME);
            // 90 seconds at 20 ticks each is 1800 ticks, so a before value of 6000 must read 7800,
            // or 7799 after the tick.
            assertTrue(after == before + 90 * 20 || after == before + 90 * 20 - 1, before + " -> " + after);
        } finally {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
