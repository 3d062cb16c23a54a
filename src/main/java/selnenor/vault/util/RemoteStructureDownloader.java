/*
 * Keeps a local folder of overworld structure files in step with a remote manifest, then registers
 * the templates that manifest lists. sync fetches the manifest over HTTP, compares each listed
 * file's remote hash with a JSON hash cache stored beside the files, downloads only missing or
 * changed files, and writes the cache back. The fetched manifest is held in a static field so
 * registerTemplates, which must run after a successful sync, can read its structures array.
 * registerTemplates clears that field when done, so each sync feeds one registration pass.
 */
package selnenor.vault.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.template.StructureTemplate;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.apache.commons.io.IOUtils;

public class RemoteStructureDownloader {
    private static final String BASE_URL = "https://api.mod-host.example";
    private static final String MANIFEST_URL = "https://api.mod-host.example/overworld_structures/manifest";
    private static final String FILES_BASE_URL = "https://api.mod-host.example/static/overworld_structures/";

    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final Path STRUCTURES_DIR = Path.of("config/the_vault/gen/1.0/structures/overworld");
    /**
     * Maps each file name to the remote hash it had when last downloaded here.
     */
    private static final Path CACHE_MANIFEST = STRUCTURES_DIR.resolve(".remote_hashes.json");

    /**
     * Both timeouts are in milliseconds: 10 seconds to connect, 30 seconds between reads.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Set only by sync once a manifest is fetched; read and then cleared by registerTemplates.
     */
    private static JsonObject lastManifest;

    public static void sync() {
        try {
            VaultMod.LOGGER.info("Checking for remote overworld structure updates...");

            JsonObject remoteManifest = fetchRemoteManifest();
            if (remoteManifest == null) {
                VaultMod.LOGGER.warn("Could not reach remote structure server, using cached files");
                return;
            }
            // Stored before the files check, so registerTemplates can still use the structures
            // array when the manifest lists no files.
            lastManifest = remoteManifest;

            JsonObject remoteFiles = remoteManifest.getAsJsonObject("files");
            if (remoteFiles == null || remoteFiles.size() == 0) {
                VaultMod.LOGGER.info("Remote manifest has no files");
                return;
            }

            Files.createDirectories(STRUCTURES_DIR);

            JsonObject localHashes = loadLocalHashes();
            int downloaded = 0;
            int skipped = 0;

            for (Map.Entry<String, JsonElement> entry : remoteFiles.entrySet()) {
                String fileName = entry.getKey();
                // Each files entry must be an object with a string hash; a malformed one throws to
                // the outer catch, which skips saveLocalHashes for this run.
                String remoteHash = entry.getValue().getAsJsonObject().get("hash").getAsString();
                Path localFile = STRUCTURES_DIR.resolve(fileName);

                // Never write outside the structures directory
                if (!localFile.normalize().startsWith(STRUCTURES_DIR.normalize())) continue;

                // Example: cache holds "a.nbt" to "x" and the file exists; a remote hash of "x"
                // skips it, while "y", a missing file or no cache entry downloads it.
                boolean cached = Files.exists(localFile)
                        && localHashes.has(fileName)
                        && localHashes.get(fileName).getAsString().equals(remoteHash);

                if (cached) {
                    skipped++;
                    continue;
                }

                // The hash is recorded only on success, so a failed file keeps its old entry and
                // is retried on the next sync.
                if (downloadFile(fileName, localFile)) {
                    localHashes.addProperty(fileName, remoteHash);
                    downloaded++;
                }
            }

            // Written on every sync that reaches this point, even when nothing was downloaded.
            saveLocalHashes(localHashes);
            VaultMod.LOGGER.info("Structure sync complete: {} downloaded, {} up-to-date", downloaded, skipped);

        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to sync remote structures", e);
        }
    }

    public static void registerTemplates() {
        // Does nothing unless sync has fetched a manifest and the template registry exists.
        if (lastManifest == null || VaultRegistry.TEMPLATE == null) return;

        JsonArray structures = lastManifest.getAsJsonArray("structures");
        if (structures == null) return;

        int registered = 0;
        for (JsonElement element : structures) {
            JsonObject entry = element.getAsJsonObject();
            // Each structures entry needs string id, name and file fields; a missing one throws
            // out of this method.
            String id = entry.get("id").getAsString();
            String name = entry.get("name").getAsString();
            String file = entry.get("file").getAsString();

            ResourceLocation templateId = ResourceLocation.m_135820_(id);
            if (templateId == null) {
                VaultMod.LOGGER.warn("Invalid template id: {}", id);
                continue;
            }

            // Already-registered ids are skipped, so repeated calls never register the same id
            // twice.
            if (VaultRegistry.TEMPLATE.contains(templateId)) continue;

            Path templateFile = STRUCTURES_DIR.resolve(file);
            if (!templateFile.normalize().startsWith(STRUCTURES_DIR.normalize())) {
                VaultMod.LOGGER.warn("Invalid template file: {}", file);
                continue;
            }

            // Repeats the STRUCTURES_DIR path as a string; the two must be changed together.
            String filePath = "config/the_vault/gen/1.0/structures/overworld/" + file;
            StructureTemplate template = StructureTemplate.fromPath(filePath);

            TemplateKey key = TemplateKey.create(templateId, name)
                    .with(Version.v1_0, template);

            VaultRegistry.TEMPLATE.register(key);
            registered++;
            VaultMod.LOGGER.info("Registered remote template: {} ({})", name, id);
        }

        if (registered > 0) {
            VaultMod.LOGGER.info("Registered {} new remote templates", registered);
        }
        // Cleared so a later call without a fresh sync registers nothing.
        lastManifest = null;
    }

    private static JsonObject fetchRemoteManifest() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(MANIFEST_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.connect();

            // Any status other than 200 yields null, which sync treats as an unreachable server
            // and falls back to cached files.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                VaultMod.LOGGER.error("Manifest fetch returned HTTP {}", connection.getResponseCode());
                return null;
            }

            String body = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
            return GSON.fromJson(body, JsonObject.class);

        } catch (Exception e) {
            // Logged only at debug level; the warning seen by users comes from sync.
            VaultMod.LOGGER.debug("Manifest fetch failed: {}", e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static boolean downloadFile(String fileName, Path target) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(FILES_BASE_URL + fileName);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                VaultMod.LOGGER.error("Failed to download {}: HTTP {}", fileName, connection.getResponseCode());
                return false;
            }

            try (InputStream in = connection.getInputStream()) {
                // REPLACE_EXISTING overwrites the stale copy in place when a hash has changed.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }

            VaultMod.LOGGER.info("Downloaded remote structure: {}", fileName);
            return true;

        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to download {}: {}", fileName, e.getMessage());
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns an empty object when the cache is missing, unreadable or parses to null, so every
     * file then counts as uncached and is downloaded.
     */
    private static JsonObject loadLocalHashes() {
        try {
            if (Files.exists(CACHE_MANIFEST)) {
                String content = Files.readString(CACHE_MANIFEST);
                JsonObject obj = GSON.fromJson(content, JsonObject.class);
                if (obj != null) return obj;
            }
        } catch (Exception e) {
            VaultMod.LOGGER.warn("Failed to read local hash cache: {}", e.getMessage());
        }
        return new JsonObject();
    }

    private static void saveLocalHashes(JsonObject hashes) {
        try {
            // Replaces the whole cache file with the merged map of old and newly recorded hashes.
            Files.writeString(CACHE_MANIFEST, GSON.toJson(hashes));
        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to save local hash cache: {}", e.getMessage());
        }
    }
}
