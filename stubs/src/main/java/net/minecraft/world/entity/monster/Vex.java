// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.Vex (only what the mod uses).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vex extends Monster {
    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }
}
