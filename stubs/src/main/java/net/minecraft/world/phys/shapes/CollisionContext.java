// Stand-in for Minecraft 1.18.2: net.minecraft.world.phys.shapes.CollisionContext (only what the mod uses).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    /** empty */
    static CollisionContext m_82749_() {
        return EntityCollisionContext.f_82868_;
    }

    /** of */
    static CollisionContext m_82750_(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    /** isDescending */
    boolean m_6226_();
}
