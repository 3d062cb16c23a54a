// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.ServerEntity (only what the mod uses).
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;

public class ServerEntity {
    private final ServerLevel level;
    private final Entity f_8510_;

    public ServerEntity(ServerLevel level, Entity entity) {
        this.level = level;
        this.f_8510_ = entity;
    }

}
