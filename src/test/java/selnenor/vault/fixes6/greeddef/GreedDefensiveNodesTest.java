package selnenor.vault.fixes6.greeddef;

import selnenor.vault.TestHost;
import selnenor.vault.network.message.GreedUnlockNodeMessage;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A player who buys the greed tree's thorns nodes reflects a share of some mob hits back at the mob. */
class GreedDefensiveNodesTest {

    private final ServerPlayer player = TestHost.get().getPlayer();
    private final PlayerGreedTreeData greed = PlayerGreedTreeData.get(player.m_183503_());

    @Test
    void thornsNodesReflectSomeMobHits() {
        int tierBefore = greed.getGreedTier(player);
        greed.setGreedTier(player, 20);
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        for (String node : List.of("defensive_root", "def_t1_knockback", "def_t1_thorns", "def_t2_thorns_dmg", "def_t1_thorns_2")) {
            GreedUnlockNodeMessage.handle(new GreedUnlockNodeMessage(node), () -> context);
        }
        TestHost.get().tick();
        try {
            Zombie zombie = EntityType.f_20501_.m_20615_(player.m_183503_());
            zombie.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
            float health = zombie.m_21223_();
            int reflected = 0;
            for (int i = 0; i < 500; i++) {
                player.m_21153_(player.m_21233_());
                player.f_19802_ = 0;
                zombie.f_19802_ = 0;
                float before = zombie.m_21223_();
                assertTrue(zombie.m_7327_(player));
                reflected += zombie.m_21223_() < before ? 1 : 0;
            }
            // 6% thorns chance; each reflect deals 5% (thorns damage) of the zombie's hit of 3, less its armour
            assertTrue(reflected > 10 && reflected < 60, "reflected " + reflected);
            assertEquals(0.05F * 3.0F, (health - zombie.m_21223_()) / reflected, 0.015F);
        } finally {
            greed.replaceLearnedNodes(player, List.of());
            greed.setGreedTier(player, tierBefore);
            TestHost.get().tick();
        }
    }
}
