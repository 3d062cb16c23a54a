// Stand-in for Forge 1.18.2: net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.ModContainer;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent(ModContainer container) {
        super(container);
    }
}
