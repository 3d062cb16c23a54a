// Stand-in for Forge 1.18.2: net.minecraftforge.registries.RegistryObject (filled once its registry holds the name).
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

import javax.annotation.Nullable;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public final class RegistryObject<T extends IForgeRegistryEntry<? super T>> implements Supplier<T> {
    private final ResourceLocation name;
    @Nullable
    private final IForgeRegistry<?> registry;
    @Nullable
    private T value;

    private RegistryObject(ResourceLocation name, @Nullable IForgeRegistry<?> registry) {
        this.name = name;
        this.registry = registry;
    }

    public static <T extends IForgeRegistryEntry<T>, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return new RegistryObject<>(name, registry);
    }

    public static <T extends IForgeRegistryEntry<T>, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceLocation registryName, String modid) {
        // The registry is looked up once, here, and modid is never read; if no registry of that
        // name exists yet, this object stays empty unless updateReference is handed one, whereas
        // Forge fills it once that registry appears.
        return new RegistryObject<>(name, RegistryManager.ACTIVE.getRegistry(registryName));
    }

    @SuppressWarnings("unchecked")
    public void updateReference(IForgeRegistry<? extends IForgeRegistryEntry<?>> registry) {
        IForgeRegistry<?> source = registry != null ? registry : this.registry;
        if (source != null && source.containsKey(this.name)) {
            this.value = (T) source.getValue(this.name);
        } else {
            this.value = null;
        }
    }

    private T resolve() {
        // Unlike Forge, which sets the value only when updateReference runs, a missing value is
        // looked up on each call, so get and isPresent see an entry as soon as it is registered.
        if (this.value == null && this.registry != null && this.registry.containsKey(this.name)) {
            this.updateReference(this.registry);
        }
        return this.value;
    }

    @Override
    public T get() {
        T ret = this.resolve();
        if (ret == null) {
            throw new NullPointerException("Registry Object not present: " + this.name);
        }
        return ret;
    }

    public ResourceLocation getId() {
        return this.name;
    }

    public boolean isPresent() {
        return this.resolve() != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (this.isPresent()) {
            consumer.accept(this.get());
        }
    }

    public Stream<T> stream() {
        return this.isPresent() ? Stream.of(this.get()) : Stream.of();
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        return this.isPresent() ? Optional.ofNullable(mapper.apply(this.get())) : Optional.empty();
    }

    public <U> Optional<U> flatMap(Function<? super T, Optional<U>> mapper) {
        return this.isPresent() ? mapper.apply(this.get()) : Optional.empty();
    }

    public T orElse(T other) {
        return this.isPresent() ? this.get() : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        return this.isPresent() ? this.get() : other.get();
    }

    public T orElseThrow() {
        if (!this.isPresent()) {
            throw new NoSuchElementException("Registry Object not present: " + this.name);
        }
        return this.get();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof RegistryObject<?> other && this.name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public String toString() {
        return "RegistryObject[" + this.name + "]";
    }
}
