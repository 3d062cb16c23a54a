/*
 * Keeps a named set of item registry keys under a string id that never changes, while the name and
 * the items can be edited. containsItem(ItemStack) looks up the stack's item in the Forge item
 * registry and tests that key against the set. There are two JSON forms. toJson/fromJson keep the
 * id and round-trip a stored group. toShareJson wraps the name and items in a typed envelope with
 * no id. fromShareJson and copy give the new group a fresh random UUID.
 */
package selnenor.vault.client.gui.overlay.pickupnotifier.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Represents a group of items in the pickup notifier.
 * Groups are reusable collections of items that can be assigned to presets.
 */
public class NotifierGroup {
    /**
     * Fixed at construction; the name-only constructor fills it with a random UUID string, so two
     * groups built that way never share an id.
     */
    private final String id;
    private String name;
    /**
     * A HashSet, so adding a key already present changes nothing, and the "items" arrays written
     * to JSON can come out in any order.
     */
    private final Set<ResourceLocation> items;

    public NotifierGroup(String id, String name) {
        this.id = id;
        this.name = name;
        this.items = new HashSet<>();
    }

    public NotifierGroup(String name) {
        this(UUID.randomUUID().toString(), name);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Hands back a new set, so changes to the result do not reach the group; edits must go through
     * addItem, removeItem or clearItems.
     */
    public Set<ResourceLocation> getItems() {
        return new HashSet<>(items);
    }

    public int getItemCount() {
        return items.size();
    }

    public boolean containsItem(ItemStack stack) {
        // Returns false before any registry lookup when m_41619_ reports true for the stack.
        if (stack.m_41619_()) {
            return false;
        }

        // A stack whose item has no registry key yields null here and counts as not contained
        // rather than reaching the set lookup.
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return itemId != null && items.contains(itemId);
    }

    public boolean containsItem(ResourceLocation itemId) {
        return items.contains(itemId);
    }

    public void addItem(ResourceLocation itemId) {
        items.add(itemId);
    }

    public void removeItem(ResourceLocation itemId) {
        items.remove(itemId);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Serializes the group to JSON
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);

        JsonArray itemsArray = new JsonArray();
        for (ResourceLocation item : items) {
            itemsArray.add(item.toString());
        }
        json.add("items", itemsArray);

        return json;
    }

    /**
     * Deserializes a group from JSON
     */
    public static NotifierGroup fromJson(JsonObject json) {
        // Gson's get returns null for a missing member, so a JSON object without "id", "name" or
        // "items" fails with a NullPointerException instead of producing a partial group.
        String id = json.get("id").getAsString();
        String name = json.get("name").getAsString();

        NotifierGroup group = new NotifierGroup(id, name);

        JsonArray itemsArray = json.getAsJsonArray("items");
        for (JsonElement element : itemsArray) {
            ResourceLocation itemId = new ResourceLocation(element.getAsString());
            group.addItem(itemId);
        }

        return group;
    }

    /**
     * Serializes the group for sharing (excludes ID, generates new one on import)
     */
    public JsonObject toShareJson() {
        // Produces {"type":"pickup_notifier_group","version":1,"data":{"name":...,"items":[...]}},
        // which leaves out the id.
        JsonObject json = new JsonObject();
        json.addProperty("type", "pickup_notifier_group");
        json.addProperty("version", 1);

        JsonObject data = new JsonObject();
        data.addProperty("name", name);

        JsonArray itemsArray = new JsonArray();
        for (ResourceLocation item : items) {
            itemsArray.add(item.toString());
        }
        data.add("items", itemsArray);

        json.add("data", data);
        return json;
    }

    /**
     * Deserializes a shared group (generates new ID)
     */
    public static NotifierGroup fromShareJson(JsonObject json) {
        // Only the type string is checked; the version number written by toShareJson is never
        // read.
        if (!json.has("type") || !"pickup_notifier_group".equals(json.get("type").getAsString())) {
            throw new IllegalArgumentException("Invalid group share data");
        }

        JsonObject data = json.getAsJsonObject("data");
        String name = data.get("name").getAsString();

        // Importing the same share data twice therefore gives two groups with different ids.
        NotifierGroup group = new NotifierGroup(name); // New UUID generated

        JsonArray itemsArray = data.getAsJsonArray("items");
        for (JsonElement element : itemsArray) {
            ResourceLocation itemId = new ResourceLocation(element.getAsString());
            group.addItem(itemId);
        }

        return group;
    }

    /**
     * Creates a copy of this group with a new ID (for duplication)
     */
    public NotifierGroup copy() {
        // For example, "Ores" becomes "Ores (Copy)" under a new UUID; the item keys are added
        // straight into the copy's private set, so later edits to either group stay separate.
        NotifierGroup copy = new NotifierGroup(name + " (Copy)");
        copy.items.addAll(items);
        return copy;
    }
}
