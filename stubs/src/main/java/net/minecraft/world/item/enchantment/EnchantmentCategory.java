// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.enchantment.EnchantmentCategory (only what the mod uses).
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;

/**
 * Only six categories are here, while the game's enum has more, such as TRIDENT and CROSSBOW, so
 * values() and ordinals differ.
 */
public enum EnchantmentCategory {
    ARMOR {
        @Override
        public boolean m_7454_(Item item) {
            return item instanceof ArmorItem;
        }
    },
    ARMOR_FEET {
        @Override
        public boolean m_7454_(Item item) {
            return item instanceof ArmorItem armor && armor.m_40402_() == net.minecraft.world.entity.EquipmentSlot.FEET;
        }
    },
    DIGGER {
        @Override
        public boolean m_7454_(Item item) {
            return item instanceof net.minecraft.world.item.DiggerItem;
        }
    },
    BREAKABLE {
        @Override
        public boolean m_7454_(Item item) {
            return item.m_41465_();
        }
    },
    BOW {
        @Override
        public boolean m_7454_(Item item) {
            return item instanceof BowItem;
        }
    },
    WEAPON {
        @Override
        public boolean m_7454_(Item item) {
            return item instanceof net.minecraft.world.item.SwordItem;
        }
    };

    public abstract boolean m_7454_(Item item);
}
