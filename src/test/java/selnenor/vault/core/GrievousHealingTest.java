/*
 * Puts the host player into a vault with RunKit, spawns a zombie tagged as a champion whose on-hit
 * is Grievous, and lets it attack the player. Then the player is set to 10 health and healed by 5:
 * with half of the healing lost, health ends at 12.5, not 15. Cleanup removes the effect, restores
 * full health, and leaves the vault.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.entity.champion.ChampionOnHit;

import selnenor.vault.init.ModEffects;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A champion's Grievous hit leaves the runner healing less by the configured fraction. */
class GrievousHealingTest {

    @Test
    void aGrievouslyWoundedRunnerHealsLess() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vault vault = RunKit.stepIn();
        try {
            ServerLevel world = ServerVaults.getWorld(vault).orElseThrow();
            Zombie champion = EntityType.f_20501_.m_20615_(world);
            champion.m_20049_(ChampionLogic.CHAMPION_TAG);
            ((ChampionLogic.IChampionLogicHolder) champion).getChampionLogic().setOnHit(ChampionOnHit.GRIEVOUS);
            champion.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
            world.m_7967_(champion);
            player.f_19802_ = 0;
            // The attack must apply the grievous effect, or the healing check below would test
            // nothing.
            champion.m_7327_(player);
            assertTrue(player.m_21023_(ModEffects.CHAMPION_GRIEVOUS), "the hit wounds the runner");

            player.m_21153_(10.0F);
            player.m_5634_(5.0F);
            // Worked through: 10 + 5 × 0.5 = 12.5, allowing a 0.001 float tolerance.
            assertEquals(12.5F, player.m_21223_(), 0.001F, "half of the healing is lost (the shipped 50%)");
        } finally {
            player.m_21195_(ModEffects.CHAMPION_GRIEVOUS);
            player.m_21153_(player.m_21233_());
            RunKit.leave(vault);
        }
    }
}
