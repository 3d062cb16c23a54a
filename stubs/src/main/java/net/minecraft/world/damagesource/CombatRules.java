// Stand-in for Minecraft 1.18.2: net.minecraft.world.damagesource.CombatRules (only what the mod uses).
package net.minecraft.world.damagesource;

public class CombatRules {
    public static float m_19272_(float damage, float armor, float toughness) {
        float toughnessFactor = 2.0F + toughness / 4.0F;
        float effectiveArmor = Math.max(armor - damage / toughnessFactor, armor * 0.2F);
        effectiveArmor = Math.min(effectiveArmor, 20.0F);
        return damage * (1.0F - effectiveArmor / 25.0F);
    }

    public static float m_19269_(float damage, float protection) {
        float clampedProtection = Math.max(0.0F, Math.min(protection, 20.0F));
        return damage * (1.0F - clampedProtection / 25.0F);
    }
}
