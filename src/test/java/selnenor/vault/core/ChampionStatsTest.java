/*
 * Checks that a zombie tagged as a champion ends up with exactly six times its base health and
 * twice its base damage, not more. The base values are read before the tag, and the comparison is
 * made after the zombie is handed to a newly created monolith vault's world. The finally block
 * marks that world for deletion and then runs an END server tick through ServerVaults.
 */
package selnenor.vault.core;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import static org.junit.jupiter.api.Assertions.*;

/** A zombie champion takes its entity-specific stats once (x6 health, x2 damage), not those and the defaults. */
class ChampionStatsTest {

    @Test
    void aZombieChampionHasTheStatsItsConfigStates() {
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()),
                TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            Zombie champion = EntityType.f_20501_.m_20615_(world);
            // Both base readings come before the tag is set, so they carry no champion scaling.
            // With a base health of 20, the first two asserts expect 120.
            double health = champion.m_21233_();
            double damage = champion.m_21133_(Attributes.f_22281_);
            // The tag goes on before the zombie reaches the world, and the stats are checked only
            // after that step.
            champion.m_20049_(ChampionLogic.CHAMPION_TAG);
            champion.m_6034_(50.5, 80, 50.5);
            world.m_7967_(champion);

            // The 1e-4 tolerance demands exactly 6x. Default multipliers stacked on top of the
            // entity-specific ones would fail here.
            assertEquals(health * 6, champion.m_21233_(), 1.0e-4);
            assertEquals(health * 6, champion.m_21223_(), 1.0e-4);
            assertEquals(damage * 2, champion.m_21133_(Attributes.f_22281_), 1.0e-4);
        } finally {
            // The deletion mark is followed at once by an END tick handed straight to
            // ServerVaults.onServerTick.
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
