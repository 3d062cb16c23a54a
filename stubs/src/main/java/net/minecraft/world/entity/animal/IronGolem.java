// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.animal.IronGolem (only what the mod uses).
package net.minecraft.world.entity.animal;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    public enum Crackiness {
        NONE(1.0F),
        LOW(0.75F),
        MEDIUM(0.5F),
        HIGH(0.25F);

        private static final List<Crackiness> BY_DAMAGE = Arrays.stream(values()).sorted(Comparator.comparingDouble(c -> c.fraction)).toList();
        private final float fraction;

        Crackiness(float fraction) {
            this.fraction = fraction;
        }

        public static Crackiness m_28901_(float healthFraction) {
            for (Crackiness crackiness : BY_DAMAGE) {
                if (healthFraction < crackiness.fraction) {
                    return crackiness;
                }
            }
            return NONE;
        }
    }
}
