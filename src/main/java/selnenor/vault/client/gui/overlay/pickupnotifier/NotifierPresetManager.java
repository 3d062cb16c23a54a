/*
 * Keeps pickup-notifier presets in an insertion-ordered map keyed by preset id, together with the
 * id of the active preset. Both are mirrored to a JSON file in vault-settings. It follows the same
 * pattern as NotifierGroupManager: load on first getInstance call, rewrite the file after each
 * change, and share presets as gzip-compressed Base64 JSON. The two managers call each other,
 * since group deletion calls onGroupDeleted here, and preset export and import hand the group
 * manager to NotifierPreset. Setting, deleting and loading each check the active id against the
 * map.
 */
package selnenor.vault.client.gui.overlay.pickupnotifier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.overlay.pickupnotifier.data.NotifierPreset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

/**
 * Manages saving/loading of notifier presets to/from file.
 * Also handles active preset state and group deletion cleanup.
 */
public class NotifierPresetManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String SAVE_FILE = "pickup_notifier_presets.json";

    private static NotifierPresetManager instance;

    private final Map<String, NotifierPreset> presets;
    /**
     * Null means no preset is active. The id is saved in the presets file next to the presets.
     */
    private String activePresetId;

    private NotifierPresetManager() {
        this.presets = new LinkedHashMap<>();
        this.activePresetId = null;
    }

    public static NotifierPresetManager getInstance() {
        if (instance == null) {
            instance = new NotifierPresetManager();
            instance.load();
        }
        return instance;
    }

    @Nullable
    public NotifierPreset getPreset(String id) {
        return presets.get(id);
    }

    public Collection<NotifierPreset> getAllPresets() {
        return presets.values();
    }

    /**
     * Looks the id up on every call. It returns null both when nothing is active and when no
     * preset is stored under the active id.
     */
    @Nullable
    public NotifierPreset getActivePreset() {
        if (activePresetId == null) {
            return null;
        }
        return presets.get(activePresetId);
    }

    @Nullable
    public String getActivePresetId() {
        return activePresetId;
    }

    /**
     * An unknown id is ignored without saving, so the previous active preset stays. Null clears
     * the selection and is saved.
     */
    public void setActivePreset(@Nullable String presetId) {
        if (presetId == null || presets.containsKey(presetId)) {
            this.activePresetId = presetId;
            save();
        }
    }

    public NotifierPreset createPreset(String name) {
        NotifierPreset preset = new NotifierPreset(name);
        presets.put(preset.getId(), preset);
        save();
        return preset;
    }

    /**
     * Replaces any preset stored under the same id. updatePreset below does the same, but only for
     * ids already present.
     */
    public void addPreset(NotifierPreset preset) {
        presets.put(preset.getId(), preset);
        save();
    }

    public void updatePreset(NotifierPreset preset) {
        if (presets.containsKey(preset.getId())) {
            presets.put(preset.getId(), preset);
            save();
        }
    }

    /**
     * Clears the active id when it names the deleted preset. It saves even when the id was not in
     * the map.
     */
    public void deletePreset(String id) {
        presets.remove(id);
        if (id.equals(activePresetId)) {
            activePresetId = null;
        }
        save();
    }

    /**
     * Called when a group is deleted - remove the group from all presets.
     */
    public void onGroupDeleted(String groupId) {
        // Tracks whether any preset held the group, so the file is only rewritten when something
        // changed. The presets are edited in place, because the map holds them directly.
        boolean changed = false;
        for (NotifierPreset preset : presets.values()) {
            if (preset.hasGroup(groupId)) {
                preset.removeGroup(groupId);
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    public void save() {
        try {
            File configDir = getConfigDir();
            if (!configDir.exists()) {
                configDir.mkdirs();
            }

            File saveFile = new File(configDir, SAVE_FILE);

            JsonObject root = new JsonObject();
            root.addProperty("version", 1);
            // The key is left out when nothing is active, and load reads a missing key back as
            // null.
            if (activePresetId != null) {
                root.addProperty("activePresetId", activePresetId);
            }

            JsonArray presetsArray = new JsonArray();
            for (NotifierPreset preset : presets.values()) {
                presetsArray.add(preset.toJson());
            }
            root.add("presets", presetsArray);

            try (FileWriter writer = new FileWriter(saveFile)) {
                GSON.toJson(root, writer);
            }

        } catch (IOException e) {
            VaultMod.LOGGER.error("Failed to save pickup notifier presets", e);
        }
    }

    public void load() {
        presets.clear();
        // The active id is reset together with the map, so a missing or unreadable file leaves no
        // earlier selection behind.
        activePresetId = null;

        File configDir = getConfigDir();
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        File saveFile = new File(configDir, SAVE_FILE);

        // Migrate old save file from config/the_vault/client if it exists
        if (!saveFile.exists()) {
            File gameDir = Minecraft.m_91087_().f_91069_;
            File oldFile = new File(new File(gameDir, "config/the_vault/client"), SAVE_FILE);
            if (oldFile.exists()) {
                try {
                    Files.copy(oldFile.toPath(), saveFile.toPath());
                } catch (IOException e) {
                    VaultMod.LOGGER.error("Failed to migrate pickup notifier presets from old location", e);
                }
            }
        }

        if (!saveFile.exists()) {
            return;
        }

        try (FileReader reader = new FileReader(saveFile)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

            // The active id is read before the presets are parsed, so it can only be checked
            // against the map after the loop.
            if (root.has("activePresetId")) {
                activePresetId = root.get("activePresetId").getAsString();
            }

            JsonArray presetsArray = root.getAsJsonArray("presets");
            for (JsonElement element : presetsArray) {
                NotifierPreset preset = NotifierPreset.fromJson(element.getAsJsonObject());
                presets.put(preset.getId(), preset);
            }

            // Validate that activePresetId exists
            if (activePresetId != null && !presets.containsKey(activePresetId)) {
                activePresetId = null;
            }

        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to load pickup notifier presets", e);
            try {
                // Like the groups backup, this overwrites any earlier .bak copy of the presets
                // file.
                Files.copy(saveFile.toPath(), new File(configDir, SAVE_FILE + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyError) {
                VaultMod.LOGGER.error("Failed to back up unreadable pickup notifier presets", copyError);
            }
        }
    }

    // ========== Import/Export ==========

    /**
     * Export a preset to a Base64 + gzip encoded string for sharing.
     */
    public String exportPreset(String id) {
        NotifierPreset preset = presets.get(id);
        if (preset == null) return null;

        try {
            // Getting the group manager loads the groups file if it has not been read yet, so
            // toShareJson receives the loaded groups.
            NotifierGroupManager groupManager = NotifierGroupManager.getInstance();
            String json = GSON.toJson(preset.toShareJson(groupManager));
            return encodeToBase64(json);
        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to export preset", e);
            return null;
        }
    }

    /**
     * Import a preset from a Base64 + gzip encoded string.
     */
    @Nullable
    public NotifierPreset importPreset(String base64String) {
        try {
            String json = decodeFromBase64(base64String);
            JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();

            NotifierGroupManager groupManager = NotifierGroupManager.getInstance();
            NotifierPreset preset = NotifierPreset.fromShareJson(jsonObject, groupManager);
            // Stored under the id that fromShareJson produced, replacing any preset with that id.
            // The active selection is not changed. Any decode, parse or build failure is logged
            // and returns null, with the map untouched.
            presets.put(preset.getId(), preset);
            save();

            return preset;
        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to import preset", e);
            return null;
        }
    }

    private File getConfigDir() {
        File gameDir = Minecraft.m_91087_().f_91069_;
        return new File(gameDir, "vault-settings");
    }

    // ========== Encoding Helpers ==========

    private static String encodeToBase64(String json) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the gzip stream before reading the buffer writes the trailer that decoding
        // needs.
        try (GZIPOutputStream gzip = new GZIPOutputStream(baos)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }

    private static String decodeFromBase64(String base64) throws IOException {
        byte[] compressed = Base64.getDecoder().decode(base64);
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        try (GZIPInputStream gzip = new GZIPInputStream(bais)) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
