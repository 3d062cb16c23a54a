// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.animal.IronGolem (only what the mod uses).
package net.minecraft.world.entity.animal;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder m_28883_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 100.0D).m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22278_, 1.0D).m_22268_(Attributes.f_22281_, 15.0D);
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
