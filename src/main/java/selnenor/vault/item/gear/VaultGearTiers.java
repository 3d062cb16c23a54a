/*
 * Holds two shared constants, a tool tier and an armour material, for gear items whose vanilla
 * base class needs one in its constructor; VaultSwordItem passes TIER to its constructor. Every
 * method of both returns a fixed value and takes no stack, so nothing here can vary from one stack
 * to another.
 */
package selnenor.vault.item.gear;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * The vanilla tier and armour material vault gear is built on. They carry no stats of their own:
 * durability, damage, speed and armour all come from the gear's attributes.
 */
final class VaultGearTiers {
    /**
     * One instance is shared by every item built on it, so changing a value here reaches all of
     * them at once.
     */
    static final Tier TIER = new Tier() {
        @Override
        public int m_6609_() {
            return 0;
        }

        @Override
        public float m_6624_() {
            return 1.0F;
        }

        @Override
        public float m_6631_() {
            return 0.0F;
        }

        @Override
        public int m_6604_() {
            return 4;
        }

        @Override
        public int m_6601_() {
            return 0;
        }

        @Override
        public Ingredient m_6282_() {
            return Ingredient.f_43901_;
        }
    };

    /**
     * Same arrangement as TIER: fixed values, each slot-taking method ignores its slot and returns
     * 0.
     */
    static final ArmorMaterial ARMOR = new ArmorMaterial() {
        @Override
        public int m_7366_(EquipmentSlot slot) {
            return 0;
        }

        @Override
        public int m_7365_(EquipmentSlot slot) {
            return 0;
        }

        @Override
        public int m_6646_() {
            return 0;
        }

        @Override
        public SoundEvent m_7344_() {
            return SoundEvents.f_11675_;
        }

        @Override
        public Ingredient m_6230_() {
            return Ingredient.f_43901_;
        }

        @Override
        public String m_6082_() {
            return "the_vault:gear";
        }

        @Override
        public float m_6651_() {
            return 0.0F;
        }

        @Override
        public float m_6649_() {
            return 0.0F;
        }
    };

    /**
     * Private constructor: the class only holds the two constants and is never instantiated.
     */
    private VaultGearTiers() {
    }
}
