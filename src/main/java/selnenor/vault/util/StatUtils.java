package selnenor.vault.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Derived player stats for display.
 */
public class StatUtils {

    /**
     * The share of damage the entity's armour stops, as in vanilla's armour formula for a 10-damage
     * hit: min(20, max(armor / 5, armor - 10 / (2 + toughness / 4))) / 25.
     */
    public static float getDefence(LivingEntity entity) {
        float armor = (float) entity.m_21133_(Attributes.f_22284_);
        float toughness = (float) entity.m_21133_(Attributes.f_22285_);
        float damage = 10.0F;
        float effective = Math.min(20.0F, Math.max(armor / 5.0F, armor - damage / (2.0F + toughness / 4.0F)));
        return effective / 25.0F;
    }
}
