// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.TridentItem (only what the mod uses).
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }
}
