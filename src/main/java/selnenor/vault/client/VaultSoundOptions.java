/*
 * Keeps one shared set of per-sound volume multipliers for the client and persists them as
 * "sound_id:volume" lines in vault-settings under the game directory. Sounds with no entry read as
 * full volume 1.0, and values are clamped to 0..1 both when set and when loaded. setVolume marks
 * the instance dirty only on a real change, and save writes only while dirty. load replaces the
 * whole map with the file's contents, so volumes set before it are discarded.
 */
package selnenor.vault.client;

import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@OnlyIn(Dist.CLIENT)
public class VaultSoundOptions {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final VaultSoundOptions INSTANCE = new VaultSoundOptions();
    private static final String CONFIG_FILENAME = "vault_soundOptions.txt";

    private final Map<ResourceLocation, Float> soundVolumes = Maps.newConcurrentMap();
    /**
     * Set by setVolume on a change; cleared by a successful load or save.
     */
    private boolean isDirty = false;

    private VaultSoundOptions() {
    }

    public static VaultSoundOptions getInstance() {
        return INSTANCE;
    }

    public float getVolume(SoundEvent soundEvent) {
        // A null sound reads as full volume, so callers can multiply by the result
        // unconditionally.
        if (soundEvent == null) return 1.0f;
        return getVolume(soundEvent.m_11660_());
    }

    public float getVolume(ResourceLocation soundId) {
        return this.soundVolumes.getOrDefault(soundId, 1.0f);
    }

    public void setVolume(SoundEvent soundEvent, float volume) {
        if (soundEvent == null) return;
        setVolume(soundEvent.m_11660_(), volume);
    }

    public void setVolume(ResourceLocation soundId, float volume) {
        // Clamp volume between 0.0 and 1.0
        float clampedVolume = Math.max(0.0f, Math.min(1.0f, volume));
        Float oldVolume = this.soundVolumes.put(soundId, clampedVolume);
        // A first put is always dirty; changing 0.5 to 0.5004 stays within the 0.001 tolerance and
        // leaves the dirty flag alone.
        if (oldVolume == null || Math.abs(oldVolume - clampedVolume) > 0.001f) {
            this.isDirty = true;
        }
    }

    public Map<ResourceLocation, Float> getAllVolumes() {
        // Returns the live map, so a put made through it skips clamping and the dirty flag.
        return this.soundVolumes;
    }

    public void load() {
        try {
            Path configPath = getConfigFile();

            // Ensure directory exists
            Files.createDirectories(configPath.getParent());

            // Copy old config if exists
            if (!Files.exists(configPath)) {
                // When vault-settings has no file yet, a copy sitting directly in the game
                // directory is copied in once.
                Path oldConfigPath = Minecraft.m_91087_().f_91069_.toPath().resolve(CONFIG_FILENAME);
                if (Files.exists(oldConfigPath)) {
                    Files.copy(oldConfigPath, configPath);
                }
            }

            if (!Files.exists(configPath)) {
                LOGGER.info("No vault sound options file found, using defaults");
                // Create a file holding only the header
                try (BufferedWriter writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                    writer.write("# Vault Sound Options\n");
                    writer.write("# Format: sound_id:volume\n");
                }
                return;
            }

            // Cleared before reading so that entries missing from the file do not survive a
            // reload.
            this.soundVolumes.clear();
            try (BufferedReader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) continue;

                    // The last colon is used because resource ids contain their own colon:
                    // "minecraft:ui.button.click:0.5" splits into the id
                    // "minecraft:ui.button.click" and the volume "0.5".
                    int lastColonIndex = line.lastIndexOf(':');
                    if (lastColonIndex == -1) continue;

                    String soundIdStr = line.substring(0, lastColonIndex);
                    String volumeStr = line.substring(lastColonIndex + 1);

                    try {
                        ResourceLocation soundId = ResourceLocation.parse(soundIdStr);
                        float volume = Float.parseFloat(volumeStr);
                        // Out-of-range values are clamped rather than rejected, so 1.5 loads as
                        // 1.0 and -2 loads as 0.0.
                        this.soundVolumes.put(soundId, Math.max(0.0f, Math.min(1.0f, volume)));
                    } catch (Exception e) {
                        LOGGER.warn("Invalid line in vault sound options: {}", line);
                        e.printStackTrace();
                    }
                }
            }

            LOGGER.info("Loaded {} vault sound options", this.soundVolumes.size());
            // The map now matches the file apart from clamping, so there is nothing to save yet.
            this.isDirty = false;

        } catch (Exception e) {
            LOGGER.error("Failed to load vault sound options", e);
        }
    }

    public void save() {
        if (!this.isDirty) return;

        try {
            Path configPath = getConfigFile();
            // The file is truncated and rewritten in full from the map, header first, in the map's
            // own iteration order.
            try (BufferedWriter writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                writer.write("# Vault Sound Options\n");
                writer.write("# Format: sound_id:volume\n");

                for (Map.Entry<ResourceLocation, Float> entry : this.soundVolumes.entrySet()) {
                    writer.write(entry.getKey().toString());
                    writer.write(':');
                    writer.write(Float.toString(entry.getValue()));
                    writer.newLine();
                }
            }

            // Only reached when writing succeeds; if an exception is thrown the flag stays set, so
            // the next save tries again.
            this.isDirty = false;
            LOGGER.info("Saved vault sound options");

        } catch (Exception e) {
            LOGGER.error("Failed to save vault sound options", e);
        }
    }

    private Path getConfigFile() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("vault-settings").resolve(CONFIG_FILENAME);
    }
}
