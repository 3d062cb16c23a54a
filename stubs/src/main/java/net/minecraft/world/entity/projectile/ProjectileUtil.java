// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.projectile.ProjectileUtil (only what the mod uses).
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    public static HitResult m_37294_(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.m_20184_();
        Level level = projectile.f_19853_;
        Vec3 from = projectile.m_20182_();
        Vec3 to = from.m_82549_(motion);
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            to = hit.m_82450_();
        }
        HitResult entityHit = m_37304_(level, projectile, from, to, projectile.m_142469_().m_82369_(motion).m_82400_(1.0D), filter);
        if (entityHit != null) {
            hit = entityHit;
        }
        return hit;
    }

    @Nullable
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        Level level = shooter.f_19853_;
        double best = maxDistanceSqr;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity entity : level.m_6249_(shooter, box, filter)) {
            AABB bounds = entity.m_142469_().m_82400_(entity.m_6143_());
            Optional<Vec3> clip = bounds.m_82371_(from, to);
            if (bounds.m_82390_(from)) {
                if (best >= 0.0D) {
                    found = entity;
                    foundAt = clip.orElse(from);
                    best = 0.0D;
                }
            } else if (clip.isPresent()) {
                Vec3 at = clip.get();
                double distance = from.m_82557_(at);
                // Unlike Minecraft, this stub treats an entity riding with the shooter like any
                // other, without the root-vehicle check.
                if (distance < best || best == 0.0D) {
                    found = entity;
                    foundAt = at;
                    best = distance;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }

    @Nullable
    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return m_150175_(level, projectile, from, to, box, filter, 0.3F);
    }

    @Nullable
    public static EntityHitResult m_150175_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float inflate) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        for (Entity entity : level.m_6249_(projectile, box, filter)) {
            AABB bounds = entity.m_142469_().m_82400_(inflate);
            Optional<Vec3> clip = bounds.m_82371_(from, to);
            if (clip.isPresent()) {
                double distance = from.m_82557_(clip.get());
                if (distance < best) {
                    found = entity;
                    best = distance;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found);
    }

    public static void m_37284_(Entity entity, float factor) {
        Vec3 motion = entity.m_20184_();
        if (motion.m_82556_() != 0.0D) {
            double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
            // Unlike Minecraft, the turn starts from the current rather than the previous-tick
            // rotation, with no wrapping that makes it take the short way round.
            float yRot = (float) (Math.atan2(motion.f_82481_, motion.f_82479_) * (180F / Math.PI)) + 90.0F;
            float xRot = (float) (Math.atan2(horizontal, motion.f_82480_) * (180F / Math.PI)) - 90.0F;
            entity.m_146922_(entity.m_146908_() + (yRot - entity.m_146908_()) * factor);
            entity.m_146926_(entity.m_146909_() + (xRot - entity.m_146909_()) * factor);
        }
    }

    public static InteractionHand m_37297_(LivingEntity entity, Item item) {
        return entity.m_21205_().m_150930_(item) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    public static InteractionHand getWeaponHoldingHand(LivingEntity entity, java.util.function.Predicate<Item> itemPredicate) {
        return itemPredicate.test(entity.m_21205_().m_41720_()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    public static AbstractArrow m_37300_(LivingEntity shooter, ItemStack stack, float power) {
        ArrowItem arrowItem = (ArrowItem) (stack.m_41720_() instanceof ArrowItem ? stack.m_41720_() : Items.f_42412_);
        AbstractArrow arrow = arrowItem.m_6394_(shooter.f_19853_, stack, shooter);
        // Minecraft also copies potion effects onto the arrow here when the stack is a tipped
        // arrow; this stub does not.
        arrow.m_36745_(shooter, power);
        return arrow;
    }
}
