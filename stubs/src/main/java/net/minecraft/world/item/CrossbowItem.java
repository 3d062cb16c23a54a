// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.CrossbowItem (only what the mod uses).
package net.minecraft.world.item;

import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public Predicate<ItemStack> m_6442_() {
        // Returns the same test as m_6437_, whereas Minecraft's crossbow also accepts a firework
        // held in the other hand.
        return f_43005_;
    }

    @Override
    public Predicate<ItemStack> m_6437_() {
        return f_43005_;
    }

    public static boolean m_40932_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_("Charged");
    }

    public static void m_40884_(ItemStack stack, boolean charged) {
        stack.m_41784_().m_128379_("Charged", charged);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }

    @Override
    public int m_6615_() {
        return 8;
    }
}
