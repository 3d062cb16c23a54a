// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.AbstractSkeleton (only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster implements RangedAttackMob {
    protected net.minecraft.world.entity.ai.goal.RangedBowAttackGoal<AbstractSkeleton> f_32130_ = new net.minecraft.world.entity.ai.goal.RangedBowAttackGoal<>(this, 1.0D, 20, 15.0F);
    protected final net.minecraft.world.entity.ai.goal.MeleeAttackGoal f_32131_ = new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(this, 1.2D, false);

    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
        this.m_32164_();
    }

    /**
     * Returns null, where in the game each skeleton kind supplies its own step sound.
     */
    protected SoundEvent m_7878_() {
        return null;
    }

    public void m_32164_() {
        if (this.f_19853_ == null || this.f_19853_.f_46443_ || this.f_32130_ == null) {
            return;
        }
        this.f_21345_.m_25363_(this.f_32131_);
        this.f_21345_.m_25363_(this.f_32130_);
        // Checks only the main hand and always uses a 20-tick interval, where the game checks both
        // hands and uses 40 below hard difficulty.
        if (this.m_21205_().m_41720_() instanceof net.minecraft.world.item.BowItem) {
            this.f_32130_.m_25797_(20);
            this.f_21345_.m_25352_(4, this.f_32130_);
        } else {
            this.f_21345_.m_25352_(4, this.f_32131_);
        }
    }

    /** setItemSlot: a new weapon in hand may change the attack goal */
    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        super.m_8061_(slot, stack);
        this.m_32164_();
    }

    public static AttributeSupplier.Builder m_32166_() {
        return Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.25D);
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        // Always shoots a plain arrow with no sound, where the game uses the held bow's ammo, lets
        // the bow adjust the arrow and plays a sound.
        ItemStack ammo = new ItemStack(Items.f_42412_);
        AbstractArrow arrow = this.m_7932_(ammo, power);
        double dx = target.m_20185_() - this.m_20185_();
        double dy = target.m_20227_(0.3333333333333333D) - arrow.m_20186_();
        double dz = target.m_20189_() - this.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        arrow.m_6686_(dx, dy + horizontal * 0.2D, dz, 1.6F, (float) (14 - this.f_19853_.m_46791_().m_19028_() * 4));
        this.f_19853_.m_7967_(arrow);
    }

    protected AbstractArrow m_7932_(ItemStack ammo, float power) {
        return ProjectileUtil.m_37300_(this, ammo, power);
    }
}
