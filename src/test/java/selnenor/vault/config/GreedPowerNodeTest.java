/*
 * Spawns two zombies beside the host player, one at 20 health and one at 4. It sets the greed tier
 * to 1, learns the executioner node by command and hits each zombie for 2 from the player. The
 * weakened zombie must lose more than 1.4 times what the healthy one lost. The finally block
 * removes both zombies, resets the tree, restores the saved tier and ticks once.
 */
package selnenor.vault.config;

import selnenor.vault.TestHost;
import selnenor.vault.world.data.PlayerGreedTreeData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The shipped greed tree has a node per greed power; Executioner, learned, hits weakened mobs harder. */
class GreedPowerNodeTest {

    @Test
    void aLearnedExecutionerNodeHitsWeakenedMobsHarder() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerGreedTreeData data = PlayerGreedTreeData.get(player.m_183503_());
        int tier = data.getGreedTier(player);
        Zombie healthy = zombie(player, 20.0F);
        Zombie weakened = zombie(player, 4.0F);
        try {
            // Tier 1 is set before the learn command.
            TestHost.run("/the_vault greed set_tier HostPlayer 1");
            String learned = TestHost.run("/the_vault greed tree learn HostPlayer executioner");
            assertTrue(learned.contains("Learned greed node 'executioner'"), learned);
            TestHost.get().tick();

            healthy.m_6469_(DamageSource.m_19344_(player), 2.0F);
            // The weakened zombie is at 4 of 20, which is 20% and under the bonus line, while the
            // healthy one stays above it.
            weakened.m_6469_(DamageSource.m_19344_(player), 2.0F);
            // Executioner adds half to a hit on a mob at 30% of its health or less (armour takes a little of each).
            assertTrue(4.0F - weakened.m_21223_() > 1.4F * (20.0F - healthy.m_21223_()));
        } finally {
            healthy.m_146870_();
            weakened.m_146870_();
            TestHost.run("/the_vault greed tree reset HostPlayer");
            data.setGreedTier(player, tier);
            TestHost.get().tick();
        }
    }

    /**
     * Spawns the zombie one block along x from the player in the player's level and sets its
     * health after it is added.
     */
    private static Zombie zombie(ServerPlayer player, float health) {
        Zombie zombie = EntityType.f_20501_.m_20615_(player.f_19853_);
        zombie.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
        player.f_19853_.m_7967_(zombie);
        zombie.m_21153_(health);
        return zombie;
    }
}
