// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.BowItem (only what the mod uses).
package net.minecraft.world.item;

import java.util.function.Predicate;

/**
 * Unlike the game's bow, this stub overrides neither use nor release, so it has no code that fires
 * an arrow.
 */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    public static float m_40661_(int charge) {
        float f = (float) charge / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public Predicate<ItemStack> m_6437_() {
        return f_43005_;
    }

    @Override
    public int m_6615_() {
        return 15;
    }
}
