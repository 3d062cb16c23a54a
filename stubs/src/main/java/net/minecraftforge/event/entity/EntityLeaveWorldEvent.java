// Stand-in for Forge 1.18.2: net.minecraftforge.event.entity.EntityLeaveWorldEvent.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EntityLeaveWorldEvent extends EntityEvent {
    private final Level world;

    public EntityLeaveWorldEvent(Entity entity, Level world) {
        super(entity);
        this.world = world;
    }

    public Level getWorld() {
        return this.world;
    }
}
