// Stand-in for Forge 1.18.2: net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.ModContainer;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
    public FMLLoadCompleteEvent(ModContainer container) {
        super(container);
    }
}
