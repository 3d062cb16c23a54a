// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.vehicle.MinecartTNT (only what the mod uses).
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MinecartTNT extends AbstractMinecart {
    private int fuse = -1;

    public MinecartTNT(EntityType<? extends MinecartTNT> type, Level level) {
        super(type, level);
    }

    public int m_38694_() {
        return this.fuse;
    }
}
