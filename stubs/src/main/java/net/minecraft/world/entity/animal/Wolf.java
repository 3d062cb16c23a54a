// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.animal.Wolf (only what the mod uses).
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    @Override
    public Wolf m_142606_(ServerLevel level, AgeableMob partner) {
        return null;
    }
}
