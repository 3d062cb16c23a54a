package selnenor.vault.options;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import selnenor.vault.VaultMod;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.config.Config;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.IJsonAdapter;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.init.ModOptions;
import selnenor.vault.options.types.InventoryHudElementOptions;
import selnenor.vault.options.types.ObjectiveHudSettings;
import selnenor.vault.util.Alignment;
import selnenor.vault.util.ColorOption;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;

public class VaultOptionsRegistry {
    /**
     * Keys are unique across all files, not just within one file.
     */
    private static final Map<ResourceLocation, VaultOption<?>> options = new HashMap<>();

    /**
     * Every option, grouped by the options file it is read from. {@link #loadOptions()} reads
     * these files; an option whose file cannot be found simply keeps its default value.
     */
    private static final Map<String, OptionFile> FILES = new LinkedHashMap<>();
    /** Maps each option back to its file so {@link #markChanged} can find which file to write. */
    private static final Map<ResourceLocation, OptionFile> FILE_OF_OPTION = new HashMap<>();
    /** Files containing at least one changed option, waiting to be written to disk. */
    private static final Set<OptionFile> CHANGED_FILES = new LinkedHashSet<>();
    /**
     * How long to wait after the latest change before writing it to disk, so a burst of changes
     * is written once.
     */
    private static final long SAVE_AFTER_QUIET_MS = 1000L;
    /**
     * Time of the latest markChanged. Used for the quiet-period check.
     */
    private static long lastChangeMs = 0L;

    /**
     * registerDefaultFile puts options here. The path is relative to the working directory,
     * because OptionFile uses new File(fileName).
     */
    private static final String DEFAULT_OPTIONS_FILE = "vault-settings/vaultOptions.json";

    private static final String OPTIONS_FILE = "vault-settings/vaultOptions.json";

    /**
     * A duplicate key throws before any map is touched, so a failed registration leaves no partial
     * entries. The first option registered for a file name creates its OptionFile.
     */
    public static <T> VaultOption<T> register(String fileName, ResourceLocation key, T defaultValue, Consumer<T> onChange, IJsonAdapter<T, JsonElement, Object> adapter) {
        if (options.containsKey(key)) {
            VaultMod.LOGGER.error("Vault Options attempted to register option with key: '{}' but it is already registered.", key);
            throw new IllegalArgumentException("Option with key " + key + " is already registered.");
        }
        OptionFile optionFile = FILES.computeIfAbsent(fileName, OptionFile::new);
        VaultOption<T> option = new VaultOption<>(key, defaultValue, onChange, adapter);
        options.put(key, option);
        optionFile.options.put(key, option);
        FILE_OF_OPTION.put(key, optionFile);
        return option;
    }

    public static <T> VaultOption<T> registerDefaultFile(ResourceLocation key, T defaultValue, Consumer<T> onChange, IJsonAdapter<T, JsonElement, Object> adapter) {
        return register(DEFAULT_OPTIONS_FILE, key, defaultValue, onChange, adapter);
    }

    public static <T> VaultOption<T> registerDefaultFile(ResourceLocation key, T defaultValue, IJsonAdapter<T, JsonElement, Object> adapter) {
        return registerDefaultFile(key, defaultValue, null, adapter);
    }

    public static <T> VaultOption<T> register(String fileName, ResourceLocation key, T defaultValue, IJsonAdapter<T, JsonElement, Object> adapter) {
        return register(fileName, key, defaultValue, null, adapter);
    }

    public static VaultOption<Float> registerFloat(ResourceLocation key, float defaultValue, Consumer<Float> onChange) {
        return registerDefaultFile(key, defaultValue, onChange, Adapters.FLOAT);
    }

    public static VaultOption<Float> registerFloat(ResourceLocation key, float defaultValue) {
        return registerFloat(key, defaultValue, null);
    }

    public static VaultOption<Boolean> registerBoolean(ResourceLocation key, boolean defaultValue, Consumer<Boolean> onChange) {
        return registerDefaultFile(key, defaultValue, onChange, Adapters.BOOLEAN);
    }

    public static VaultOption<Boolean> registerBoolean(ResourceLocation key, boolean defaultValue) {
        return registerBoolean(key, defaultValue, null);
    }

    public static VaultOption<Integer> registerInteger(ResourceLocation key, int defaultValue) {
        return registerDefaultFile(key, defaultValue, Adapters.INT);
    }

    public static VaultOption<Long> registerLong(ResourceLocation key, long defaultValue) {
        return registerDefaultFile(key, defaultValue, Adapters.LONG);
    }

    public static VaultOption<Double> registerDouble(ResourceLocation key, double defaultValue) {
        return registerDefaultFile(key, defaultValue, Adapters.DOUBLE);
    }

    public static VaultOption<String> registerString(ResourceLocation key, String defaultValue) {
        return registerDefaultFile(key, defaultValue, Adapters.UTF_8);
    }

    public static VaultOption<List<String>> registerStringList(ResourceLocation key, List<String> defaultValue) {
        // The default is stored as an unmodifiable copy, so later changes to the caller's list
        // never reach it.
        return registerDefaultFile(key, List.copyOf(defaultValue), Adapters.ofArrayList(Adapters.UTF_8));
    }

    public static <E extends Enum<E>> VaultOption<E> registerEnum(ResourceLocation key, E defaultValue) {
        return registerEnum(key, defaultValue, null);
    }

    public static <E extends Enum<E>> VaultOption<E> registerEnum(ResourceLocation key, E defaultValue, Consumer<E> onChange) {
        // Enums are saved by constant name, so renaming a constant stops old saved values from
        // matching it.
        return registerDefaultFile(key, defaultValue, onChange, Adapters.ofEnum(defaultValue.getDeclaringClass(), EnumAdapter.Mode.NAME));
    }

    public static VaultOption<ResourceLocation> registerResourceLocation(ResourceLocation key, ResourceLocation defaultValue) {
        return registerDefaultFile(key, defaultValue, Adapters.IDENTIFIER);
    }

    public static VaultOption<ColorOption> registerHunterColour(ResourceLocation key, ColorOption.HunterSpec hunterSpec, float defaultRed, float defaultGreen, float defaultBlue) {
        return registerDefaultFile(key, new ColorOption(hunterSpec, defaultRed, defaultGreen, defaultBlue), ColorOption.ADAPTER);
    }

    public static VaultOption<InventoryHudElementOptions> registerInventoryHudElementOptions(ResourceLocation key, InventoryHudElementOptions defaultValue) {
        return registerDefaultFile(key, defaultValue, InventoryHudElementOptions.ADAPTER);
    }

    public static VaultOption<HudPosition> registerHudPosition(ResourceLocation key, HudPosition defaultValue) {
        return registerDefaultFile(key, defaultValue, HudPosition.ADAPTER);
    }

    public static VaultOption<Alignment> registerAlignment(ResourceLocation vaultModifiersAlignment, Alignment alignment) {
        return registerDefaultFile(vaultModifiersAlignment, alignment, Alignment.ADAPTER);
    }

    public static VaultOption<ObjectiveHudSettings> registerObjectiveHudSettings(ResourceLocation key, ObjectiveHudSettings defaultValue) {
        return registerDefaultFile(key, defaultValue, ObjectiveHudSettings.ADAPTER);
    }

    /**
     * Reads every options file, applying any saved value to its option. Files that do not exist
     * are skipped (those options keep their defaults). Writes the files back at the end if any
     * file was missing or any option was upgraded.
     */
    public static void loadOptions() {
        boolean missingAny = false;
        boolean upgradedAny = false;
        // Files are visited in registration order.
        for (OptionFile optionFile : FILES.values()) {
            File file = optionFile.getFile();
            // A missing file leaves its options at their defaults and causes a full save at the
            // end, which creates it.
            if (!file.exists()) {
                missingAny = true;
                continue;
            }
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                JsonObject json = Config.GSON.fromJson(reader, JsonObject.class);
                // A file that parses to null is skipped entirely. Its resets and migrations do not
                // run, and it is not rewritten unless another file forces a save.
                if (json == null) {
                    continue;
                }
                // The values are stored under an "options" object alongside a "version", or at the root
                {
                    JsonObject values = json.has("options") && json.get("options").isJsonObject()
                            ? json.getAsJsonObject("options")
                            : json;
                    for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                        // Skip the stored version number; it is read on its own below
                        if ("version".equals(entry.getKey())) {
                            continue;
                        }
                        ResourceLocation key = ResourceLocation.tryParse(entry.getKey());
                        VaultOption<?> option = options.get(key);
                        // Keys no longer registered are ignored and dropped the next time this
                        // file is written.
                        if (option == null) {
                            continue;
                        }
                        try {
                            option.readJson(entry.getValue());
                        } catch (Exception e) {
                            // A value that cannot be read must not fail the whole file; fall back to the default
                            VaultMod.LOGGER.error("Failed to deserialize Vault option '{}'", key, e);
                            option.loadDefaultValue();
                        }
                    }
                    // Runs only after every saved value is read, so migrations act on the saved
                    // values rather than on defaults.
                    upgradedAny |= upgradeOptionsSavedBeforeCurrentVersion(optionFile, readFileVersion(json));
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable file is logged and its options keep their current values. The
                // remaining files still load.
                VaultMod.LOGGER.error("Failed to load Vault options from file '{}'", file.getName(), e);
            }
        }
        if (missingAny || upgradedAny) {
            // Write the files back so missing files are created and upgraded values reach disk
            saveOptions();
        }
    }

    // The options version a file was last written at; 0 when the file predates versioning
    private static int readFileVersion(JsonObject json) {
        // A missing or non-numeric version counts as 0, so every reset and migration step applies.
        return json.get("version") instanceof JsonPrimitive version && version.isNumber()
                ? version.getAsInt()
                : 0;
    }

    /**
     * Runs every reset/migration step added since the file was written. A reset discards the
     * saved value; a migration rewrites it. Returns true if any step ran, so the file is rewritten.
     */
    private static boolean upgradeOptionsSavedBeforeCurrentVersion(OptionFile optionFile, int fileVersion) {
        boolean upgradedAny = false;
        for (VaultOption<?> option : optionFile.options.values()) {
            // A reset takes precedence: an option reset for this version skips its migrations.
            if (option.isResetForFileVersion(fileVersion)) {
                option.loadDefaultValue();
                upgradedAny = true;
            } else if (option.migrateForFileVersion(fileVersion)) {
                upgradedAny = true;
            }
        }
        return upgradedAny;
    }

    /** Called by an option when its value changes. Marks the option's file dirty so it is written to disk. */
    static void markChanged(ResourceLocation key) {
        // Only registered keys have a file. Anything else is ignored.
        OptionFile optionFile = FILE_OF_OPTION.get(key);
        if (optionFile != null) {
            CHANGED_FILES.add(optionFile);
            // Every change restarts the quiet period.
            lastChangeMs = Util.m_137550_();
        }
    }

    /** Writes only the files whose options changed since the last save. */
    public static void saveChangedOptions() {
        for (OptionFile optionFile : CHANGED_FILES) {
            writeFile(optionFile);
        }
        // Cleared even if a write failed and was only logged. That file is not retried until one
        // of its options changes again.
        CHANGED_FILES.clear();
    }

    /**
     * Writes the changed options to disk once nothing has changed for
     * {@link #SAVE_AFTER_QUIET_MS}.
     */
    public static void saveChangedOptionsWhenQuiet() {
        // For example, with changes at 0 ms and 700 ms, nothing is written before 1700 ms.
        if (!CHANGED_FILES.isEmpty() && Util.m_137550_() - lastChangeMs >= SAVE_AFTER_QUIET_MS) {
            saveChangedOptions();
        }
    }

    /**
     * Writes every options file to disk.
     */
    public static void saveOptions() {
        for (OptionFile optionFile : FILES.values()) {
            writeFile(optionFile);
        }
        // Every file was just written, so nothing is left pending.
        CHANGED_FILES.clear();
    }

    private static void writeFile(OptionFile optionFile) {
        if (optionFile.options.isEmpty()) {
            return;
        }
        JsonObject root = new JsonObject();
        // Files are always stamped with the current version, so the next load runs no resets or
        // migrations for them.
        root.addProperty("version", ModOptions.getOptionsVersion());
        JsonObject values = new JsonObject();
        for (Map.Entry<ResourceLocation, VaultOption<?>> entry : optionFile.options.entrySet()) {
            VaultOption<?> option = entry.getValue();
            // An option the adapter cannot write is stored as JSON null, keeping its key in the
            // file.
            JsonElement serialized = option.writeJson().orElse(JsonNull.INSTANCE);
            values.add(entry.getKey().toString(), serialized);
        }
        root.add("options", values);

        File file = optionFile.getFile();
        try {
            // A bare file name has no parent, so no directory is created.
            if (file.getParentFile() != null) {
                Files.createDirectories(file.getParentFile().toPath());
            }
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                Config.GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            VaultMod.LOGGER.error("Failed to save Vault options to file '{}'", file.getName(), e);
        }
    }

    /**
     * The options that are saved to one file, and the file they are saved to
     */
    private static class OptionFile {
        private final String fileName;
        private final Map<ResourceLocation, VaultOption<?>> options = new LinkedHashMap<>();

        private OptionFile(String fileName) {
            this.fileName = fileName;
        }

        private File getFile() {
            // Resolved against the process working directory.
            return new File(fileName);
        }
    }
}
