/*
 * Adds the same kind of tagged zombie once to the overworld and once to a fresh vault world and
 * compares their maximum health, so only the vault join counts as promotion. The vault world is
 * marked for deletion and removed by a ServerVaults tick in finally.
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

/**
 * Job 36 (champions): a mob its spawner tagged as a champion is promoted when it joins a vault: the configured
 * attribute overrides raise its maximum health and it starts at full health. The same mob outside a vault stays plain.
 */
class ChampionPromotionTest {

    /**
     * Tag and position are set before the mob joins any level, since promotion is judged when it
     * joins.
     */
    private static Zombie taggedZombie(net.minecraft.world.level.Level level) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_20049_(ChampionLogic.CHAMPION_TAG);
        zombie.m_6034_(50.5, 80, 50.5);
        return zombie;
    }

    @Test
    void taggedMobJoiningAVaultBecomesAChampion() {
        TestHost.get();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()),
                TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            Zombie plain = taggedZombie(TestHost.get().getServer().m_129783_());
            // Max health is read before the zombie is added, giving the unpromoted baseline both
            // checks compare with.
            float baseMax = plain.m_21233_();
            TestHost.get().getServer().m_129783_().m_7967_(plain);
            assertEquals(baseMax, plain.m_21233_(), "promoted outside a vault");
            // The plain zombie is removed at once so it does not stay in the shared overworld.
            plain.m_146870_();

            Zombie champion = taggedZombie(world);
            world.m_7967_(champion);

            assertTrue(champion.m_21233_() > baseMax, "max health not raised");
            // Health equal to the raised maximum shows the mob was set to full after the attribute
            // change, not left at its old health.
            assertEquals(champion.m_21233_(), champion.m_21223_());
        } finally {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
