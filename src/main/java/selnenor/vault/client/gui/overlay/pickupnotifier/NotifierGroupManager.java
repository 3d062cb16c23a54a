/*
 * Keeps the player's pickup-notifier groups in an insertion-ordered map keyed by group id, and
 * mirrors that map to a JSON file in the game directory's vault-settings folder. The single
 * instance is built and filled from disk on the first getInstance call. Every change to the map
 * then rewrites the whole file. Groups can also be shared as gzip-compressed, Base64-encoded JSON
 * strings. Deleting a group tells NotifierPresetManager, so that presets drop the group.
 */
package selnenor.vault.client.gui.overlay.pickupnotifier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.overlay.pickupnotifier.data.NotifierGroup;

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
 * Manages saving/loading of notifier groups to/from file.
 */
public class NotifierGroupManager {
    /**
     * Pretty printing makes the saved file readable. The share strings are built with the same
     * instance, so they carry that whitespace into compression.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String SAVE_FILE = "pickup_notifier_groups.json";

    private static NotifierGroupManager instance;

    private final Map<String, NotifierGroup> groups;

    private NotifierGroupManager() {
        this.groups = new LinkedHashMap<>();
    }

    /**
     * Creates the instance and loads the saved groups only on the first call. Later calls return
     * the same object without rereading the file.
     */
    public static NotifierGroupManager getInstance() {
        if (instance == null) {
            instance = new NotifierGroupManager();
            instance.load();
        }
        return instance;
    }

    @Nullable
    public NotifierGroup getGroup(String id) {
        return groups.get(id);
    }

    /**
     * Returns the map's live value view in insertion order. Adding or deleting a group while
     * iterating this view throws ConcurrentModificationException.
     */
    public Collection<NotifierGroup> getAllGroups() {
        return groups.values();
    }

    public NotifierGroup createGroup(String name) {
        NotifierGroup group = new NotifierGroup(name);
        groups.put(group.getId(), group);
        save();
        return group;
    }

    /**
     * Replaces any group already stored under the same id, whereas updateGroup ignores ids it does
     * not hold.
     */
    public void addGroup(NotifierGroup group) {
        groups.put(group.getId(), group);
        save();
    }

    public void updateGroup(NotifierGroup group) {
        if (groups.containsKey(group.getId())) {
            groups.put(group.getId(), group);
            save();
        }
    }

    /**
     * The preset cleanup runs after the save. This call creates and loads NotifierPresetManager if
     * it has not been used yet.
     */
    public void deleteGroup(String id) {
        groups.remove(id);
        save();
        // Notify preset manager to remove this group from all presets
        NotifierPresetManager.getInstance().onGroupDeleted(id);
    }

    /**
     * Writes a root object holding version 1 and a groups array in map order. Any IOException is
     * logged and swallowed, so callers never learn that a save failed.
     */
    public void save() {
        try {
            File configDir = getConfigDir();
            if (!configDir.exists()) {
                configDir.mkdirs();
            }

            File saveFile = new File(configDir, SAVE_FILE);

            JsonObject root = new JsonObject();
            root.addProperty("version", 1);

            JsonArray groupsArray = new JsonArray();
            for (NotifierGroup group : groups.values()) {
                groupsArray.add(group.toJson());
            }
            root.add("groups", groupsArray);

            // FileWriter truncates the existing file and writes with the platform default charset.
            try (FileWriter writer = new FileWriter(saveFile)) {
                GSON.toJson(root, writer);
            }

        } catch (IOException e) {
            VaultMod.LOGGER.error("Failed to save pickup notifier groups", e);
        }
    }

    public void load() {
        // Cleared before reading. If parsing fails partway, the groups read before the failure
        // stay and the unread file is kept as a backup copy next to it.
        groups.clear();

        File configDir = getConfigDir();
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        File saveFile = new File(configDir, SAVE_FILE);

        // Migrate old save file from config/the_vault/client if it exists
        if (!saveFile.exists()) {
            // The old file is copied rather than moved, so it stays in place. If the copy fails,
            // the error is logged and the check below returns with an empty map.
            File gameDir = Minecraft.m_91087_().f_91069_;
            File oldFile = new File(new File(gameDir, "config/the_vault/client"), SAVE_FILE);
            if (oldFile.exists()) {
                try {
                    Files.copy(oldFile.toPath(), saveFile.toPath());
                } catch (IOException e) {
                    VaultMod.LOGGER.error("Failed to migrate pickup notifier groups from old location", e);
                }
            }
        }

        if (!saveFile.exists()) {
            return;
        }

        try (FileReader reader = new FileReader(saveFile)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

            JsonArray groupsArray = root.getAsJsonArray("groups");
            for (JsonElement element : groupsArray) {
                NotifierGroup group = NotifierGroup.fromJson(element.getAsJsonObject());
                groups.put(group.getId(), group);
            }

        } catch (Exception e) {
            // Catching Exception covers more than read failures. It also catches malformed JSON, a
            // missing groups array and anything thrown by NotifierGroup.fromJson.
            VaultMod.LOGGER.error("Failed to load pickup notifier groups", e);
            try {
                // REPLACE_EXISTING means each failed load overwrites the backup left by the
                // previous one.
                Files.copy(saveFile.toPath(), new File(configDir, SAVE_FILE + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyError) {
                VaultMod.LOGGER.error("Failed to back up unreadable pickup notifier groups", copyError);
            }
        }
    }

    // ========== Import/Export ==========

    /**
     * Export a group to a Base64 + gzip encoded string for sharing.
     */
    public String exportGroup(String id) {
        NotifierGroup group = groups.get(id);
        // Returns null for an unknown id, the same result as a failed encoding.
        if (group == null) return null;

        try {
            String json = GSON.toJson(group.toShareJson());
            return encodeToBase64(json);
        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to export group", e);
            return null;
        }
    }

    /**
     * Import a group from a Base64 + gzip encoded string.
     */
    @Nullable
    public NotifierGroup importGroup(String base64String) {
        try {
            String json = decodeFromBase64(base64String);
            JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();

            NotifierGroup group = NotifierGroup.fromShareJson(jsonObject);
            // Stores the group under the id that fromShareJson gave it, replacing any group with
            // that id. The map is only touched after decoding and parsing succeed, so a bad string
            // leaves the groups unchanged and returns null.
            groups.put(group.getId(), group);
            save();

            return group;
        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to import group", e);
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
        // The gzip stream is closed before toByteArray is called, so its trailer is already in the
        // buffer.
        try (GZIPOutputStream gzip = new GZIPOutputStream(baos)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }

    private static String decodeFromBase64(String base64) throws IOException {
        // Invalid Base64 throws IllegalArgumentException, and bytes that are not gzip data throw
        // an IOException. importGroup catches both.
        byte[] compressed = Base64.getDecoder().decode(base64);
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        try (GZIPInputStream gzip = new GZIPInputStream(bais)) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
