// Stand-in for Forge 1.18.2: net.minecraftforge.common.MinecraftForge.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Forge builds this bus shut down until startup starts it, while this stub's bus dispatches events
 * at once.
 */
public class MinecraftForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
