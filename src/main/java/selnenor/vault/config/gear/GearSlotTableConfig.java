/*
 * Holds the per-slot generation tables that GearCatalogueConfig.expandSlot expands. getSlot and
 * hasSlot read the map, and requireInstalled treats an empty map as a missing or outdated config
 * folder, either stopping a production first load or recording the problem in
 * ModConfigs.INVALID_CONFIGS.
 */
package selnenor.vault.config.gear;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.init.ModConfigs;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * The per-slot generation tables, merged with the affix catalogue by {@link GearCatalogueConfig}.
 */
public class GearSlotTableConfig extends Config {

    /**
     * Shown to the player both when a load is stopped and in the invalid-config entry.
     */
    private static final String OLDER_CONFIG_FOLDER = "This config folder does not match this Vault Hunters jar: gear_catalogue/gear_slots.json is missing, empty or has an error. Update or reinstall the pack configs, not only the mods.";

    /**
     * Slot name to that slot's table, the raw JSON that expandSlot takes.
     */
    @Expose
    private Map<String, JsonObject> slots = new LinkedHashMap<>();

    @Override
    public String getName() {
        return "gear_catalogue" + File.separator + "gear_slots";
    }

    @Override
    protected void reset() {
        this.slots = new LinkedHashMap<>();
    }

    /** The slot's table, empty when the file has no such slot. */
    public Optional<JsonObject> getSlot(String slotName) {
        return Optional.ofNullable(this.slots.get(slotName));
    }

    public boolean isInstalled() {
        // Any loaded slot counts as installed; reset leaves the map empty, so a failed or empty
        // file reads as not installed.
        return !this.slots.isEmpty();
    }

    /**
     * Fails a production first load when no slot table is installed; otherwise the problem is recorded as an
     * invalid config.
     */
    public void requireInstalled(boolean reload) {
        if (isInstalled()) {
            return;
        }
        // Only a first load in a production environment throws; reloads and development runs keep
        // going and record the problem instead.
        if (!reload && FMLEnvironment.production) {
            throw new IllegalStateException(OLDER_CONFIG_FOLDER);
        }
        // Prefixed with the config file's name so the recorded entry shows which file failed.
        ModConfigs.INVALID_CONFIGS.add(getConfigFile().getName() + " - " + OLDER_CONFIG_FOLDER);
    }

    public boolean hasSlot(String slotName) {
        return this.slots.containsKey(slotName);
    }
}
