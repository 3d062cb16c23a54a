// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.material.Fluids (only what the mod uses).
package net.minecraft.world.level.material;

import net.minecraftforge.registries.ForgeRegistries;

/**
 * Unlike the game, defines no lava or flowing lava.
 */
public class Fluids {
    public static final Fluid f_76191_ = named("empty", new EmptyFluid());
    public static final FlowingFluid f_76192_ = named("flowing_water", new WaterFluid.Flowing());
    public static final FlowingFluid f_76193_ = named("water", new WaterFluid.Source());

    private static <T extends Fluid> T named(String name, T fluid) {
        fluid.setRegistryName("minecraft", name);
        ForgeRegistries.FLUIDS.register(fluid);
        return fluid;
    }
}
