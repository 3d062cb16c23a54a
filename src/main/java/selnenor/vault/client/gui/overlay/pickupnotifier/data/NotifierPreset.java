package selnenor.vault.client.gui.overlay.pickupnotifier.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.client.gui.overlay.pickupnotifier.NotifierGroupManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Represents a preset configuration for the pickup notifier.
 * Contains a list of group IDs whose filters should be applied when this preset is active.
 */
@Getter
public class NotifierPreset {
    private final String id;
    @Setter
    private String name;
    /**
     * Group ids are kept in selection order with no duplicates. An id may point at a group the
     * manager no longer has, and every lookup below skips such ids.
     */
    private final List<String> groupIds;

    public NotifierPreset(String id, String name) {
        this.id = id;
        this.name = name;
        this.groupIds = new ArrayList<>();
    }

    public NotifierPreset(String name) {
        this(UUID.randomUUID().toString(), name);
    }

    public List<String> getGroupIds() {
        return new ArrayList<>(groupIds);
    }

    public int getGroupCount() {
        return groupIds.size();
    }

    /**
     * This contains check keeps the list duplicate-free. fromJson also adds through here, so
     * repeated ids in stored JSON collapse to one.
     */
    public void addGroup(String groupId) {
        if (!groupIds.contains(groupId)) {
            groupIds.add(groupId);
        }
    }

    public void removeGroup(String groupId) {
        groupIds.remove(groupId);
    }

    public void clearGroups() {
        groupIds.clear();
    }

    public boolean hasGroup(String groupId) {
        return groupIds.contains(groupId);
    }

    /**
     * Gets all groups in this preset from the group manager
     */
    public List<NotifierGroup> getGroups(NotifierGroupManager groupManager) {
        // Ids with no matching group are dropped silently, so the result can be shorter than
        // getGroupCount().
        List<NotifierGroup> groups = new ArrayList<>();
        for (String groupId : groupIds) {
            NotifierGroup group = groupManager.getGroup(groupId);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Checks whether the given item should trigger a notification under this preset
     */
    public boolean shouldNotify(ItemStack stack, NotifierGroupManager groupManager) {
        // Only a truly empty list means "notify for everything". A preset whose ids all point at
        // removed groups is not empty, so it notifies for nothing.
        if (groupIds.isEmpty()) {
            // If no groups are selected, show all items
            return true;
        }

        // Check if any group contains this item
        for (String groupId : groupIds) {
            NotifierGroup group = groupManager.getGroup(groupId);
            if (group != null && group.containsItem(stack)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Serializes the preset to JSON
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);

        JsonArray groupsArray = new JsonArray();
        for (String groupId : groupIds) {
            groupsArray.add(groupId);
        }
        json.add("groupIds", groupsArray);

        return json;
    }

    /**
     * Deserializes a preset from JSON
     */
    public static NotifierPreset fromJson(JsonObject json) {
        String id = json.get("id").getAsString();
        String name = json.get("name").getAsString();

        NotifierPreset preset = new NotifierPreset(id, name);

        JsonArray groupsArray = json.getAsJsonArray("groupIds");
        for (JsonElement element : groupsArray) {
            preset.addGroup(element.getAsString());
        }

        return preset;
    }

    /**
     * Serializes the preset for sharing (includes all group data inline)
     */
    public JsonObject toShareJson(NotifierGroupManager groupManager) {
        // The share format is type "pickup_notifier_preset", version 1, then data.name and
        // data.groups[], each entry holding {name, items}. Group ids are not written, and groups
        // the manager cannot find are left out.
        JsonObject json = new JsonObject();
        json.addProperty("type", "pickup_notifier_preset");
        json.addProperty("version", 1);

        // Serialize preset metadata
        JsonObject data = new JsonObject();
        data.addProperty("name", name);

        // Serialize groups inline
        JsonArray groupsArray = new JsonArray();
        for (String groupId : groupIds) {
            NotifierGroup group = groupManager.getGroup(groupId);
            if (group != null) {
                JsonObject groupData = new JsonObject();
                groupData.addProperty("name", group.getName());

                JsonArray itemsArray = new JsonArray();
                for (ResourceLocation item : group.getItems()) {
                    itemsArray.add(item.toString());
                }
                groupData.add("items", itemsArray);

                groupsArray.add(groupData);
            }
        }
        data.add("groups", groupsArray);

        json.add("data", data);
        return json;
    }

    /**
     * Deserializes a shared preset (creates groups with new IDs)
     */
    public static NotifierPreset fromShareJson(JsonObject json, NotifierGroupManager groupManager) {
        // Every group is parsed before any is added to the manager. If an entry throws, no group
        // is added to the manager, and no preset is returned.
        if (!json.has("type") || !"pickup_notifier_preset".equals(json.get("type").getAsString())) {
            throw new IllegalArgumentException("Invalid preset share data");
        }

        JsonObject data = json.getAsJsonObject("data");
        String name = data.get("name").getAsString();

        // Create preset with new ID
        NotifierPreset preset = new NotifierPreset(name);

        // Create groups and add them to the manager
        JsonArray groupsArray = data.getAsJsonArray("groups");
        List<NotifierGroup> parsedGroups = new ArrayList<>();
        for (JsonElement element : groupsArray) {
            JsonObject groupData = element.getAsJsonObject();
            String groupName = groupData.get("name").getAsString();

            // Create new group with new ID
            NotifierGroup group = new NotifierGroup(groupName);

            JsonArray itemsArray = groupData.getAsJsonArray("items");
            for (JsonElement itemElement : itemsArray) {
                group.addItem(new ResourceLocation(itemElement.getAsString()));
            }

            parsedGroups.add(group);
        }

        for (NotifierGroup group : parsedGroups) {
            // Add group to manager and preset
            groupManager.addGroup(group);
            // The id was just generated, so addGroup appends it and the shared order is kept.
            preset.addGroup(group.getId());
        }

        return preset;
    }

    /**
     * Creates a copy of this preset with a new ID (for duplication)
     */
    public NotifierPreset copy() {
        // Only the ids are copied, not the groups. Both presets refer to the same manager groups,
        // so editing a group affects both.
        NotifierPreset copy = new NotifierPreset(name + " (Copy)");
        copy.groupIds.addAll(groupIds);
        return copy;
    }
}
