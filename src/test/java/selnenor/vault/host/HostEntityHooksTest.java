/*
 * Spawns entities in the host's overworld around the shared player and advances the server one
 * tick to exercise three mod hooks: cannon ball blasts against a boss, a temple crate riding the
 * player, and a click on the greed trader. Every entity made through spawn is recorded in spawned.
 * tearDown dismounts and removes each of them, closes any container other than the player's
 * inventory, and moves the player back to the position setUp saved, so no test leaks into the
 * next.
 */
package selnenor.vault.host;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.container.GreedTraderContainer;
import selnenor.vault.entity.boss.SkeletonGladiatorEntity;
import selnenor.vault.entity.entity.CannonBallEntity;
import selnenor.vault.entity.entity.GreedTraderEntity;
import selnenor.vault.entity.entity.TempleCrateEntity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Entity hooks the game calls on paths the host runs: a boss that ignores explosions is spared a cannon ball's blast
 * (boss fight rules), a carried temple crate rides on its carrier's seat (temple carry), and a right-click on Mr
 * Greedy reaches the trader (greed house).
 */
class HostEntityHooksTest {

    /**
     * Filled only by spawn and emptied of live entities by tearDown.
     */
    private final List<Entity> spawned = new ArrayList<>();
    private ServerPlayer player;
    private ServerLevel level;
    private Vec3 playerBefore;

    @BeforeEach
    void setUp() {
        player = TestHost.get().getPlayer();
        level = TestHost.get().getServer().m_129783_();
        // Saved before each test so tearDown can undo the moves the crate test makes.
        playerBefore = player.m_20182_();
    }

    @AfterEach
    void tearDown() {
        spawned.forEach(e -> {
            // Dismounts first so that a crate riding the player is detached before it is removed.
            e.m_8127_();
            e.m_146870_();
        });
        // The two differ only while another container is open, such as the trader's menu that the
        // greed test leaves open.
        if (player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }
        player.m_6027_(playerBefore.f_82479_, playerBefore.f_82480_, playerBefore.f_82481_);
    }

    /**
     * Creates the entity, positions it, adds it to the level and registers it for cleanup; the
     * typed return avoids casts in the tests.
     */
    private <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T entity = type.m_20615_(level);
        entity.m_6027_(x, y, z);
        level.m_7967_(entity);
        spawned.add(entity);
        return entity;
    }

    @Test
    void cannonBallBlastSparesTheRoyaleKingButNotABystander() {
        // Layout: the ball starts 0.6 west of the target zombie and one block up, the bystander is
        // about 0.85 away from the target (0.3 west, 0.8 south) and the king 1.4 north of it.
        double x = 3400.5, y = 64, z = 3400.5;
        Zombie target = spawn(EntityType.f_20501_, x, y, z);
        Zombie bystander = spawn(EntityType.f_20501_, x - 0.3, y, z + 0.8);
        SkeletonGladiatorEntity king = spawn(ModEntities.SKELETON_GLADIATOR, x, y, z - 1.4);
        float kingBefore = king.m_21223_();
        float bystanderBefore = bystander.m_21223_();
        CannonBallEntity ball = spawn(ModEntities.CANNON_BALL, x - 0.6, y + 1.0, z);
        // Moving 0.6 east per tick carries the ball onto the target's x of 3400.5 in the one tick
        // below.
        ball.m_20334_(0.6, 0.0, 0.0);

        TestHost.get().tick();

        assertTrue(ball.m_146910_(), "the ball burst on the zombie");
        assertTrue(bystander.m_21223_() < bystanderBefore);
        // Compared exactly: the king's health must not change at all, while the bystander at a
        // smaller distance is hurt.
        assertEquals(kingBefore, king.m_21223_());
    }

    @Test
    void aCarriedCrateRidesOnItsCarriersSeat() {
        TempleCrateEntity crate = spawn(ModEntities.TEMPLE_CRATE, player.m_20185_(), player.m_20186_(), player.m_20189_());
        // The second argument forces the mount; the assertion checks that the crate is riding the
        // player.
        assertTrue(crate.m_7998_(player, true));
        // The player moves 5 east and 3 south after the mount, so the tick has to carry the crate
        // to the new spot.
        player.m_6027_(player.m_20185_() + 5.0, player.m_20186_(), player.m_20189_() + 3.0);

        TestHost.get().tick();

        assertEquals(player.m_20185_(), crate.m_20185_(), 1e-6);
        // Expected height is the player's y plus three quarters of his height plus 0.6; for a
        // height of 1.8 that is y + 1.35 + 0.6 = y + 1.95.
        assertEquals(player.m_20186_() + player.m_20206_() * 0.75 + 0.6, crate.m_20186_(), 1e-6);
        assertEquals(player.m_20189_(), crate.m_20189_(), 1e-6);
    }

    @Test
    void rightClickingMrGreedyOpensTheHouse() {
        // The greed tier is kept in level data that outlives the test, so it is saved here and
        // restored in finally.
        int tierBefore = PlayerGreedTreeData.get(level).getGreedTier(player);
        try {
            // The test relies on the player holding the config's drip unlock tier for the click to
            // be accepted.
            PlayerGreedTreeData.get(level).setGreedTier(player, ModConfigs.GREED_TRADER.getDripUnlockTier());
            GreedTraderEntity trader = spawn(ModEntities.GREED_TRADER, player.m_20185_() + 1.0, player.m_20186_(), player.m_20189_());
            trader.setOwnerUuid(player.m_142081_());

            // The interaction's result must count as consumed for the assertion to pass.
            assertTrue(player.m_36157_(trader, InteractionHand.MAIN_HAND).m_19077_());

            assertInstanceOf(GreedTraderContainer.class, player.f_36096_);
        } finally {
            PlayerGreedTreeData.get(level).setGreedTier(player, tierBefore);
        }
    }
}
