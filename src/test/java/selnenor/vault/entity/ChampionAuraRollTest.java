/*
 * Spawns a zombie carrying the champion tag into a fresh vault world and checks that it then holds
 * champion logic with a rolled aura. The finally block marks the vault world for deletion and runs
 * one ServerVaults tick so the world is gone before the next test.
 */
package selnenor.vault.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import static org.junit.jupiter.api.Assertions.*;

/** Job 36: a champion joining a vault holds champion logic, so promotion rolls its aura. */
class ChampionAuraRollTest {

    @Test
    void promotedChampionRollsAnAura() {
        TestHost.get();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()),
                TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            // The tag and position are set before the zombie is added, since joining the vault
            // world is what promotes it.
            Zombie champion = EntityType.f_20501_.m_20615_(world);
            champion.m_20049_(ChampionLogic.CHAMPION_TAG);
            champion.m_6034_(50.5, 80, 50.5);
            world.m_7967_(champion);
            // assertInstanceOf fails with a clear message if the zombie lacks the holder
            // interface, and returns it as that type for the aura check.
            ChampionLogic.IChampionLogicHolder holder = assertInstanceOf(ChampionLogic.IChampionLogicHolder.class, (Object) champion);
            assertNotNull(holder.getChampionLogic().getAura(), "no aura rolled");
        } finally {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
