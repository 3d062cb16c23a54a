/*
 * Loads void crucible custom item definitions from a directory of JSON files instead of one config
 * file. Each file name, minus ".json", becomes a key, and the file's contents are parsed into a
 * CustomItem holding a display name and a list of resources. The accessors expose the raw map,
 * test membership by id, map keys to mod ids with their display names, and flatten every item's
 * resources into one list.
 */
package selnenor.vault.config.crucible;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class VoidCrucibleCustomItemConfig extends Config {
    @Expose
    private Map<String, CustomItem> items = new HashMap<>();

    @Override
    public String getName() {
        // The name ends in the platform file separator, so getConfigFile resolves to a directory
        // rather than a file.
        return "void_crucible%s".formatted(File.separator);
    }

    @Override
    protected void reset() {
        this.items.clear();
    }

    @Override
    public File getConfigFile() {
        return new File(root + getName());
    }

    public Map<String, CustomItem> getItems() {
        return items;
    }

    public boolean hasItems(ResourceLocation id) {
        // Keys are file-name stems, so membership is tested with the string m_135815_ returns for
        // the id.
        return this.items.containsKey(id.m_135815_());
    }

    public Map<? extends ResourceLocation, @NotNull String> getMappedDisplay() {
        // Each key is turned into a mod id through VaultMod.id. For example, the file "foo.json"
        // gives key "foo", which maps to VaultMod.id("foo") paired with that item's display name.
        Map<ResourceLocation, String> finalMap = new HashMap<>();
        for (Map.Entry<String, CustomItem> entry : this.items.entrySet()) {
            String id = entry.getKey();
            CustomItem item = entry.getValue();
            finalMap.put(VaultMod.id(id), item.getDisplayName());
        }
        return finalMap;
    }

    public List<ResourceLocation> getAllItems() {
        // Concatenates every item's resources in map iteration order and keeps duplicates.
        // Stream.toList returns an unmodifiable list.
        return this.items.values().stream().map(CustomItem::getResources).flatMap(Collection::stream).toList();
    }

    public static class CustomItem {
        @Expose
        private String displayName;
        @Expose
        private List<ResourceLocation> resources = new ArrayList<>();

        public String getDisplayName() {
            return displayName;
        }

        public List<ResourceLocation> getResources() {
            return resources;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Config> T readConfig() {
        VaultMod.LOGGER.info("Reading void crucible configs");

        File dir = getConfigFile();
        // Creates the directory when it is missing. If that fails, it logs and returns without
        // reading anything.
        if (!dir.exists() && !dir.mkdirs()) {
            VaultMod.LOGGER.error("Failed to create directory: " + dir);
            return (T) this;
        }

        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        // listFiles returns null when the path cannot be listed as a directory, and then nothing
        // is read.
        if (files == null) return (T) this;

        for (File file : files) {
            try (FileReader reader = new FileReader(file)) {
                // replace strips every ".json" occurrence in the name, not only the suffix:
                // "a.json.json" becomes "a".
                String id = file.getName().replace(".json", "");
                CustomItem item = GSON.fromJson(reader, CustomItem.class);
                // Gson yields null for an empty file. Such a file adds no entry but is still
                // logged as read.
                if (item != null) items.put(id, item);
                VaultMod.LOGGER.info("Read void crucible config: " + file.getName());
            } catch (Exception e) {
                VaultMod.LOGGER.error("Failed to read void crucible config: " + file.getName(), e);
            }
        }

        return (T) this;
    }
}
