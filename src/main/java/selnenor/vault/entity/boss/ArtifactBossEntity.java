/*
 * Sets up the artifact boss's goals and its damage gate. Goals run by priority: floating first,
 * then the magic goal, then the melee chase, then looking around. The magic goal claims no flags,
 * so it runs beside the melee chase. Targets are the last attacker first, then the nearest player.
 * Hurt calls are refused while isProtectedByCatalyst finds a living catalyst in range.
 * Out-of-world damage is the exception and always reaches the normal handling.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.init.ModSounds;

import java.util.EnumSet;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The artifact boss: it fights in melee and, from range, casts magic projectiles at the player it
 * targets. While any boss protection catalyst lives within CATALYST_RANGE blocks it cannot be
 * hurt; players break the catalysts with inhibitors first.
 */
public class ArtifactBossEntity extends VaultBossEntity {

    public static final double CATALYST_RANGE = 32.0D;
    /**
     * Ticks between magic shots; at the normal 20 ticks a second this is two seconds.
     */
    private static final int MAGIC_ATTACK_INTERVAL = 40;
    /**
     * The share of the boss's attack damage that a magic shot carries: 20 attack damage makes a 15
     * damage projectile.
     */
    private static final float MAGIC_DAMAGE_SHARE = 0.75F;

    public ArtifactBossEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MagicAttackGoal());
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /** Whether a living catalyst still guards the boss. */
    public boolean isProtectedByCatalyst() {
        // Inflates the boss's box by 32 blocks on every side and counts only living catalysts, so
        // a dead catalyst no longer guards.
        return !this.f_19853_.m_6443_(BossProtectionCatalystEntity.class, this.m_142469_().m_82400_(CATALYST_RANGE),
                BossProtectionCatalystEntity::m_6084_).isEmpty();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Out-of-world damage passes the gate; any other source returns false while a catalyst
        // stands.
        if (source != DamageSource.f_19317_ && this.isProtectedByCatalyst()) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    /** Every MAGIC_ATTACK_INTERVAL ticks, a magic projectile at a player target in sight. */
    private class MagicAttackGoal extends Goal {
        private int cooldown;

        MagicAttackGoal() {
            this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = ArtifactBossEntity.this.m_5448_();
            // Starts only against a live player target the boss can see; with no continue
            // override, the same test decides each tick whether the goal keeps running.
            return target instanceof Player && target.m_6084_() && ArtifactBossEntity.this.m_21574_().m_148306_(target);
        }

        @Override
        public void m_8037_() {
            // The cooldown starts at 0, so the first tick fires at once; after that, the
            // pre-decrement lets 39 ticks pass and the 40th fires.
            if (--this.cooldown > 0 || !(ArtifactBossEntity.this.m_5448_() instanceof Player target)) {
                return;
            }
            this.cooldown = MAGIC_ATTACK_INTERVAL;
            ArtifactBossEntity boss = ArtifactBossEntity.this;
            boss.m_21563_().m_24960_(target, 30.0F, 30.0F);
            Vec3 from = boss.m_146892_();
            // A unit vector from the boss's eyes to the target's eyes, handed to the projectile as
            // its heading.
            Vec3 towards = target.m_146892_().m_82546_(from).m_82541_();
            float damage = (float) boss.m_21133_(Attributes.f_22281_) * MAGIC_DAMAGE_SHARE;
            MagicProjectileEntity projectile = new MagicProjectileEntity(boss.f_19853_, boss, towards.f_82479_, towards.f_82480_, towards.f_82481_, target, damage);
            // The projectile is placed at the boss's eye position before it is added to the level.
            projectile.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
            boss.f_19853_.m_7967_(projectile);
            boss.f_19853_.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), ModSounds.ARTIFACT_BOSS_MAGIC_ATTACK, SoundSource.HOSTILE, 1.0F, 1.0F);
        }

        @Override
        public boolean m_183429_() {
            // Ticking on every game tick keeps the cooldown counted in real ticks, not at the goal
            // selector's reduced rate.
            return true;
        }
    }
}
