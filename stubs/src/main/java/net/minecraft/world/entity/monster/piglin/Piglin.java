// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.piglin.Piglin (only what the mod uses).
package net.minecraft.world.entity.monster.piglin;

import com.google.common.collect.ImmutableList;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Piglin extends AbstractPiglin implements CrossbowAttackMob {
    private boolean chargingCrossbow;
    private boolean dancing;
    private boolean baby;

    public Piglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }

    @Override
    protected Brain.Provider<Piglin> m_5490_() {
        return Brain.m_21923_(ImmutableList.of(MemoryModuleType.f_26326_, MemoryModuleType.f_26334_, MemoryModuleType.f_26335_, MemoryModuleType.f_26341_,
                MemoryModuleType.f_26342_, MemoryModuleType.f_26370_, MemoryModuleType.f_26372_, MemoryModuleType.f_148206_));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Brain<Piglin> m_6274_() {
        return (Brain<Piglin>) super.m_6274_();
    }

    public boolean m_34764_() {
        return this.dancing;
    }

    public void m_34789_(boolean dancing) {
        this.dancing = dancing;
    }

    public boolean m_34762_() {
        return this.chargingCrossbow;
    }

    @Override
    public void m_6136_(boolean charging) {
        this.chargingCrossbow = charging;
    }

    /**
     * Does nothing here; Minecraft resets the idle-time counter.
     */
    @Override
    public void m_5847_() {
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        this.m_32336_(this, 1.6F);
    }

    @Override
    public void m_5811_(LivingEntity target, ItemStack crossbow, Projectile projectile, float angle) {
        this.m_32322_(this, target, projectile, angle, 1.6F);
    }

    @Override
    public boolean m_6162_() {
        return this.baby;
    }

    /**
     * Stores the flag only; Minecraft also adds a speed bonus for babies.
     */
    @Override
    public void m_6863_(boolean baby) {
        this.baby = baby;
    }
}
