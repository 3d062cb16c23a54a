// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.pathfinder.NodeEvaluator (only what the mod uses).
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

public abstract class NodeEvaluator {
    protected boolean f_77550_;
    protected boolean f_77551_;

    public abstract BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob, int width, int height, int depth, boolean canOpenDoors, boolean canEnterDoors);

    public void m_77351_(boolean canOpenDoors) {
        this.f_77550_ = canOpenDoors;
    }

    public void m_77355_(boolean canPassDoors) {
        this.f_77551_ = canPassDoors;
    }
}
