package selnenor.vault.dynamodel.registry;

import selnenor.vault.dynamodel.DynamicModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * The models one item can take, by id, in the order registered.
 */
public class DynamicModelRegistry<T extends DynamicModel<?>> {
    private final Map<ResourceLocation, T> models = new LinkedHashMap<>();

    public <M extends T> M register(M model) {
        this.models.put(model.getId(), model);
        return model;
    }

    public Optional<T> get(ResourceLocation id) {
        return Optional.ofNullable(this.models.get(id));
    }

    /** The ids of the registered models, in registration order. */
    public java.util.Set<ResourceLocation> getIds() {
        return java.util.Collections.unmodifiableSet(this.models.keySet());
    }

    public Collection<T> getModels() {
        return Collections.unmodifiableCollection(this.models.values());
    }

    /** Visits every model with its id, in registration order. */
    public void forEach(java.util.function.BiConsumer<ResourceLocation, T> action) {
        this.models.forEach(action);
    }

    public boolean isEmpty() {
        return this.models.isEmpty();
    }

    /**
     * A model the filter accepts, drawn evenly; empty when none is accepted.
     */
    public Optional<T> getRandom(Random random, Predicate<T> filter) {
        List<T> candidates = new ArrayList<>();
        for (T model : this.models.values()) {
            if (filter.test(model)) {
                candidates.add(model);
            }
        }
        return candidates.isEmpty() ? Optional.empty() : Optional.of(candidates.get(random.nextInt(candidates.size())));
    }
}
