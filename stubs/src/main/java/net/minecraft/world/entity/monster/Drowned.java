// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.Drowned (only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.level.Level;

public class Drowned extends Zombie {
    protected final WaterBoundPathNavigation waterNavigation;
    protected final GroundPathNavigation groundNavigation;

    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
        this.waterNavigation = new WaterBoundPathNavigation(this, level);
        this.groundNavigation = new GroundPathNavigation(this, level);
    }

    /** wantsToSwim: a drowned swims after a target that is in the water */
    boolean wantsToSwim() {
        LivingEntity target = this.m_5448_();
        return target != null && target.m_20069_();
    }
}
