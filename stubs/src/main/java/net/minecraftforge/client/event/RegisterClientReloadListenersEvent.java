// Stand-in for Forge 1.18.2: net.minecraftforge.client.event.RegisterClientReloadListenersEvent.
package net.minecraftforge.client.event;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener reloadListener) {
        // This stub only keeps the listener in a list, while Forge registers it with the client
        // resource manager.
        this.listeners.add(reloadListener);
    }

    public List<PreparableReloadListener> getListeners() {
        return this.listeners;
    }
}
