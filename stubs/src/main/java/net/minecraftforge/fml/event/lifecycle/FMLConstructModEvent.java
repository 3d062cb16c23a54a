// Stand-in for Forge 1.18.2: net.minecraftforge.fml.event.lifecycle.FMLConstructModEvent.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.ModContainer;

public class FMLConstructModEvent extends ParallelDispatchEvent {
    public FMLConstructModEvent(ModContainer container) {
        super(container);
    }
}
