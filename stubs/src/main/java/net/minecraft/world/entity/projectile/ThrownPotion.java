// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.projectile.ThrownPotion (only what the mod uses).
package net.minecraft.world.entity.projectile;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends ThrowableItemProjectile implements ItemSupplier {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    public ThrownPotion(Level level, LivingEntity shooter) {
        super(EntityType.f_20486_, shooter, level);
    }

    public ThrownPotion(Level level, double x, double y, double z) {
        super(EntityType.f_20486_, x, y, z, level);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42736_;
    }

    @Override
    protected float m_7139_() {
        return 0.05F;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Unlike Minecraft, this stub skips water bottles, lingering potions, the splash level
        // event and the isAffectedByPotions test, and an entity hit directly gets no full-strength
        // factor, so every effect uses the distance falloff.
        if (this.f_19853_ != null && !this.f_19853_.f_46443_) {
            ItemStack stack = this.m_7846_();
            List<MobEffectInstance> effects = PotionUtils.m_43547_(stack);
            if (!effects.isEmpty()) {
                AABB area = this.m_142469_().m_82377_(4.0D, 2.0D, 4.0D);
                for (LivingEntity living : this.f_19853_.m_45976_(LivingEntity.class, area)) {
                    double distance = this.m_20280_(living);
                    if (distance < 16.0D) {
                        double factor = 1.0D - Math.sqrt(distance) / 4.0D;
                        for (MobEffectInstance effect : effects) {
                            if (effect.m_19544_().m_8093_()) {
                                effect.m_19544_().m_19461_(this, this.m_37282_(), living, effect.m_19564_(), factor);
                            } else {
                                int duration = (int) (factor * effect.m_19557_() + 0.5D);
                                if (duration > 20) {
                                    living.m_147207_(new MobEffectInstance(effect.m_19544_(), duration, effect.m_19564_(), effect.m_19571_(), effect.m_19572_()), this.m_37282_());
                                }
                            }
                        }
                    }
                }
            }
            this.m_146870_();
        }
    }
}
