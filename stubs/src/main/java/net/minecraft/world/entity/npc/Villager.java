// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.npc.Villager (only what the mod uses).
package net.minecraft.world.entity.npc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AgeableMob {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Override
    public Villager m_142606_(ServerLevel level, AgeableMob partner) {
        // Unlike Minecraft, this stub picks no villager type for the offspring and does not
        // finalize its spawn.
        return EntityType.f_20492_.m_20615_(level);
    }
}
