/*
 * Measures how much health the host player loses to a zombie's attack, with CRIT_CHANCE at 0 and
 * at 1, before and after unlocking a chain of greed tree nodes. takenFrom restores full health
 * before each hit, so each reading is one hit from full. The tier is raised to 20, and the nodes
 * are unlocked through GreedUnlockNodeMessage.handle as a client request would be. The finally
 * block clears the learned nodes and restores the tier.
 */
package selnenor.vault.entity;

import selnenor.vault.TestHost;
import selnenor.vault.init.ModAttributes;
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

/** A mob with a crit chance (as champions get) lands crits on the player, cut by his crit mitigation. */
class MobCritTest {

    /**
     * Both fields are read once, when the test instance is built, so every takenFrom call works on
     * the same player and greed data.
     */
    private final ServerPlayer player = TestHost.get().getPlayer();
    private final PlayerGreedTreeData greed = PlayerGreedTreeData.get(player.m_183503_());

    @Test
    void aMobsCritHitsHarderLessTheCritMitigationNode() {
        TestHost.get().tick(); // armor an earlier test took off stays in the player's gear snapshot until a tick
        Zombie zombie = EntityType.f_20501_.m_20615_(player.m_183503_());
        float plain = takenFrom(zombie, 0);
        // A chance of 1 makes every hit a crit, and a crit adds half again: a plain 4.0 becomes
        // 6.0.
        assertEquals(plain * 1.5F, takenFrom(zombie, 1), 0.001F);
        int tierBefore = greed.getGreedTier(player);
        greed.setGreedTier(player, 20);
        // A context with a null first argument, PLAY_TO_SERVER and the player as sender lets
        // handle run without a network connection.
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        try {
            // The nodes are listed from the root down, and each handle call receives the same
            // context.
            for (String node : List.of("defensive_root", "def_t1_resistance", "def_t1_resistance_4", "def_t2_crit_taken")) {
                GreedUnlockNodeMessage.handle(new GreedUnlockNodeMessage(node), () -> context);
            }
            TestHost.get().tick();
            // 5% crit mitigation keeps 0.8 / 0.85 of the crit's extra half
            assertEquals(1.0F + 0.5F * 0.8F / 0.85F, takenFrom(zombie, 1) / takenFrom(zombie, 0), 0.001F);
        } finally {
            greed.replaceLearnedNodes(player, List.of());
            greed.setGreedTier(player, tierBefore);
            TestHost.get().tick();
        }
    }

    private float takenFrom(Zombie zombie, double critChance) {
        zombie.m_21051_(ModAttributes.CRIT_CHANCE).m_22100_(critChance);
        player.m_21153_(player.m_21233_());
        // f_19802_ is reset together with health, so every call starts the hit from the same
        // state.
        player.f_19802_ = 0;
        zombie.m_7327_(player);
        // Damage taken is max minus current health, which holds because health was set to max just
        // before the hit.
        return player.m_21233_() - player.m_21223_();
    }
}
