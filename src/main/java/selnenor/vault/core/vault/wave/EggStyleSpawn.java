/*
 * Static helpers that place an entity the way a spawn egg would. spawnDataOf wraps an entity tag
 * under EntityTag, and prepare positions the entity, runs mob finalisation with that data and then
 * applies the data to any entity. Adding the entity to the level is left to the caller.
 */
package selnenor.vault.core.vault.wave;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/**
 * Spawning that mimics a spawn egg.
 */
public final class EggStyleSpawn {
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private EggStyleSpawn() {}

    /**
     * Packs an entity CompoundTag into a spawn data CompoundTag under {@code EntityTag}.
     */
    public static CompoundTag spawnDataOf(CompoundTag entityTag) {
        CompoundTag spawnData = new CompoundTag();
        spawnData.m_128365_("EntityTag", entityTag);
        return spawnData;
    }

    /**
     * Snaps the entity to {@code position} at a random horizontal rotation, finalizes a mob as a spawn egg
     * spawn and applies the entity tag from the spawn data.
     *
     * <p>You must add the entity to the level yourself.</p>
     */
    public static void prepare(ServerLevel level, Entity entity, @Nullable CompoundTag spawnData, Vec3 position) {
        // The yaw is a random float in [0, 360) passed through Mth.m_14177_, and the pitch is
        // always 0.
        entity.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, Mth.m_14177_(level.f_46441_.nextFloat() * 360.0F), 0.0F);

        if (entity instanceof Mob mob) {
            // Copies the yaw just set into f_20885_ and f_20883_ before finalisation runs.
            mob.f_20885_ = mob.m_146908_();
            mob.f_20883_ = mob.m_146908_();
            // spawnData is passed on as it is, so a null value reaches finalisation unchanged.
            mob.m_6518_(level, level.m_6436_(mob.m_142538_()), MobSpawnType.SPAWN_EGG, null, spawnData);
        }

        // Called last, after any mob finalisation, and also for entities that are not mobs.
        EntityType.m_20620_(level, null, entity, spawnData);
    }
}
