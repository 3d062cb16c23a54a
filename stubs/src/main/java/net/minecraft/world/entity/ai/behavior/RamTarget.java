// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.behavior.RamTarget (only what the mod uses).
package net.minecraft.world.entity.ai.behavior;

import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import com.google.common.collect.ImmutableMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.Vec3;

public class RamTarget<E extends PathfinderMob> extends Behavior<E> {
    private final Function<E, UniformInt> getTimeBetweenRams;
    private final TargetingConditions ramTargeting;
    private final float speed;
    private final ToDoubleFunction<E> getKnockbackForce;
    private Vec3 ramDirection = new Vec3(0.0D, 0.0D, 0.0D);
    private final Function<E, SoundEvent> getImpactSound;

    public RamTarget(Function<E, UniformInt> getTimeBetweenRams, TargetingConditions ramTargeting, float speed, ToDoubleFunction<E> getKnockbackForce,
            Function<E, SoundEvent> getImpactSound) {
        super(ImmutableMap.of(MemoryModuleType.f_148199_, MemoryStatus.VALUE_ABSENT, MemoryModuleType.f_148203_, MemoryStatus.VALUE_PRESENT), 200);
        this.getTimeBetweenRams = getTimeBetweenRams;
        this.ramTargeting = ramTargeting;
        this.speed = speed;
        this.getKnockbackForce = getKnockbackForce;
        this.getImpactSound = getImpactSound;
    }

    @Override
    protected boolean m_6114_(ServerLevel level, E mob) {
        return mob.m_6274_().m_21874_(MemoryModuleType.f_148203_);
    }

    @Override
    protected boolean m_6737_(ServerLevel level, E mob, long gameTime) {
        return mob.m_6274_().m_21874_(MemoryModuleType.f_148203_);
    }

    @Override
    protected void m_6735_(ServerLevel level, E mob, long gameTime) {
        Vec3 target = mob.m_6274_().m_21952_(MemoryModuleType.f_148203_).orElse(mob.m_20182_());
        Vec3 direction = target.m_82546_(mob.m_20182_());
        this.ramDirection = direction.m_82556_() < 1.0E-6D ? this.ramDirection : direction.m_82541_();
        mob.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, this.speed);
    }

    @Override
    protected void m_6725_(ServerLevel level, E mob, long gameTime) {
        for (LivingEntity victim : level.m_45976_(LivingEntity.class, mob.m_142469_())) {
            if (victim != mob && this.ramTargeting.m_26885_(mob, victim)) {
                float damage = (float) mob.m_21133_(Attributes.f_22281_);
                victim.m_6469_(DamageSource.m_19370_(mob), damage);
                double force = this.getKnockbackForce.applyAsDouble(mob);
                // Knockback here is the supplied force alone, and the impact sound function is
                // never used, unlike the game, which scales the force by the mob's speed, halves
                // it when the hit is blocked, and plays the impact sound.
                victim.m_147240_(force, -this.ramDirection.f_82479_, -this.ramDirection.f_82481_);
                this.finishRam(level, mob);
                return;
            }
        }
        Vec3 target = mob.m_6274_().m_21952_(MemoryModuleType.f_148203_).orElse(null);
        if (target == null || mob.m_20238_(target) < 0.25D || mob.m_21573_().m_26571_()) {
            this.finishRam(level, mob);
        }
    }

    private void finishRam(ServerLevel level, E mob) {
        mob.m_6274_().m_21879_(MemoryModuleType.f_148199_, this.getTimeBetweenRams.apply(mob).m_142270_(level.f_46441_));
        mob.m_6274_().m_21936_(MemoryModuleType.f_148203_);
    }
}
