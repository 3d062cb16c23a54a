// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.EntityGetter (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public interface EntityGetter {
    List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter);

    <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter);

    default <T extends Entity> List<T> m_6443_(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        return this.m_142425_(EntityTypeTest.m_156916_(clazz), box, filter);
    }

    default <T extends Entity> List<T> m_45976_(Class<T> clazz, AABB box) {
        return this.m_6443_(clazz, box, EntitySelector.f_20408_);
    }

    default List<Entity> m_45933_(@Nullable Entity except, AABB box) {
        return this.m_6249_(except, box, EntitySelector.f_20408_);
    }

    List<? extends Player> m_6907_();

    default <T extends LivingEntity> List<T> m_45971_(Class<T> clazz, TargetingConditions conditions, @Nullable LivingEntity source, AABB box) {
        List<T> list = new ArrayList<>();
        for (T entity : this.m_6443_(clazz, box, e -> true)) {
            if (conditions.m_26885_(source, entity)) {
                list.add(entity);
            }
        }
        return list;
    }

    default List<Player> m_45955_(TargetingConditions conditions, @Nullable LivingEntity source, AABB box) {
        List<Player> list = new ArrayList<>();
        for (Player player : this.m_6907_()) {
            if (box.m_82393_(player.m_20185_(), player.m_20186_(), player.m_20189_()) && conditions.m_26885_(source, player)) {
                list.add(player);
            }
        }
        return list;
    }

    @Nullable
    default Player m_5788_(double x, double y, double z, double distance, @Nullable Predicate<Entity> filter) {
        double best = -1.0D;
        Player nearest = null;
        for (Player player : this.m_6907_()) {
            if (filter == null || filter.test(player)) {
                double d = player.m_20275_(x, y, z);
                if ((distance < 0.0D || d < distance * distance) && (best == -1.0D || d < best)) {
                    best = d;
                    nearest = player;
                }
            }
        }
        return nearest;
    }

    @Nullable
    default Player m_45924_(double x, double y, double z, double distance, boolean creativePlayers) {
        Predicate<Entity> filter = creativePlayers ? EntitySelector.f_20406_ : EntitySelector.f_20408_;
        return this.m_5788_(x, y, z, distance, filter);
    }

    /** getNearestPlayer(TargetingConditions, LivingEntity): the nearest player the conditions let the entity target */
    @Nullable
    default Player m_45946_(TargetingConditions conditions, LivingEntity source) {
        double best = -1.0D;
        Player nearest = null;
        for (Player player : this.m_6907_()) {
            if (conditions.m_26885_(source, player)) {
                double d = player.m_20280_(source);
                if (best == -1.0D || d < best) {
                    best = d;
                    nearest = player;
                }
            }
        }
        return nearest;
    }

    @Nullable
    default Player m_45930_(Entity entity, double distance) {
        return this.m_45924_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, false);
    }

    @Nullable
    default Player m_46003_(UUID uuid) {
        for (Player player : this.m_6907_()) {
            if (uuid.equals(player.m_142081_())) {
                return player;
            }
        }
        return null;
    }
}
