/*
 * Sets the unlock time an hour ahead, marks the entry changed and ticks the host so the client
 * copy in PersonalVaultData.CLIENT matches it. It then runs the reset command and checks that both
 * the server entry and the client copy read 0. The old time goes back the same way, flag then
 * tick.
 */
package selnenor.vault.command;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.world.data.PersonalVaultData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 4: reset personal_vault_timer clears the unlock time and the clients' copy follows, as a crystal placement's does. */
class ResetPersonalVaultTimerSyncTest {

    @Test
    void timerResetReachesClient() {
        ServerPlayer player = TestHost.get().getPlayer();
        PersonalVaultData.Entry entry = PersonalVaultData.getEntry(player.m_142081_());
        long old = entry.unlockTime;
        entry.unlockTime = System.currentTimeMillis() + 3_600_000L;
        // The changed flag and the tick that follows carry the new time to the client copy checked
        // next.
        entry.changed = true;
        TestHost.get().tick();
        assertEquals(entry.unlockTime, PersonalVaultData.CLIENT.getOrCreate(player.m_142081_()).unlockTime);
        String out = TestHost.run("/the_vault reset personal_vault_timer");
        assertTrue(out.contains("Personal vault timer reset"), out);
        assertEquals(0L, entry.unlockTime);
        assertEquals(0L, PersonalVaultData.CLIENT.getOrCreate(player.m_142081_()).unlockTime, "client sees the timer cleared");
        // The earlier time is restored and pushed to the client by the next tick.
        entry.unlockTime = old;
        entry.changed = true;
        TestHost.get().tick();
    }
}
