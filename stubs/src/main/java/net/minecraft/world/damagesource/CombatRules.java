// Stand-in for Minecraft 1.18.2: net.minecraft.world.damagesource.CombatRules (only what the mod uses).
package net.minecraft.world.damagesource;

public class CombatRules {
    public static float m_19272_(float damage, float armor, float toughness) {
        float f = 2.0F + toughness / 4.0F;
        float f1 = Math.max(armor - damage / f, armor * 0.2F);
        f1 = Math.min(f1, 20.0F);
        return damage * (1.0F - f1 / 25.0F);
    }

    public static float m_19269_(float damage, float protection) {
        float f = Math.max(0.0F, Math.min(protection, 20.0F));
        return damage * (1.0F - f / 25.0F);
    }
}
