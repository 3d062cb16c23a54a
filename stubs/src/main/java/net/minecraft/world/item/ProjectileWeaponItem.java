// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.ProjectileWeaponItem (only what the mod uses).
package net.minecraft.world.item;

import java.util.function.Predicate;

public abstract class ProjectileWeaponItem extends Item {
    /**
     * Only plain arrows match; the game uses the arrows tag.
     */
    public static final Predicate<ItemStack> f_43005_ = stack -> stack.m_150930_(Items.f_42412_);

    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }

    public Predicate<ItemStack> m_6442_() {
        return this.m_6437_();
    }

    public abstract Predicate<ItemStack> m_6437_();

    public abstract int m_6615_();
}
