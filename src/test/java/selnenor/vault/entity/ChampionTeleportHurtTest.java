/*
 * Adds a tagged champion to a fresh vault world, attaches a new teleport-to-player goal at
 * priority 3, sets the champion's tick count to 500 and has the player hit it for one point. The
 * goal's private lastHurtTick is then read by reflection and must hold 500, the tick count at the
 * hit.
 */
package selnenor.vault.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.ai.ChampionGoal;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.*;

/** Job 36: a player's hit on a champion marks its teleport-to-player goal, which waits for such a hit to start. */
class ChampionTeleportHurtTest {

    @Test
    void aPlayersHitMarksTheTeleportGoal() throws Exception {
        TestHost.get();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()),
                TestHost.get().getPlayer());
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            Zombie champion = EntityType.f_20501_.m_20615_(world);
            champion.m_20049_(ChampionLogic.CHAMPION_TAG);
            champion.m_6034_(50.5, 80, 50.5);
            world.m_7967_(champion);
            // The goal is built here, not taken from the champion, so the test holds the exact
            // instance whose field it reads; 10 is passed as given.
            ChampionGoal.TeleportToPlayerGoal goal = new ChampionGoal.TeleportToPlayerGoal(champion, 10);
            champion.f_21345_.m_25352_(3, goal);
            // 500 differs from a fresh tick count of zero, so finding it in the goal shows the hit
            // was recorded at this tick.
            champion.f_19797_ = 500;

            champion.m_6469_(DamageSource.m_19344_(TestHost.get().getPlayer()), 1.0F);

            // The field is private and read by name; renaming it breaks this test with
            // NoSuchFieldException rather than a failed assertion.
            Field lastHurt = ChampionGoal.TeleportToPlayerGoal.class.getDeclaredField("lastHurtTick");
            lastHurt.setAccessible(true);
            assertEquals(500L, lastHurt.getLong(goal), "the hit never reached the goal");
        } finally {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
