// Stand-in for Forge 1.18.2: net.minecraftforge.registries.NewRegistryEvent (fired on each mod bus before the
// registry events; the registries asked for are created when it has been dispatched).
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class NewRegistryEvent extends Event implements IModBusEvent {
    private final List<Runnable> pending = new ArrayList<>();

    public NewRegistryEvent() {
    }

    public <V extends IForgeRegistryEntry<V>> Supplier<IForgeRegistry<V>> create(RegistryBuilder<V> builder) {
        @SuppressWarnings("unchecked")
        IForgeRegistry<V>[] holder = new IForgeRegistry[1];
        this.pending.add(() -> holder[0] = builder.create());
        return () -> holder[0];
    }

    public void fill() {
        for (Runnable task : this.pending) {
            task.run();
        }
        this.pending.clear();
    }
}
