// Stand-in for Minecraft 1.18.2: net.minecraft.tags.FluidTags (only what the mod uses).
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.registries.ForgeRegistries;

public final class FluidTags {
    /** WATER */
    public static final TagKey<Fluid> f_13131_ = create("water");
    /** LAVA */
    public static final TagKey<Fluid> f_13132_ = create("lava");

    private FluidTags() {
    }

    /** Binds the contents the game's own tag data gives these tags, for the fluids present. */
    public static void bindDefaults() {
        if (ForgeRegistries.FLUIDS.tags() instanceof net.minecraftforge.registries.tags.TagManager<Fluid> manager) {
            manager.bind(f_13131_, java.util.List.of(net.minecraft.world.level.material.Fluids.f_76193_,
                    net.minecraft.world.level.material.Fluids.f_76192_));
            manager.bind(f_13132_, java.util.List.of());
        }
    }

    private static TagKey<Fluid> create(String name) {
        return TagKey.m_203882_(ForgeRegistries.FLUIDS.getRegistryKey(), new ResourceLocation(name));
    }
}
