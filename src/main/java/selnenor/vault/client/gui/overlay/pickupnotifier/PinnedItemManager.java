/*
 * Keeps a pickup counter for each pinned item, keyed by item registry id in pin order. The whole
 * map is written to a JSON file in vault-settings after each change. The single instance loads the
 * file on the first getInstance call. Unlike the group and preset managers, loading does not
 * create the folder, migrate an old file or back up an unreadable one.
 */
package selnenor.vault.client.gui.overlay.pickupnotifier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import selnenor.vault.VaultMod;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Manages pinned items and their pickup counters.
 * Handles saving/loading to/from file.
 */
public class PinnedItemManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String SAVE_FILE = "pickup_notifier_pinned.json";

    private static PinnedItemManager instance;

    // Map of item ID -> total count
    private final Map<ResourceLocation, Long> pinnedItems;

    private PinnedItemManager() {
        this.pinnedItems = new LinkedHashMap<>();
    }

    public static PinnedItemManager getInstance() {
        if (instance == null) {
            instance = new PinnedItemManager();
            instance.load();
        }
        return instance;
    }

    /**
     * Matches on the stack's item registry id, so the stack size and any other stack data make no
     * difference.
     */
    public boolean isPinned(ItemStack stack) {
        return pinnedItems.containsKey(stack.m_41720_().getRegistryName());
    }

    public boolean isPinned(ResourceLocation itemId) {
        return pinnedItems.containsKey(itemId);
    }

    public long getCount(ResourceLocation itemId) {
        return pinnedItems.getOrDefault(itemId, 0L);
    }

    public Set<ResourceLocation> getPinnedItemIds() {
        return pinnedItems.keySet();
    }

    /**
     * Returns the live map. Edits made through it skip save and only reach the file with the next
     * call that saves.
     */
    public Map<ResourceLocation, Long> getAllPinnedItems() {
        return pinnedItems;
    }

    /**
     * An item that is already pinned keeps its count, and no save happens.
     */
    public void pinItem(ResourceLocation itemId) {
        if (!pinnedItems.containsKey(itemId)) {
            pinnedItems.put(itemId, 0L);
            save();
        }
    }

    public void unpinItem(ResourceLocation itemId) {
        pinnedItems.remove(itemId);
        save();
    }

    /**
     * Also works on ids that are not pinned, because getOrDefault starts them at 0. Adding 3 to an
     * unpinned item pins it with a count of 3, and adding 3 to a count of 5 gives 8. Each call
     * rewrites the file.
     */
    public void addCount(ResourceLocation itemId, int amount) {
        long current = pinnedItems.getOrDefault(itemId, 0L);
        pinnedItems.put(itemId, current + amount);
        save();
    }

    /**
     * Only resets items that are pinned. An unknown id is not added.
     */
    public void resetCount(ResourceLocation itemId) {
        if (pinnedItems.containsKey(itemId)) {
            pinnedItems.put(itemId, 0L);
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

            JsonObject items = new JsonObject();
            for (Map.Entry<ResourceLocation, Long> entry : pinnedItems.entrySet()) {
                // Counts are written as JSON numbers keyed by the id's string form, which load
                // turns back into ids with new ResourceLocation.
                items.addProperty(entry.getKey().toString(), entry.getValue());
            }
            root.add("pinnedItems", items);

            try (FileWriter writer = new FileWriter(saveFile)) {
                GSON.toJson(root, writer);
            }

        } catch (IOException e) {
            VaultMod.LOGGER.error("Failed to save pinned items", e);
        }
    }

    public void load() {
        pinnedItems.clear();

        File configDir = getConfigDir();
        File saveFile = new File(configDir, SAVE_FILE);
        if (!saveFile.exists()) {
            return;
        }

        try (FileReader reader = new FileReader(saveFile)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

            // A file without pinnedItems loads as an empty map. Any failure, such as an invalid id
            // or a non-numeric count, ends the loop and keeps the entries read before it.
            if (root.has("pinnedItems")) {
                JsonObject items = root.getAsJsonObject("pinnedItems");
                for (Map.Entry<String, JsonElement> entry : items.entrySet()) {
                    ResourceLocation itemId = new ResourceLocation(entry.getKey());
                    long count = entry.getValue().getAsLong();
                    pinnedItems.put(itemId, count);
                }
            }

        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to load pinned items", e);
        }
    }

    private File getConfigDir() {
        File gameDir = Minecraft.m_91087_().f_91069_;
        return new File(gameDir, "vault-settings");
    }
}
