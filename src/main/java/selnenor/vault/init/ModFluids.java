package selnenor.vault.init;

import selnenor.vault.VaultMod;
import selnenor.vault.fluid.PyriteFluid;

import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's fluids: pyrite, as a source and a flowing fluid. Its liquid block is ModBlocks.PYRITE_FLOW
 * and its bucket ModItems.PYRITE_FLOW_BUCKET.
 */
public class ModFluids {
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(ForgeRegistries.FLUIDS, VaultMod.MOD_ID);

    public static final RegistryObject<PyriteFluid.Source> PYRITE = FLUIDS.register("pyrite", PyriteFluid.Source::new);
    public static final RegistryObject<PyriteFluid.Flowing> FLOWING_PYRITE = FLUIDS.register("flowing_pyrite", PyriteFluid.Flowing::new);

    /** Hooks the fluids onto the mod event bus; VaultMod calls it while being built. */
    public static void register(IEventBus modBus) {
        FLUIDS.register(modBus);
    }
}
