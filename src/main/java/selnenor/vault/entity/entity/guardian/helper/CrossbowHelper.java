package selnenor.vault.entity.entity.guardian.helper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Shoots a crossbow held by a mob: one FixedArrowEntity per projectile charged in the stack, spread
 * by 10 degrees each side after the first, aimed through the mob's own crossbow hook at its target.
 */
public class CrossbowHelper {

    private CrossbowHelper() {
    }

    public static void performShooting(Level level, LivingEntity shooter, InteractionHand hand, ItemStack crossbow, float velocity, float inaccuracy) {
        if (level.f_46443_ || !(shooter instanceof CrossbowAttackMob mob)) {
            return;
        }
        CompoundTag tag = crossbow.m_41783_();
        ListTag charged = tag == null ? new ListTag() : tag.m_128437_("ChargedProjectiles", 10);
        int count = charged.size();
        for (int i = 0; i < count; i++) {
            float angle = i == 0 ? 0.0F : (i % 2 == 1 ? -10.0F : 10.0F);
            FixedArrowEntity arrow = new FixedArrowEntity(level, shooter);
            arrow.m_36762_(true);
            LivingEntity target = shooter instanceof net.minecraft.world.entity.Mob m ? m.m_5448_() : null;
            if (target != null) {
                mob.m_32322_(shooter, target, arrow, angle, velocity);
            } else {
                arrow.m_37251_(shooter, shooter.m_146909_(), shooter.m_146908_() + angle, 0.0F, velocity, inaccuracy);
            }
            level.m_7967_(arrow);
        }
    }
}
