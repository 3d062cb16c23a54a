/*
 * Block form of the pyrite flow, which hurts and pushes living entities inside it and adds
 * particles. When level.f_46443_ is true, entity contact only spawns particles around the entity.
 * Otherwise it applies the pyretic effect, periodic damage and upward pushes, all timed off the
 * entity's tick counter. A random display tick adds ambient particles, and the fall callback is
 * overridden with an empty body.
 */
package selnenor.vault.fluid.block;

import selnenor.vault.fluid.PyriteFluid;
import selnenor.vault.init.ModEffects;

import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class PyriteFluidBlock extends LiquidBlock {

    /**
     * Damage source named pyrite_flow, used for every periodic hit below.
     */
    public static final DamageSource DMG_PYRITE_FLOW = new DamageSource("pyrite_flow").m_19380_().m_19382_();
    private static final int PYRETIC_DURATION_TICKS = 300;
    private static final float DAMAGE_PERCENT = 0.10f;
    private static final int DAMAGE_INTERVAL_TICKS = 40;
    private static final double SCORCH_LAUNCH_VELOCITY = 0.55D;

    public PyriteFluidBlock(Supplier<? extends PyriteFluid> supplier, BlockBehaviour.Properties properties) {
        super(supplier, properties);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        super.m_7892_(state, level, pos, entity);
        if (level.f_46443_) {
            Random random = level.f_46441_;
            // Half of the calls spawn a particle jittered by a Gaussian of about 0.3 around the
            // entity's x and z, 0.9 above the block base, drifting up at 0.06.
            if (random.nextInt(2) == 0) {
                level.m_7106_(ParticleTypes.f_123744_, entity.m_20185_() + random.nextGaussian() * 0.3d, (double)pos.m_123342_() + 0.9d, entity.m_20189_() + random.nextGaussian() * 0.3d, 0.0d, 0.06d, 0.0d);
            }
        } else if (entity instanceof LivingEntity livingEntity) {
            // The effect is only added when it is absent, so staying in the fluid does not refresh
            // it. Once applied, it lasts 300 ticks at amplifier 0.
            if (!livingEntity.m_21023_(ModEffects.PYRETIC)) {
                livingEntity.m_7292_(new MobEffectInstance(ModEffects.PYRETIC, PYRETIC_DURATION_TICKS, 0, false, false, true));
            }
            // Every 40 ticks of the entity's counter, deals 10% of m_21233_; for example, an
            // entity with 20 takes 2.0.
            if (entity.f_19797_ % DAMAGE_INTERVAL_TICKS == 0) {
                float maxHealth = livingEntity.m_21233_();
                float damage = maxHealth * DAMAGE_PERCENT;
                livingEntity.m_6469_(DMG_PYRITE_FLOW, damage);
            }
            // Every 10 ticks, sets vertical velocity to 0.55 while keeping horizontal motion, and
            // sets f_19864_. On multiples of 40 this push lands on the same tick as the damage.
            if (entity.f_19797_ % 10 == 0) {
                Vec3 motion = entity.m_20184_();
                entity.m_20334_(motion.f_82479_, SCORCH_LAUNCH_VELOCITY, motion.f_82481_);
                entity.f_19864_ = true;
            }
        }
    }

    @Override
    public void m_7100_(BlockState state, Level level, BlockPos pos, Random random) {
        // Each call has a one-in-five chance to spawn a still particle at a random x and z inside
        // the block, 0.875 above its base.
        if (random.nextInt(5) == 0) {
            double x = pos.m_123341_() + random.nextDouble();
            double y = pos.m_123342_() + 0.875D;
            double z = pos.m_123343_() + random.nextDouble();
            level.m_7106_(ParticleTypes.f_123756_, x, y, z, 0.0, 0.0, 0.0);
        }
    }

    @Override
    public void m_142072_(Level level, BlockState state, BlockPos pos, Entity entity, float fallDistance) {}
}
