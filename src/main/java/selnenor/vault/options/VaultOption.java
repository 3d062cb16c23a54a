/*
 * Holds one keyed option with a default, a current value, change listeners and JSON reading and
 * writing through an adapter. setValue and resetToDefault also mark the key in
 * VaultOptionsRegistry, while loadValue, loadDefaultValue and readJson only set state. An option
 * can declare a one-time reset and ordered migrations, both tied to the version of the file its
 * value came from; isResetForFileVersion and migrateForFileVersion test these against a given file
 * version.
 */
package selnenor.vault.options;

import com.google.gson.JsonElement;

import selnenor.vault.core.data.adapter.IJsonAdapter;
import selnenor.vault.core.data.serializable.IJsonSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.resources.ResourceLocation;

public class VaultOption<T> implements IJsonSerializable<JsonElement> {
    /**
     * One migration step, which applies when the file version is strictly below fileVersionBelow.
     */
    private record MigrationStep<T>(int fileVersionBelow, UnaryOperator<T> migration) {}

    private final ResourceLocation key;
    private final T defaultValue;
    private T value;
    /**
     * Copy-on-write, so a listener may add another listener during notification; the loop keeps
     * iterating the list as it was when iteration began.
     */
    private final List<Consumer<T>> changeListeners = new CopyOnWriteArrayList<>();
    private final IJsonAdapter<T, JsonElement, Object> adapter;
    /**
     * The default of zero means no reset applies to any file version of zero or above.
     */
    private int resetOnceWhenFileVersionBelow = 0;
    private final List<MigrationStep<T>> migrationSteps = new ArrayList<>();

    public VaultOption(ResourceLocation key, T defaultValue, Consumer<T> onChange, IJsonAdapter<T, JsonElement, Object> adapter) {
        this.key = key;
        this.defaultValue = defaultValue;
        // Starts from a JSON round-trip of the default, or from the default object itself if the
        // adapter returns nothing.
        this.value = copyValue(defaultValue, adapter);

        if (onChange != null) {
            this.changeListeners.add(onChange);
        }

        this.adapter = adapter;
    }

    public ResourceLocation getKey() {
        return key;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * Falls back to the default while value is null.
     */
    public T getValue() {
        return this.value != null ? this.value : this.defaultValue;
    }

    public VaultOption<T> addChangeListener(Consumer<T> listener) {
        this.changeListeners.add(listener);
        return this;
    }

    public void setValue(T value) {
        this.value = value;
        // Listeners receive the raw argument, which may be null even though getValue would then
        // return the default.
        this.notifyChangeListeners(value);
        VaultOptionsRegistry.markChanged(this.key);
    }

    public void resetToDefault() {
        this.loadDefaultValue();
        VaultOptionsRegistry.markChanged(this.key);
    }

    public VaultOption<T> resetOnceForFilesSavedBefore(int optionsVersion) {
        this.resetOnceWhenFileVersionBelow = optionsVersion;
        return this;
    }

    boolean isResetForFileVersion(int fileVersion) {
        return fileVersion < this.resetOnceWhenFileVersionBelow;
    }

    public VaultOption<T> migrateOnceForFilesSavedBefore(int optionsVersion, UnaryOperator<T> migration) {
        this.migrationSteps.add(new MigrationStep<>(optionsVersion, migration));
        return this;
    }

    /**
     * Steps run in the order they were added, each feeding its result to the next, and only steps
     * whose threshold is above fileVersion run. With steps at 3 and 5, fileVersion 2 applies both,
     * 4 applies only the step at 5, and 5 applies none and returns false.
     */
    boolean migrateForFileVersion(int fileVersion) {
        T migrated = this.getValue();
        boolean migratedAny = false;
        for (MigrationStep<T> step : this.migrationSteps) {
            if (fileVersion < step.fileVersionBelow()) {
                migrated = step.migration().apply(migrated);
                migratedAny = true;
            }
        }
        if (migratedAny) {
            // Unlike setValue, this notifies listeners but does not mark the key changed in the
            // registry.
            this.loadValue(migrated);
        }
        return migratedAny;
    }

    void loadDefaultValue() {
        this.loadValue(copyValue(this.defaultValue, this.adapter));
    }

    private static <T> T copyValue(T value, IJsonAdapter<T, JsonElement, Object> adapter) {
        // Round-trips the value through the adapter to get a separate instance; if writing or
        // reading yields nothing, the original object is returned unchanged.
        return adapter.writeJson(value, null).flatMap(json -> adapter.readJson(json, null)).orElse(value);
    }

    void loadValue(T value) {
        this.value = value;
        this.notifyChangeListeners(value);
    }

    private void notifyChangeListeners(T value) {
        for (Consumer<T> listener : this.changeListeners) {
            listener.accept(value);
        }
    }

    @Override
    public Optional<JsonElement> writeJson() {
        // Writes the raw field rather than getValue, so no default fallback happens here.
        return this.adapter.writeJson(this.value, null);
    }

    @Override
    public void readJson(JsonElement json) {
        // Falls back to a fresh copy of the default when the adapter cannot read the JSON;
        // listeners are not notified on this path.
        this.value = this.adapter.readJson(json, null).orElseGet(() -> copyValue(this.defaultValue, this.adapter));
    }
}
