/*
 * Builds a rebirth-objective vault straight from the factory and registers it, then runs the
 * addTime command against the vault's id. It checks the command's text, the change in the clock's
 * display time and the elapsed-tick field of each rebirth objective. The vault's world is marked
 * for deletion in the finally block whether or not the checks pass.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.RebirthObjective;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.RebirthCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Adding time to a rebirth vault before its fight adds it to the clock and leaves the fight's elapsed ticks unset. */
class RebirthAddTimeTest {

    @Test
    void addTimeBeforeTheFightAddsToTheClock() {
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new RebirthCrystalObjective()), TestHost.get().getPlayer());
        ServerVaults.add(vault);
        try {
            // The display time is read before the command, so the check below compares a
            // difference rather than an absolute value.
            int before = vault.get(Vault.CLOCK).get(TickClock.DISPLAY_TIME);
            String out = TestHost.run("/the_vault vault addTime " + vault.get(Vault.ID) + " 90");
            assertTrue(out.contains("Added 01:30"), out);
            assertFalse(out.contains("command.failed") || out.contains("unexpected error"), out);
            // 90 seconds at 20 ticks per second is 1800 ticks, the same span the command's text
            // reports as 01:30.
            assertEquals(before + 1800, vault.get(Vault.CLOCK).get(TickClock.DISPLAY_TIME));
            vault.get(Vault.OBJECTIVES).getAll(RebirthObjective.class).forEach(rebirth -> assertFalse(rebirth.has(RebirthObjective.ELAPSED_TICKS)));
            // Without this check the forEach above would pass on a vault holding no rebirth
            // objective at all.
            assertFalse(vault.get(Vault.OBJECTIVES).getAll(RebirthObjective.class).isEmpty());
        } finally {
            ServerVaults.getWorld(vault).ifPresent(world -> world.markForDeletion());
        }
    }
}
