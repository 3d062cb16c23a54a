// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.ServerLevelAccessor (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel m_6018_();

    /** Adds the entity and its passengers; true when the entity joined. */
    default boolean m_47205_(Entity entity) {
        boolean added = this.m_7967_(entity);
        for (Entity passenger : entity.m_20197_()) {
            this.m_47205_(passenger);
        }
        return added;
    }
}
