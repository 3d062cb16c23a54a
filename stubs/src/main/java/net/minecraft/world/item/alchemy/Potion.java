// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.alchemy.Potion (only what the mod uses).
package net.minecraft.world.item.alchemy;

import java.util.List;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableList;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class Potion extends ForgeRegistryEntry<Potion> {
    @Nullable
    private final String name;
    private final ImmutableList<MobEffectInstance> effects;

    public Potion(MobEffectInstance... effects) {
        this(null, effects);
    }

    public Potion(@Nullable String name, MobEffectInstance... effects) {
        this.name = name;
        this.effects = ImmutableList.copyOf(effects);
    }

    public String m_43492_(String prefix) {
        return prefix + (this.name != null ? this.name : String.valueOf(this.getRegistryName() == null ? "empty" : this.getRegistryName().m_135815_()));
    }

    public List<MobEffectInstance> m_43488_() {
        return this.effects;
    }

    public boolean m_43491_() {
        for (MobEffectInstance effect : this.effects) {
            if (effect.m_19544_().m_8093_()) {
                return true;
            }
        }
        return false;
    }
}
