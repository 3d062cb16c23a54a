// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.animal.Cow (only what the mod uses).
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_28307_() {
        return net.minecraft.world.entity.Mob.m_21552_().m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_, 10.0D)
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_, 0.2F);
    }

    /**
     * Returns null, unlike the game, which creates a new cow.
     */
    @Override
    public Cow m_142606_(ServerLevel level, AgeableMob partner) {
        return null;
    }
}
