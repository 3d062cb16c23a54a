/*
 * Spawns bosses far out along x at z 3000.5, each test in its own x band (3000.5, 3100.5, 3200.5,
 * 3300.5), and measures the health they lose to hits. The setup records the player's position and
 * the teardown removes every spawned entity and puts the player back, so tests may move the player
 * freely. The falloff check compares a point-blank hit with one from past the lowest-damage
 * distance against the configured percentage.
 */
package selnenor.vault.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.entity.boss.ArtifactBossEntity;
import selnenor.vault.entity.boss.MagicProjectileEntity;
import selnenor.vault.entity.boss.SkeletonGladiatorEntity;
import selnenor.vault.entity.boss.fight.BossDamageRules;
import selnenor.vault.entity.boss.fight.BossRangedFalloff;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 39 and 42 (boss fight rules, Royale King): a player's hit on the Royale King from beyond the configured
 * falloff range deals the reduced share of a point-blank hit; a hit from an attacker marked visual-only never lands;
 * the artifact boss's magic bolt, fired from inside it, does not hit the boss itself.
 */
class BossHitRulesTest {

    /**
     * Everything spawned is kept here so the teardown can remove it even when an assertion fails
     * partway.
     */
    private final List<net.minecraft.world.entity.Entity> spawned = new ArrayList<>();
    private ServerPlayer player;
    private ServerLevel level;
    private Vec3 playerBefore;

    @BeforeEach
    void setUp() {
        player = TestHost.get().getPlayer();
        level = TestHost.get().getServer().m_129783_();
        playerBefore = player.m_20182_();
    }

    @AfterEach
    void tearDown() {
        spawned.forEach(net.minecraft.world.entity.Entity::m_146870_);
        player.m_6027_(playerBefore.f_82479_, playerBefore.f_82480_, playerBefore.f_82481_);
    }

    /**
     * Each call spawns a fresh king at (x, 64, 3000.5), so no measurement starts from a wounded
     * boss.
     */
    private SkeletonGladiatorEntity king(double x) {
        SkeletonGladiatorEntity king = ModEntities.SKELETON_GLADIATOR.m_20615_(level);
        king.m_6027_(x, 64, 3000.5);
        level.m_7967_(king);
        spawned.add(king);
        return king;
    }

    /** The health the king loses to a 10-point hit by the player standing dx blocks away. */
    private float lossFromPlayerAt(double kingX, double dx) {
        // The player stands dx blocks along +x on the king's line, and the loss is health before
        // minus after, so any reduction the king applies to the hit shows up in the result.
        SkeletonGladiatorEntity king = king(kingX);
        player.m_6027_(kingX + dx, 64, 3000.5);
        float before = king.m_21223_();
        king.m_6469_(DamageSource.m_19344_(player), 10.0F);
        return before - king.m_21223_();
    }

    @Test
    void distantPlayerHitsAreScaledDown() {
        BossRangedFalloff falloff = ModConfigs.ROYALE_BOSS.getRangedFalloff();
        // A zero reduction would make the near and far losses equal and prove nothing, so the
        // config must set one.
        assertTrue(falloff.maxReductionPercent() > 0);

        float near = lossFromPlayerAt(3000.5, 1.0);
        // The far hit lands on a second king 100 blocks away, 5 blocks past
        // lowestDamageFromBlocks; with, say, a 40 percent reduction and a near loss of 10, the far
        // loss must be 10 × 0.6 = 6.
        float far = lossFromPlayerAt(3100.5, falloff.lowestDamageFromBlocks() + 5.0);

        assertTrue(near > 0);
        assertEquals(near * (1.0 - falloff.maxReductionPercent() / 100.0), far, 1e-3);
    }

    @Test
    void visualOnlyAttackersNeverHurt() {
        SkeletonGladiatorEntity king = king(3200.5);
        Zombie echo = EntityType.f_20501_.m_20615_(level);
        echo.m_6027_(3201.5, 64, 3000.5);
        level.m_7967_(echo);
        spawned.add(echo);
        // The zombie is marked after it is spawned, and then it strikes the king with a mob attack
        // source.
        BossDamageRules.markVisualOnly(echo);
        float before = king.m_21223_();

        // Both the false result and the unchanged health are required: the hit must be refused,
        // not merely reduced to zero.
        assertFalse(king.m_6469_(DamageSource.m_19370_(echo), 10.0F));
        assertEquals(before, king.m_21223_());
    }

    @Test
    void theArtifactBossesBoltSparesItsCaster() {
        ArtifactBossEntity boss = ModEntities.ARTIFACT_BOSS.m_20615_(level);
        boss.m_6027_(3300.5, 64, 3000.5);
        level.m_7967_(boss);
        spawned.add(boss);
        player.m_6027_(3300.5, 64, 3004.5);
        // With the player four blocks south set as its target, five server ticks give the boss
        // time to fire its bolt from inside its own box.
        boss.m_6710_(player);
        for (int i = 0; i < 5; i++) {
            TestHost.get().tick();
        }

        // Full health shows no bolt hurt the caster, and the bolt search within 8 blocks shows one
        // was fired, so the first check cannot pass merely because nothing happened.
        assertEquals(boss.m_21233_(), boss.m_21223_());
        assertFalse(level.m_45976_(MagicProjectileEntity.class, boss.m_142469_().m_82400_(8)).isEmpty(), "no bolt fired");
    }
}
