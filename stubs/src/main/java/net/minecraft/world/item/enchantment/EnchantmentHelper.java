// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.enchantment.EnchantmentHelper (only what the mod uses).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    public static CompoundTag m_182443_(@Nullable ResourceLocation id, int level) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", String.valueOf(id));
        tag.m_128376_("lvl", (short) level);
        return tag;
    }

    public static int m_182438_(CompoundTag tag) {
        return Math.max(0, Math.min(255, tag.m_128451_("lvl")));
    }

    @Nullable
    public static ResourceLocation m_182446_(CompoundTag tag) {
        return ResourceLocation.tryParse(tag.m_128461_("id"));
    }

    @Nullable
    public static ResourceLocation m_182432_(Enchantment enchantment) {
        return enchantment.getRegistryName();
    }

    @Nullable
    private static Enchantment byId(@Nullable ResourceLocation id) {
        if (id == null) {
            return null;
        }
        Enchantment vanilla = Enchantments.f_44986_; // makes sure the vanilla enchantments exist
        for (Enchantment known : Enchantment.ALL) {
            if (id.equals(known.getRegistryName())) {
                return known;
            }
        }
        return null;
    }

    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        ResourceLocation wanted = m_182432_(enchantment);
        ListTag list = stack.m_41785_();
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag tag = list.m_128728_(i);
            ResourceLocation id = m_182446_(tag);
            if (id != null && id.equals(wanted)) {
                return m_182438_(tag);
            }
        }
        return 0;
    }

    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        // Reads only the "Enchantments" tag, so an enchanted book, whose enchantments the game
        // reads from "StoredEnchantments", gives an empty map here.
        ListTag list = stack.m_41785_();
        Map<Enchantment, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag tag = list.m_128728_(i);
            Enchantment enchantment = byId(m_182446_(tag));
            if (enchantment != null) {
                map.put(enchantment, m_182438_(tag));
            }
        }
        return map;
    }

    /**
     * Always writes the "Enchantments" tag; for an enchanted book the game writes the entries to
     * "StoredEnchantments" instead and adds no "Enchantments" tag.
     */
    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            Enchantment enchantment = entry.getKey();
            if (enchantment != null) {
                list.add(m_182443_(m_182432_(enchantment), entry.getValue()));
            }
        }
        if (list.isEmpty()) {
            stack.m_41749_("Enchantments");
        } else {
            stack.m_41700_("Enchantments", list);
        }
    }

    public static int m_44836_(Enchantment enchantment, LivingEntity entity) {
        int best = 0;
        for (ItemStack stack : enchantment.m_44684_(entity).values()) {
            best = Math.max(best, m_44843_(enchantment, stack));
        }
        return best;
    }

    public static int m_44914_(LivingEntity entity) {
        return m_44836_(Enchantments.f_44981_, entity);
    }

    public static boolean m_44920_(ItemStack stack) {
        return m_44843_(Enchantments.f_44975_, stack) > 0;
    }
}
