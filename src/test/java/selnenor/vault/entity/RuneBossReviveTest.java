package selnenor.vault.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.core.vault.objective.rune.RuneBossFight;
import selnenor.vault.entity.boss.BoogiemanBossEntity;
import selnenor.vault.entity.boss.GolemBossEntity;
import selnenor.vault.entity.boss.trait.RuneReviveTrait;
import selnenor.vault.init.ModEntities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 40 (rune bosses): a Golem carrying a rune revive trait (read from its saved data) survives its first killing
 * blow at the configured share of its health, keeps the used revive through a save, and dies to the next one. Either
 * boss a rune pillar can pick is placed by the fight at the same health for the same fury.
 */
class RuneBossReviveTest {

    private static GolemBossEntity loaded(ServerLevel level, CompoundTag saved) {
        GolemBossEntity golem = ModEntities.GOLEM_BOSS.m_20615_(level);
        golem.m_20258_(saved);
        level.m_7967_(golem);
        return golem;
    }

    @Test
    void oneReviveThenDeath() {
        ServerLevel level = TestHost.get().getServer().m_129783_();
        GolemBossEntity golem = ModEntities.GOLEM_BOSS.m_20615_(level);
        golem.m_6027_(9000.5, 64, 9000.5);
        CompoundTag saved = golem.m_20240_(new CompoundTag());
        CompoundTag traits = new CompoundTag();
        traits.m_128365_(RuneReviveTrait.TYPE, new RuneReviveTrait(1, 0.5F, 40).serializeNBT());
        saved.m_128365_("Traits", traits);
        golem = loaded(level, saved);
        GolemBossEntity reloaded = null;
        try {
            float max = golem.m_21233_();
            golem.m_6469_(DamageSource.f_19313_, max * 4);
            assertTrue(golem.m_6084_(), "no revive");
            assertEquals(max * 0.5F, golem.m_21223_(), 1e-3);
            assertTrue(golem.f_19802_ >= 40);

            CompoundTag again = golem.m_20240_(new CompoundTag());
            golem.m_146870_();
            reloaded = loaded(level, again);
            reloaded.f_19802_ = 0;
            reloaded.m_6469_(DamageSource.f_19313_, max * 4);
            assertFalse(reloaded.m_6084_(), "revived twice");
        } finally {
            golem.m_146870_();
            if (reloaded != null) {
                reloaded.m_146870_();
            }
        }
    }

    @Test
    void bothRuneBossesStartAtTheSameHealth() {
        ServerLevel level = TestHost.get().getServer().m_129783_();
        GolemBossEntity golem = ModEntities.GOLEM_BOSS.m_20615_(level);
        BoogiemanBossEntity boogieman = ModEntities.BOOGIEMAN_BOSS.m_20615_(level);
        try {
            RuneBossFight.placeFightBoss(level, golem, new BlockPos(9100, 64, 9000), 40, 1);
            RuneBossFight.placeFightBoss(level, boogieman, new BlockPos(9200, 64, 9000), 40, 1);
            assertEquals(golem.m_21233_(), boogieman.m_21233_(), 1e-3);
            assertEquals(boogieman.m_21233_(), boogieman.m_21223_(), 1e-3);
        } finally {
            golem.m_146870_();
            boogieman.m_146870_();
        }
    }
}
