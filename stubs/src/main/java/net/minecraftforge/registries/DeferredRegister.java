// Stand-in for Forge 1.18.2: net.minecraftforge.registries.DeferredRegister (entries are made and registered when
// the registry event of their registry fires on the mod event bus the DeferredRegister was registered to).
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

public class DeferredRegister<T extends IForgeRegistryEntry<T>> {
    private final String modid;
    private final ResourceLocation registryName;
    private final Class<T> superType;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent = false;

    private DeferredRegister(ResourceLocation registryName, Class<T> superType, String modid) {
        this.registryName = registryName;
        this.superType = superType;
        this.modid = modid;
    }

    public static <B extends IForgeRegistryEntry<B>> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryName(), registry.getRegistrySuperType(), modid);
    }

    public static <B extends IForgeRegistryEntry<B>> DeferredRegister<B> create(Class<B> base, String modid) {
        ForgeRegistry<B> registry = RegistryManager.ACTIVE.getRegistry(base);
        Objects.requireNonNull(registry, "No registry for type " + base.getName());
        return new DeferredRegister<>(registry.getRegistryName(), base, modid);
    }

    public static <B extends IForgeRegistryEntry<B>> DeferredRegister<B> create(ResourceLocation registryName, String modid) {
        // The registry must already exist when this runs, or requireNonNull throws. Forge's
        // factory keeps just the name and looks the registry up later, so it also serves
        // registries created afterwards.
        ForgeRegistry<B> registry = RegistryManager.ACTIVE.getRegistry(registryName);
        Objects.requireNonNull(registry, "No registry named " + registryName);
        return new DeferredRegister<>(registryName, registry.getRegistrySuperType(), modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (this.seenRegisterEvent) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegistryEvent.Register has been fired.");
        }
        Objects.requireNonNull(name);
        Objects.requireNonNull(sup);
        ResourceLocation key = new ResourceLocation(this.modid, name);
        RegistryObject<I> ret = RegistryObject.create(key, RegistryManager.ACTIVE.<T>getRegistry(this.registryName));
        if (this.entries.putIfAbsent((RegistryObject<T>) ret, sup) != null) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        return ret;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void register(IEventBus bus) {
        bus.addGenericListener(this.superType, EventPriority.NORMAL, false, (Class) RegistryEvent.Register.class,
                event -> this.addEntries((RegistryEvent.Register<?>) event));
    }

    public Collection<RegistryObject<T>> getEntries() {
        return Collections.unmodifiableSet(this.entries.keySet());
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegistryEvent.Register<?> event) {
        if (!event.getName().equals(this.registryName)) {
            return;
        }
        this.seenRegisterEvent = true;
        IForgeRegistry<T> registry = (IForgeRegistry<T>) event.getRegistry();
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> entry : this.entries.entrySet()) {
            T value = entry.getValue().get();
            if (value == null) {
                throw new NullPointerException("Registry Object " + entry.getKey().getId() + " supplied null");
            }
            value.setRegistryName(entry.getKey().getId());
            registry.register(value);
            entry.getKey().updateReference(registry);
        }
    }
}
