/*
 * Keeps a copy of each ability quickfire key mapping's modifier and key so those bindings can be
 * put back later. capture fills the in-memory snapshot once and also writes it as JSON in the game
 * directory. restore uses the memory copy, or after a restart reloads the file, applies each saved
 * binding, rebuilds the key lookup and saves the options. It then empties memory and deletes the
 * file, so the next capture starts fresh. The captured flag links these steps.
 */
package selnenor.vault.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.platform.InputConstants;

import selnenor.vault.VaultMod;
import selnenor.vault.init.ModKeybinds;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.extensions.IForgeKeyMapping;
import net.minecraftforge.client.settings.KeyModifier;

/**
 * Snapshots the ability quickfire keybindings, also to a file, so that
 * they can be restored later.
 */
public class ClientAbilityKeybindSnapshot {
    private record KeyData(KeyModifier modifier, InputConstants.Key key) {
    }
    private static final Map<String, KeyData> SNAPSHOT = new HashMap<>();
    /**
     * True from a capture or a successful file load until restore; while it is set, capture does
     * nothing, so an older snapshot is never overwritten.
     */
    private static boolean captured = false;
    /**
     * Resolved against the client's game directory by getSnapshotFile.
     */
    private static final String SNAPSHOT_FILE = "vh_quickfire_snapshot.json";
    private static final Gson GSON = new Gson();

    /**
     * The form written to JSON: enum names as strings plus the key code; Gson fills it through the
     * public no-argument constructor and public fields.
     */
    private static class PersistedKeyData {
        public String modifier;
        public String type;
        public int code;

        public PersistedKeyData() {}

        public PersistedKeyData(String modifier, String type, int code) {
            this.modifier = modifier;
            this.type = type;
            this.code = code;
        }
    }

    private static Path getSnapshotFile() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve(SNAPSHOT_FILE);
    }

    /**
     * Snapshots the keybindings of all the abilities.
     */
    public static void capture() {
        if (captured) { // Already snapshotted
            return;
        }
        // Clears any partial leftovers, such as entries from a file load that failed partway
        // through.
        SNAPSHOT.clear();
        for (Map.Entry<String, KeyMapping> entry : ModKeybinds.abilityQuickfireKey.entrySet()) {
            KeyMapping keybind = entry.getValue();
            SNAPSHOT.put(
                    entry.getKey(),
                    new KeyData(((IForgeKeyMapping) keybind).getKeyModifier(), keybind.getKey())
            );
        }
        captured = true;
        // A failed write is only logged; the in-memory snapshot stays captured and can still be
        // restored this session.
        saveSnapshot();
    }

    /**
     * Restores the keybindings from the snapshot.
     */
    public static void restore() {
        if (!captured) {
            // After a restart memory is empty, so the file is the only source of a snapshot.
            loadSnapshot(); // Try to load from file if not in memory
        }
        if (!captured) {
            return; // No snapshot to restore
        }

        for (Map.Entry<String, KeyData> entry : SNAPSHOT.entrySet()) {
            KeyMapping keybind = ModKeybinds.abilityQuickfireKey.get(entry.getKey());
            // Snapshot entries whose name has no current mapping are skipped.
            if (keybind != null) {
                KeyData data = entry.getValue();
                keybind.setKeyModifierAndCode(data.modifier(), data.key());
            }
        }
        // Rebuilds the key lookup so the new keys take effect.
        KeyMapping.m_90854_(); // Rebuild the key lookup
        Minecraft.m_91087_().f_91066_.m_92169_(); // Save the options to disk
        SNAPSHOT.clear();
        // Resetting here lets a later capture take a new snapshot.
        captured = false;
        try {
            Files.deleteIfExists(getSnapshotFile()); // Delete persistent snapshot
        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to delete keybind snapshot", e);
        }
    }

    private static void saveSnapshot() {
        // Opening the writer replaces any earlier file contents.
        try (Writer writer = Files.newBufferedWriter(getSnapshotFile(), StandardCharsets.UTF_8)) {
            Map<String, PersistedKeyData> map = new HashMap<>();
            for (Map.Entry<String, KeyData> entry : SNAPSHOT.entrySet()) {
                KeyData data = entry.getValue();
                map.put(entry.getKey(), new PersistedKeyData(
                        data.modifier().name(),
                        data.key().m_84868_().name(),
                        data.key().m_84873_()
                ));
            }
            GSON.toJson(map, writer);
        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to save keybind snapshot", e);
        }
    }

    private static void loadSnapshot() {
        Path path = getSnapshotFile();
        if (!Files.exists(path)) return;

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Type type = new TypeToken<Map<String, PersistedKeyData>>(){}.getType();
            // Any failure in this block, such as bad JSON or an enum name that no longer exists,
            // is logged and leaves captured false, so restore does nothing.
            Map<String, PersistedKeyData> map = GSON.fromJson(reader, type);
            SNAPSHOT.clear();
            for (Map.Entry<String, PersistedKeyData> entry : map.entrySet()) {
                PersistedKeyData data = entry.getValue();
                // valueOf throws on an unknown name, sending the load to the catch below.
                InputConstants.Type keyType = InputConstants.Type.valueOf(data.type);
                InputConstants.Key key = keyType.m_84895_(data.code);
                KeyModifier modifier = KeyModifier.valueOf(data.modifier);
                SNAPSHOT.put(entry.getKey(), new KeyData(modifier, key));
            }
            captured = true;
        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to load keybind snapshot", e);
        }
    }
}
