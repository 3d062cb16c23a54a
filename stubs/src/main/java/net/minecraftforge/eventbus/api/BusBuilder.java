// Stand-in for Forge 1.18.2: net.minecraftforge.eventbus.api.BusBuilder.
package net.minecraftforge.eventbus.api;

import net.minecraftforge.eventbus.EventBus;

/**
 * In this stub, BusBuilder is a concrete final class. In Forge's event bus library, BusBuilder is
 * an interface, and its static builder() returns a separate implementation class.
 */
public final class BusBuilder {
    private boolean startShutdown = false;

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public BusBuilder startShutdown() {
        this.startShutdown = true;
        return this;
    }

    public IEventBus build() {
        return new EventBus(this.startShutdown);
    }
}
