// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.alchemy.PotionUtils (only what the mod uses).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

public class PotionUtils {
    public static List<MobEffectInstance> m_43547_(ItemStack stack) {
        return m_43566_(stack.m_41783_());
    }

    public static List<MobEffectInstance> m_43566_(@Nullable CompoundTag tag) {
        List<MobEffectInstance> list = new ArrayList<>(m_43577_(tag).m_43488_());
        m_43568_(tag, list);
        return list;
    }

    public static void m_43568_(@Nullable CompoundTag tag, List<MobEffectInstance> list) {
        if (tag != null && tag.m_128425_("CustomPotionEffects", 9)) {
            ListTag effects = tag.m_128437_("CustomPotionEffects", 10);
            for (int i = 0; i < effects.size(); ++i) {
                MobEffectInstance effect = MobEffectInstance.m_19560_(effects.m_128728_(i));
                if (effect != null) {
                    list.add(effect);
                }
            }
        }
    }

    public static Potion m_43577_(@Nullable CompoundTag tag) {
        // Only the empty and poison potions resolve here, through Potions.byName; any other id
        // gives the empty potion, while the game finds every registered potion.
        return tag == null ? Potions.f_43598_ : Potions.byName(tag.m_128461_("Potion"));
    }

    public static int m_43564_(Collection<MobEffectInstance> effects) {
        if (effects.isEmpty()) {
            // The game returns 3694022 for an empty collection; 16253176 is what it gives for an
            // item or potion holding the empty potion.
            return 16253176;
        }
        float r = 0.0F;
        float g = 0.0F;
        float b = 0.0F;
        int weight = 0;
        for (MobEffectInstance effect : effects) {
            if (effect.m_19572_()) {
                int color = effect.m_19544_().m_19484_();
                int level = effect.m_19564_() + 1;
                r += (float) (level * (color >> 16 & 255)) / 255.0F;
                g += (float) (level * (color >> 8 & 255)) / 255.0F;
                b += (float) (level * (color & 255)) / 255.0F;
                weight += level;
            }
        }
        if (weight == 0) {
            return 0;
        }
        r = r / (float) weight * 255.0F;
        g = g / (float) weight * 255.0F;
        b = b / (float) weight * 255.0F;
        return (int) r << 16 | (int) g << 8 | (int) b;
    }

    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        ResourceLocation id = potion.getRegistryName();
        if (potion == Potions.f_43598_ || id == null) {
            stack.m_41749_("Potion");
        } else {
            stack.m_41784_().m_128359_("Potion", id.toString());
        }
        return stack;
    }

    public static ItemStack m_43552_(ItemStack stack, Collection<MobEffectInstance> effects) {
        if (effects.isEmpty()) {
            return stack;
        }
        CompoundTag tag = stack.m_41784_();
        ListTag list = tag.m_128437_("CustomPotionEffects", 9);
        for (MobEffectInstance effect : effects) {
            list.add(effect.m_19555_(new CompoundTag()));
        }
        tag.m_128365_("CustomPotionEffects", list);
        return stack;
    }
}
