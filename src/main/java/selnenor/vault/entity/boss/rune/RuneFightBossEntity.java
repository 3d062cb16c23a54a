package selnenor.vault.entity.boss.rune;

import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.entity.boss.fight.BossRangedFalloff;
import selnenor.vault.entity.boss.fight.FightBossEntity;
import selnenor.vault.entity.boss.fight.RangedFalloffBoss;
import selnenor.vault.init.ModConfigs;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Common base of the Rune Boss entities - loops the walk animation, reports death to the objective, and
 * supplies the boss's shared ranged-damage falloff (see {@link ModConfigs#RUNE_BOSS}).
 */
public abstract class RuneFightBossEntity extends FightBossEntity implements RangedFalloffBoss {

    /**
     * Matched with a case-sensitive equals, so it must spell the clip's name exactly.
     */
    public static final String WALK_ANIMATION = "Walk";

    protected RuneFightBossEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** {@code Walk} is the one looping clip; every other animation plays once. */
    @Override
    protected boolean isLoopingAnimation(String name) {
        return WALK_ANIMATION.equals(name);
    }

    @Override
    public void m_6667_(DamageSource cause) {
        // The superclass runs first. Only a server level then reports to the objective; on any
        // other level nothing more happens.
        super.m_6667_(cause);

        // Report the death to the rune boss objective
        if (this.f_19853_ instanceof ServerLevel sl) {
            RuneBossObjective.onRuneBossDied(sl, m_142081_());
        }
    }

    /** The ranged-damage falloff from the rune boss config. */
    @Override
    @Nullable
    public BossRangedFalloff getRangedFalloff() {
        // Read from the config on every call, not cached here. The result may be null.
        return ModConfigs.RUNE_BOSS.getRangedFalloff();
    }
}
