/*
 * Checks two rules an attached EliteFight puts on an elite zombie spawned at 7000.5, 64, 7000.5.
 * setUp spawns a fresh elite before each test, and each test starts its own fight through the
 * fight helper. tearDown ends any fight the elite still holds before calling m_146870_, so no
 * fight outlives its test.
 */
package selnenor.vault.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.entity.boss.fight.BossArena;
import selnenor.vault.entity.entity.elite.EliteZombieEntity;
import selnenor.vault.entity.entity.elite.fight.EliteFight;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 37 (lab elites): with a fight attached, a control effect on the elite is refused and feeds its stagger meter
 * instead, while other effects apply; during its opening rise the elite cannot be hurt.
 */
class EliteFightRulesTest {

    /**
     * These are set again by setUp before every test and are shared by the fight helper and
     * tearDown.
     */
    private ServerLevel level;
    private ServerPlayer player;
    private EliteZombieEntity elite;

    @BeforeEach
    void setUp() {
        level = TestHost.get().getServer().m_129783_();
        player = TestHost.get().getPlayer();
        elite = ModEntities.ELITE_ZOMBIE.m_20615_(level);
        elite.m_6027_(7000.5, 64, 7000.5);
        level.m_7967_(elite);
    }

    @AfterEach
    void tearDown() {
        // A fight exists only if the test started one, so this null check lets tearDown serve
        // every test.
        if (elite.getFight() != null) {
            elite.getFight().end();
        }
        elite.m_146870_();
    }

    /**
     * The player list is a supplier that returns only the host's player. rising chooses whether
     * the elite begins in its opening rise: the second test needs that, and the first avoids it.
     */
    private EliteFight fight(boolean rising) {
        return EliteFight.start(level, elite, new BossArena(7000.5, 7000.5, 64, 20.0), () -> List.of(player), rising);
    }

    @Test
    void controlEffectsFeedTheStaggerMeterInstead() {
        EliteFight fight = fight(false);
        // The meter starts empty, so any later gain comes from the refused CHILLED effect alone.
        assertEquals(0.0, elite.getStaggerBarShare());

        assertFalse(elite.m_7292_(new MobEffectInstance(ModEffects.CHILLED, 100)));
        assertFalse(elite.m_21023_(ModEffects.CHILLED));
        // The value is kept so the next step can show that a second, non-control effect leaves the
        // meter exactly where it was.
        double filled = elite.getStaggerBarShare();
        assertTrue(filled > 0.0, "the stagger meter was not fed");

        assertTrue(elite.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100)));
        assertEquals(filled, elite.getStaggerBarShare());
    }

    @Test
    void aRisingEliteCannotBeHurt() {
        fight(true);
        assertTrue(elite.isRising());
        // Health is read before the hit so the assert can require it unchanged, not merely above
        // zero.
        float before = elite.m_21223_();

        assertFalse(elite.m_6469_(DamageSource.m_19344_(player), 5.0F));
        assertEquals(before, elite.m_21223_());
    }
}
