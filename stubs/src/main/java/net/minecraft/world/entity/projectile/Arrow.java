// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.projectile.Arrow (only what the mod uses).
package net.minecraft.world.entity.projectile;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    private final Set<MobEffectInstance> effects = new HashSet<>();

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, double x, double y, double z) {
        super(EntityType.f_20548_, x, y, z, level);
    }

    public Arrow(Level level, LivingEntity shooter) {
        super(EntityType.f_20548_, shooter, level);
    }

    /**
     * The stack is ignored here and effects are only cleared, while Minecraft loads the potion and
     * custom effects from the stack.
     */
    public void m_36878_(ItemStack stack) {
        this.effects.clear();
    }

    public void m_36870_(MobEffectInstance effect) {
        this.effects.add(effect);
    }

    @Override
    protected void m_7761_(LivingEntity target) {
        super.m_7761_(target);
        Entity owner = this.m_37282_();
        for (MobEffectInstance effect : this.effects) {
            target.m_147207_(effect, owner);
        }
    }

    @Override
    protected ItemStack m_7941_() {
        return new ItemStack(Items.f_42412_);
    }
}
