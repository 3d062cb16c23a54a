package selnenor.vault.util;

import selnenor.vault.entity.boss.rune.RuneFightBossEntity;
import selnenor.vault.entity.entity.elite.EliteEndermanEntity;
import selnenor.vault.entity.entity.elite.EliteHuskEntity;
import selnenor.vault.entity.entity.elite.EliteSkeleton;
import selnenor.vault.entity.entity.elite.EliteSpiderEntity;
import selnenor.vault.entity.entity.elite.EliteStrayEntity;
import selnenor.vault.entity.entity.elite.EliteWitchEntity;
import selnenor.vault.entity.entity.elite.EliteWitherSkeleton;
import selnenor.vault.entity.entity.elite.EliteZombieEntity;
import selnenor.vault.entity.entity.elite.fight.LabElite;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityHelper {

    /**
     * Living, non-player, non-spectator entities: what vault abilities may hit.
     */
    public static final Predicate<Entity> VAULT_TARGET_SELECTOR = entity ->
            entity instanceof LivingEntity living && living.m_6084_() && !(entity instanceof Player) && !entity.m_5833_();

    /**
     * Gives the stack to the player, dropping what does not fit at their feet.
     */
    public static void giveItem(Player player, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        if (!player.m_150109_().m_36054_(stack) || !stack.m_41619_()) {
            if (!stack.m_41619_()) {
                player.m_36176_(stack, false);
            }
        }
    }

    /**
     * Gives count copies of the stack, split into stacks of at most its max size.
     */
    public static void giveItems(Player player, ItemStack stack, int count) {
        int max = Math.max(1, stack.m_41741_());

        while (count > 0) {
            int size = Math.min(count, max);
            ItemStack copy = stack.m_41777_();
            copy.m_41764_(size);
            giveItem(player, copy);
            count -= size;
        }
    }

    /**
     * Entities of the class within radius blocks of the block centre.
     */
    public static <T extends Entity> List<T> getNearby(Level level, BlockPos pos, double radius, Class<T> type) {
        Vec3 center = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
        return level.m_6443_(type, box, entity -> entity.m_20238_(center) <= radius * radius);
    }

    /**
     * Adds to out the living entities within radius of the point that pass the filter.
     */
    @SuppressWarnings("unchecked")
    public static <T extends LivingEntity> void getEntitiesInRange(Level level, Vec3 center, double radius, Predicate<? super T> filter, Collection<T> out) {
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);

        for (LivingEntity entity : level.m_6443_(LivingEntity.class, box, e -> e.m_20238_(center) <= radius * radius)) {
            if (filter.test((T) entity)) {
                out.add((T) entity);
            }
        }
    }

    /**
     * Pushes the mob away from the source with the given strength.
     */
    public static void knockbackWithStrength(LivingEntity target, Entity source, float strength) {
        double dx = source.m_20185_() - target.m_20185_();
        double dz = source.m_20189_() - target.m_20189_();

        while (dx * dx + dz * dz < 1.0E-4) {
            dx = (Math.random() - Math.random()) * 0.01;
            dz = (Math.random() - Math.random()) * 0.01;
        }

        target.m_147240_(strength, dx, dz);
    }

    public static boolean isAnyBoss(Entity entity) {
        return entity instanceof RuneFightBossEntity || (entity instanceof LivingEntity && !entity.m_6072_());
    }

    public static boolean isBossOrElite(Entity entity) {
        return isAnyBoss(entity)
                || entity instanceof LabElite
                || entity instanceof EliteEndermanEntity
                || entity instanceof EliteHuskEntity
                || entity instanceof EliteSkeleton
                || entity instanceof EliteSpiderEntity
                || entity instanceof EliteStrayEntity
                || entity instanceof EliteWitchEntity
                || entity instanceof EliteWitherSkeleton
                || entity instanceof EliteZombieEntity;
    }

    /**
     * How much a kill of this entity counts: its max health in units of a zombie's (20), at least 1.
     */
    public static double getEntityValue(LivingEntity entity) {
        return Math.max(1.0, entity.m_21233_() / 20.0);
    }

    /**
     * Rescales the entity's hitbox after its size multiplier changed.
     */
    public static void changeSize(Entity entity, float multiplier) {
        entity.m_6210_();
    }

}
