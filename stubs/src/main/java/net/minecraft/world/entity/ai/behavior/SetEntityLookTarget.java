// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.behavior.SetEntityLookTarget (only what the mod uses).
package net.minecraft.world.entity.ai.behavior;

import java.util.function.Predicate;

import com.google.common.collect.ImmutableMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class SetEntityLookTarget extends Behavior<LivingEntity> {
    private final Predicate<LivingEntity> predicate;
    private final float maxDistSqr;

    public SetEntityLookTarget(Predicate<LivingEntity> predicate, float maxDist) {
        super(ImmutableMap.of());
        this.predicate = predicate;
        this.maxDistSqr = maxDist * maxDist;
    }

    @Override
    protected void m_6735_(ServerLevel level, LivingEntity entity, long gameTime) {
        // Minecraft sets a look-target memory from visible entities; this stub scans nearby
        // entities and turns a Mob's look control.
        for (LivingEntity other : level.m_45976_(LivingEntity.class, entity.m_142469_().m_82400_(Math.sqrt(this.maxDistSqr)))) {
            if (other != entity && this.predicate.test(other) && other.m_20280_(entity) <= this.maxDistSqr) {
                if (entity instanceof Mob mob) {
                    mob.m_21563_().m_148051_(other);
                }
                break;
            }
        }
    }
}
