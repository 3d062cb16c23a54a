// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.animal.Animal (only what the mod uses).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /**
     * Always false here, where the game's Animal accepts wheat.
     */
    public boolean m_6898_(ItemStack stack) {
        return false;
    }
}
