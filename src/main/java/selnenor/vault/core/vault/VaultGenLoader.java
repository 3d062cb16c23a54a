package selnenor.vault.core.vault;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import selnenor.vault.VaultMod;
import selnenor.vault.config.ThemeEntityRegistry;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.world.generator.theme.Theme;
import selnenor.vault.core.world.template.StructureTemplate;
import selnenor.vault.core.world.template.data.DirectTemplateEntry;
import selnenor.vault.core.world.template.data.IndirectTemplateEntry;
import selnenor.vault.core.world.template.data.TemplateEntry;
import selnenor.vault.core.world.template.data.TemplatePool;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Registers the vault generation data of config/the_vault/gen/&lt;version&gt;/ (a folder per data
 * version, "1.0" for v1_0) into VaultRegistry:
 * structures/&lt;dimension&gt;/&lt;path&gt;.nbt as templates, template_pools/&lt;path&gt;.json as template pools
 * and themes/&lt;path&gt;.json as themes, each under the id the_vault:&lt;path&gt;. A version folder
 * without themes first gets the plain default set shipped in the mod (one theme whose starts, rooms
 * and tunnels are a floor of stone).
 * <p>
 * A pool file is {"pool": [entries]}; an entry has a "weight" (1 when absent) and either a
 * "template" id or a "reference" to another pool (with the entry's "palettes",
 * "theme_palette_tags", "conditions", "multipliers" as the entries read them), or a nested "pool".
 * A theme file is the theme's JSON with its "type", plus an optional "name" and "color".
 */
public final class VaultGenLoader {

    private static final String DEFAULTS = "/the_vault/gen/1.0/";
    private static final List<String> DEFAULT_FILES = List.of(
            "structures/overworld/vault/plain/floor.nbt",
            "template_pools/vault/starts/plain.json",
            "template_pools/vault/rooms/plain.json",
            "template_pools/vault/tunnels/plain.json",
            "themes/classic_vault_plain.json");

    private VaultGenLoader() {
    }

    /**
     * The game's config folder, which is the working directory's "config" the other readers of
     * this folder use (ThemeEntityRegistry, RemoteStructureDownloader) when the game runs.
     */
    public static Path getRoot() {
        return FMLPaths.CONFIGDIR.get().resolve("the_vault").resolve("gen");
    }

    /**
     * Reads every version folder there is; run again, it gives the registered keys the files'
     * current contents. Ends by rebuilding ThemeEntityRegistry, which maps the themes read here.
     */
    public static void load() {
        Path root = getRoot();
        writeDefaults(root.resolve(folderOf(Version.v1_0)));

        for (Version version : Version.values()) {
            Path folder = root.resolve(folderOf(version));

            if (!Files.isDirectory(folder)) {
                continue;
            }

            loadTemplates(folder.resolve("structures"), version);
            loadPools(folder.resolve("template_pools"), version);
            loadThemes(folder.resolve("themes"), version);
        }

        VaultMod.LOGGER.info("Vault generation data: {} themes, {} template pools, {} templates",
                VaultRegistry.THEME.getKeys().size(), VaultRegistry.TEMPLATE_POOL.getKeys().size(), VaultRegistry.TEMPLATE.getKeys().size());
        ThemeEntityRegistry.initialize();
    }

    /** "1.0" for v1_0. */
    static String folderOf(Version version) {
        return version.name().substring(1).replace('_', '.');
    }

    private static void writeDefaults(Path folder) {
        if (Files.isDirectory(folder.resolve("themes"))) {
            return;
        }

        for (String file : DEFAULT_FILES) {
            Path target = folder.resolve(file);

            try (InputStream in = VaultGenLoader.class.getResourceAsStream(DEFAULTS + file)) {
                if (in == null) {
                    VaultMod.LOGGER.error("Default generation file {} is missing from the mod", file);
                    continue;
                }

                Files.createDirectories(target.getParent());
                Files.copy(in, target);
            } catch (IOException e) {
                VaultMod.LOGGER.error("Could not write default generation file {}", target, e);
            }
        }
    }

    /** The files under the folder (and its subfolders) with the extension, sorted. */
    private static List<Path> list(Path folder, String extension) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }

        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(file -> Files.isRegularFile(file) && file.toString().endsWith(extension)).sorted().toList();
        } catch (IOException e) {
            VaultMod.LOGGER.error("Could not list {}", folder, e);
            return List.of();
        }
    }

    private static String idPath(Path relative, String extension) {
        String path = relative.toString().replace('\\', '/');
        return path.substring(0, path.length() - extension.length());
    }

    private static void loadTemplates(Path folder, Version version) {
        for (Path file : list(folder, ".nbt")) {
            Path relative = folder.relativize(file);

            // The first folder names the dimension the structure belongs to; it is not in the id.
            if (relative.getNameCount() < 2) {
                continue;
            }

            String path = idPath(relative.subpath(1, relative.getNameCount()), ".nbt");
            TemplateKey key = VaultRegistry.TEMPLATE.getKey(VaultMod.id(path));

            if (key == null) {
                key = VaultRegistry.TEMPLATE.register(TemplateKey.create(VaultMod.id(path), path));
            }

            key.with(version, StructureTemplate.fromPath(file.toString()));
        }
    }

    private static void loadPools(Path folder, Version version) {
        for (Path file : list(folder, ".json")) {
            String path = idPath(folder.relativize(file), ".json");

            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                TemplatePoolKey key = VaultRegistry.TEMPLATE_POOL.getKey(VaultMod.id(path));

                if (key == null) {
                    key = VaultRegistry.TEMPLATE_POOL.register(TemplatePoolKey.create(VaultMod.id(path), path));
                }

                key.with(version, readPool(json, new TemplatePool().setKey(key)));
            } catch (Exception e) {
                VaultMod.LOGGER.error("Could not read template pool {}", file, e);
            }
        }
    }

    private static TemplatePool readPool(JsonObject json, TemplatePool pool) {
        for (JsonElement element : json.getAsJsonArray("pool")) {
            JsonObject entry = element.getAsJsonObject();
            double weight = entry.has("weight") ? entry.get("weight").getAsDouble() : 1.0D;

            if (entry.has("pool")) {
                pool.addTree(readPool(entry, new TemplatePool()), weight);
                continue;
            }

            TemplateEntry read = entry.has("reference") ? new IndirectTemplateEntry() : new DirectTemplateEntry();
            read.readJson(entry);
            pool.addLeaf(read, weight);
        }

        return pool;
    }

    private static void loadThemes(Path folder, Version version) {
        for (Path file : list(folder, ".json")) {
            String path = idPath(folder.relativize(file), ".json");

            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Theme theme = Theme.fromPath(file.toString());

                if (theme == null) {
                    continue;
                }

                ThemeKey key = VaultRegistry.THEME.getKey(VaultMod.id(path));

                if (key == null) {
                    String name = json.has("name") ? json.get("name").getAsString() : path;
                    int color = json.has("color") ? json.get("color").getAsInt() : 0xFFFFFF;
                    key = VaultRegistry.THEME.register(ThemeKey.create(VaultMod.id(path), name, color));
                }

                key.with(version, theme);
            } catch (Exception e) {
                VaultMod.LOGGER.error("Could not read theme {}", file, e);
            }
        }
    }
}
