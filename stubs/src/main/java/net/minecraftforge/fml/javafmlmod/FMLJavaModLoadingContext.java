// Stand-in for Forge 1.18.2: net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;

public class FMLJavaModLoadingContext {
    private final ModContainer container;

    private FMLJavaModLoadingContext(ModContainer container) {
        this.container = container;
    }

    public static FMLJavaModLoadingContext get() {
        ModContainer active = ModLoadingContext.get().getActiveContainer();
        // Throws when no mod is active; Forge's get() just returns the active loading context's
        // extension.
        if (active == null) {
            throw new IllegalStateException("No mod is being loaded (construct it with net.minecraftforge.fml.ModLoader first)");
        }
        return new FMLJavaModLoadingContext(active);
    }

    public IEventBus getModEventBus() {
        return this.container.getEventBus();
    }
}
