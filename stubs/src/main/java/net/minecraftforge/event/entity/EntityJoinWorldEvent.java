// Stand-in for Forge 1.18.2: net.minecraftforge.event.entity.EntityJoinWorldEvent.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityJoinWorldEvent extends EntityEvent {
    private final Level world;
    private final boolean loadedFromDisk;

    public EntityJoinWorldEvent(Entity entity, Level world) {
        this(entity, world, false);
    }

    public EntityJoinWorldEvent(Entity entity, Level world, boolean loadedFromDisk) {
        super(entity);
        this.world = world;
        this.loadedFromDisk = loadedFromDisk;
    }

    public Level getWorld() {
        return this.world;
    }

    public boolean loadedFromDisk() {
        return this.loadedFromDisk;
    }
}
