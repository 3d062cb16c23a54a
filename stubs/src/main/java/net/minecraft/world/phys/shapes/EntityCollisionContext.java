// Stand-in for Minecraft 1.18.2: net.minecraft.world.phys.shapes.EntityCollisionContext (only what the mod uses).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

import javax.annotation.Nullable;

public class EntityCollisionContext implements CollisionContext {
    /** EMPTY */
    protected static final CollisionContext f_82868_ = new EntityCollisionContext(null);

    @Nullable
    private final Entity entity;

    protected EntityCollisionContext(@Nullable Entity entity) {
        this.entity = entity;
    }

    @Override
    public boolean m_6226_() {
        // Reads the entity on every call, while Minecraft's context stores this flag once, when
        // the context is built.
        return this.entity != null && this.entity.m_6144_();
    }

    /** getEntity */
    @Nullable
    public Entity m_193113_() {
        return this.entity;
    }
}
