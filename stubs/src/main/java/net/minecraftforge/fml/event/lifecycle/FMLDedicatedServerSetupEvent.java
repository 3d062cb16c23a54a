// Stand-in for Forge 1.18.2: net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.ModContainer;

public class FMLDedicatedServerSetupEvent extends ParallelDispatchEvent {
    public FMLDedicatedServerSetupEvent(ModContainer container) {
        super(container);
    }
}
