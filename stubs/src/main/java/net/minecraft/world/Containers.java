// Stand-in for Minecraft 1.18.2: net.minecraft.world.Containers (only what the mod uses).
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.Random;

public class Containers {
    private static final Random RANDOM = new Random();

    /** dropContents(Level, BlockPos, Container) */
    public static void m_19002_(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), container.m_8020_(i));
        }
    }

    /** dropItemStack: splits the stack into small random piles around the point */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        double size = 0.25;
        double w = 1.0 - size;
        // Half the spread, 0.375, centres the pile; Minecraft offsets by half the item entity's
        // width instead.
        double half = w / 2.0;
        double px = Math.floor(x) + RANDOM.nextDouble() * w + half;
        double py = Math.floor(y) + RANDOM.nextDouble() * w;
        double pz = Math.floor(z) + RANDOM.nextDouble() * w + half;
        while (!stack.m_41619_()) {
            // Piles start at rest here; Minecraft also gives each pile a small random push.
            ItemEntity entity = new ItemEntity(level, px, py, pz, stack.m_41620_(RANDOM.nextInt(21) + 10));
            level.m_7967_(entity);
        }
    }
}
