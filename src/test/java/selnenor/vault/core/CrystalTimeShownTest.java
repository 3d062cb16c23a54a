/*
 * Checks that a vault made from a crystal gets the clock time that CrystalVaultTime.estimate
 * reports for that crystal. Each test builds an estimate from the crystal and the minutes looked
 * up by ModGameRules.VAULT_TIMER, creates the vault with VaultFactory.create, and reads
 * DISPLAY_TIME off the vault's clock. A plain crystal's time must fall inside the estimate's tick
 * range, and a crystal with two exotic pillars must match the estimate's maximum exactly.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.time.CrystalVaultTime;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job "crystals turning into vaults": a crystal without a time of its own shows the default time pool's
 * time in its tooltip (CrystalVaultTime), so the vault made from it must get that time on its clock.
 */
class CrystalTimeShownTest {

    @Test
    void aPlainCrystalsVaultGetsTheTimeItsTooltipShows() {
        ServerPlayer player = TestHost.get().getPlayer();
        CrystalData crystal = CrystalData.empty();
        int minutes = player.m_183503_().m_46469_().m_46215_(ModGameRules.VAULT_TIMER);
        // orElseThrow fails the test outright when no estimate is produced for the crystal, rather
        // than comparing against nothing.
        CrystalVaultTime.Estimate shown = CrystalVaultTime.estimate(crystal, minutes).orElseThrow();

        Vault vault = VaultFactory.create(Version.latest(), crystal, player);

        int time = vault.get(Vault.CLOCK).get(TickClock.DISPLAY_TIME);
        assertTrue(time > 0);
        // The check is a range because the estimate gives a minTicks and a maxTicks; on failure
        // the message shows the clock time beside the estimate's formatted text.
        assertTrue(time >= shown.minTicks() && time <= shown.maxTicks(), time + " vs " + shown.format());
    }

    @Test
    void exoticPillarsAddTheTimeTheTooltipCountsToTheVault() {
        ServerPlayer player = TestHost.get().getPlayer();
        CrystalData crystal = CrystalData.empty();
        crystal.getProperties().setExoticPillars(2);
        int minutes = player.m_183503_().m_46469_().m_46215_(ModGameRules.VAULT_TIMER);
        CrystalVaultTime.Estimate shown = CrystalVaultTime.estimate(crystal, minutes).orElseThrow();

        Vault vault = VaultFactory.create(Version.latest(), crystal, player);

        // With two exotic pillars set, the clock must equal the estimate's upper bound, so the
        // time the pillars add is counted in full.
        assertEquals(shown.maxTicks(), vault.get(Vault.CLOCK).get(TickClock.DISPLAY_TIME).intValue());
    }
}
