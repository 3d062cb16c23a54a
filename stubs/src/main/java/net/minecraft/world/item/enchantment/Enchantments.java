// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.enchantment.Enchantments (only what the mod uses).
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

public class Enchantments {
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public static final Enchantment f_44967_ = register("feather_falling", new Plain(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.ARMOR_FEET, new EquipmentSlot[] {EquipmentSlot.FEET}, 4, false));
    public static final Enchantment f_44975_ = register("binding_curse", new Plain(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.ARMOR, ARMOR_SLOTS, 1, true));
    public static final Enchantment f_44981_ = register("fire_aspect", new Plain(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, new EquipmentSlot[] {EquipmentSlot.MAINHAND}, 2, false));
    public static final Enchantment f_44984_ = register("efficiency", new Plain(Enchantment.Rarity.COMMON, EnchantmentCategory.DIGGER, new EquipmentSlot[] {EquipmentSlot.MAINHAND}, 5, false));
    public static final Enchantment f_44986_ = register("unbreaking", new Plain(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.BREAKABLE, EquipmentSlot.values(), 3, false));
    public static final Enchantment f_44988_ = register("power", new Plain(Enchantment.Rarity.COMMON, EnchantmentCategory.BOW, new EquipmentSlot[] {EquipmentSlot.MAINHAND}, 5, false));

    private static Enchantment register(String name, Enchantment enchantment) {
        enchantment.setRegistryName(new ResourceLocation(name));
        net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.register(enchantment);
        return enchantment;
    }

    /**
     * Only the maximum level and the curse flag are set per enchantment; costs, treasure-only and
     * compatibility come from Enchantment, while Minecraft's own subclasses override them (its
     * binding curse is treasure-only, and its efficiency also fits shears).
     */
    private static final class Plain extends Enchantment {
        private final int maxLevel;
        private final boolean curse;

        Plain(Enchantment.Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots, int maxLevel, boolean curse) {
            super(rarity, category, slots);
            this.maxLevel = maxLevel;
            this.curse = curse;
        }

        @Override
        public int m_6586_() {
            return this.maxLevel;
        }

        @Override
        public boolean m_6589_() {
            return this.curse;
        }
    }
}
