/*
 * Abstract golem base for tank mobs that melee-attack players and whatever hurt them, kick up
 * particles from the block underfoot while moving, and hit with a randomized damage roll plus an
 * upward launch. On a hit, the attacking side sets attackAnimationTick to 30 and broadcasts event
 * byte 4. The receiving side's m_7822_ handles that byte by setting the same counter to 10 and
 * playing the attack sound. m_8107_ counts the counter down each tick, and getAttackAnimationTick
 * exposes it for animation.
 */
package selnenor.vault.entity.entity.tank;

import selnenor.vault.client.particles.VaultParticleDensity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsTargetGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseTankEntity extends AbstractGolem {

    /**
     * Ticks left in the attack swing, counted down in m_8107_ and never below zero.
     */
    int attackAnimationTick;

    protected BaseTankEntity(EntityType<? extends AbstractGolem> type, Level world) {
        super(type, world);
    }

    @Override
    protected void m_8099_() {
        // f_21345_ gets movement and look goals, where the lower number wins: melee first, then
        // closing in within 32 blocks, then looking at players or around. f_21346_ gets the target
        // selection.
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(2, new MoveTowardsTargetGoal(this, 0.9D, 32.0F));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (attackAnimationTick > 0) {
            attackAnimationTick--;
        }
        // Particles need horizontal motion above a tiny threshold, pass a one-in-five roll and
        // pass the shared density check, so slow or idle tanks stay quiet.
        if (m_20184_().m_165925_() > 2.500000277905201E-7D &&
                f_19796_.nextInt(5) == 0 && VaultParticleDensity.rollMobAmbientParticle(this.f_19853_)) {
            int x = Mth.m_14107_(m_20185_());
            // Samples the block 0.2 below the feet so the particle texture matches the ground
            // being walked on.
            int y = Mth.m_14107_(m_20186_() - 0.20000000298023224D);
            int z = Mth.m_14107_(m_20189_());
            BlockPos pos = new BlockPos(x, y, z);
            BlockState blockstate = f_19853_.m_8055_(pos);
            if (!blockstate.m_60795_()) {
                // Spawns particles around the tank within half its width on x and z, flung
                // sideways by up to ±2 and upward by 0.5.
                f_19853_.m_7106_((new BlockParticleOption(ParticleTypes.f_123794_, blockstate)).setPos(pos), this.m_20185_() + ((f_19796_.nextFloat() - 0.5D) * m_20205_()), this.m_20186_() + 0.10000000000000001D , this.m_20189_() + ((f_19796_.nextFloat() - 0.5D) * m_20205_()), 4.0D * ((double)f_19796_.nextFloat() - 0.5D), 0.5D, ((double)f_19796_.nextFloat() - 0.5D) * 4.0D);
            }
        }
    }

    protected float getAttackDamage() {
        return (float)this.m_21133_(Attributes.f_22281_);
    }

    @Override
    public boolean m_7327_(Entity pEntity) {
        attackAnimationTick = 30;
        f_19853_.m_7605_(this, (byte)4);
        float damage = getAttackDamage();
        // A stat of 15 gives 7.5 plus nextInt(15), so 7.5 to 21.5. A stat below 1 casts to 0 and
        // is used as is, because nextInt(0) would throw.
        float damageAmount = (int)damage > 0 ? damage / 2.0F + (float)f_19796_.nextInt((int)damage) : damage;
        boolean flag = pEntity.m_6469_(DamageSource.m_19370_(this), damageAmount);
        // Only a hit that lands adds 0.4 upward velocity and applies m_19970_. The sound plays
        // either way.
        if (flag) {
            pEntity.m_20256_(pEntity.m_20184_().m_82520_(0.0D, 0.4000000059604645D, 0.0D));
            this.m_19970_(this, pEntity);
        }
        this.m_5496_(SoundEvents.f_12057_, 1.0F, 1.0F);
        return flag;
    }

    @Override
    public void m_7822_(byte pId) {
        if (pId == 4) {
            attackAnimationTick = 10;
            this.m_5496_(SoundEvents.f_12057_, 1.0F, 1.0F);
        } else if (pId == 11 || pId == 34) {
            return;
        } else {
            super.m_7822_(pId);
        }
    }

    public IronGolem.Crackiness getCrackiness() {
        // Crackiness level comes from the ratio of m_21223_ to m_21233_.
        return IronGolem.Crackiness.m_28901_(this.m_21223_() / this.m_21233_());
    }

    public int getAttackAnimationTick() {
        return this.attackAnimationTick;
    }
}
