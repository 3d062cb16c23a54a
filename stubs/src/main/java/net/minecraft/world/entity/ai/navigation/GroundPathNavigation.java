// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.navigation.GroundPathNavigation (only what the mod uses).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }
}
