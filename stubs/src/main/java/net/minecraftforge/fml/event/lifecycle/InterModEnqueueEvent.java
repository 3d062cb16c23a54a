// Stand-in for Forge 1.18.2: net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.ModContainer;

public class InterModEnqueueEvent extends ParallelDispatchEvent {
    public InterModEnqueueEvent(ModContainer container) {
        super(container);
    }
}
