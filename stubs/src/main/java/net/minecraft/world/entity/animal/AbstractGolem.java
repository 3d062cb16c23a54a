// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.animal.AbstractGolem (only what the mod uses).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class AbstractGolem extends PathfinderMob {
    protected AbstractGolem(EntityType<? extends AbstractGolem> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public int m_8100_() {
        return 120;
    }
}
