/*
 * Puts an inscription worth 1200 ticks into slot 99 of the player's personal vault entry, builds a
 * vault from an otherwise empty crystal with a personal objective, and checks that the vault clock
 * shows 1200 and is visible. Slot 99 is removed in finally, so the shared entry is left as it was
 * found even when an assertion fails.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.PersonalCrystalObjective;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.world.data.PersonalVaultData;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job "crystals turning into vaults": a personal crystal's vault clock shows the time the owner's
 * placed inscriptions add (PersonalCrystalObjective.configureTime), so the vault made from it must get it.
 */
class PersonalVaultClockTest {

    @Test
    void inscriptionsGiveThePersonalVaultItsTime() {
        ServerPlayer player = TestHost.get().getPlayer();
        ItemStack inscription = new ItemStack(ModItems.INSCRIPTION);
        InscriptionData data = InscriptionData.empty();
        data.setTime(1200);
        data.write(inscription);
        // Changes the entry's slot map in place, the map VaultFactory is expected to read.
        Map<Integer, ItemStack> slots = PersonalVaultData.getEntry(player.m_142081_()).getSlotItems();
        slots.put(99, inscription);
        try {
            CrystalData crystal = CrystalData.empty();
            crystal.setObjective(new PersonalCrystalObjective());
            Vault vault = VaultFactory.create(Version.latest(), crystal, player);

            TickClock clock = vault.get(Vault.CLOCK);
            // The 1200 ticks set on the inscription above.
            assertEquals(1200, clock.get(TickClock.DISPLAY_TIME));
            assertTrue(clock.has(TickClock.VISIBLE));
        } finally {
            slots.remove(99);
        }
    }
}
