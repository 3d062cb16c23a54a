package selnenor.vault.dynamodel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * One look an item can take (a gear model), by id, with its display name and who may obtain it.
 */
public abstract class DynamicModel<T extends DynamicModel<T>> {
    private final ResourceLocation id;
    private final String displayName;
    private final ModelProperties modelProperties = new ModelProperties();

    protected DynamicModel(ResourceLocation id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public ModelProperties getModelProperties() {
        return this.modelProperties;
    }

    @SuppressWarnings("unchecked")
    public T properties(java.util.function.Consumer<ModelProperties> setup) {
        setup.accept(this.modelProperties);
        return (T) this;
    }

    /**
     * Who may obtain the model: anyone (discovered normally), only the listed players, or only
     * players whose rewards include it.
     */
    public static class ModelProperties {
        private final Set<UUID> allowed = new HashSet<>();
        private boolean requireRewards;

        public ModelProperties allow(UUID playerId) {
            this.allowed.add(playerId);
            return this;
        }

        public ModelProperties requireRewards() {
            this.requireRewards = true;
            return this;
        }

        public boolean doesRequire() {
            return !this.allowed.isEmpty();
        }

        public boolean canObtain(UUID playerId) {
            return !this.doesRequire() || this.allowed.contains(playerId);
        }

        public boolean doesRequireRewards() {
            return this.requireRewards;
        }
    }
}
