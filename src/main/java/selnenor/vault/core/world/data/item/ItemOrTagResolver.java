/*
 * Turns a text id into the list of items it names: a leading "#" marks an item tag whose members
 * are listed, otherwise the text is a single item id. Every path ends in an unmodifiable list, and
 * a parse failure, an unregistered item, a missing tag manager or an unknown tag yields an empty
 * list instead of an exception.
 */
package selnenor.vault.core.world.data.item;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;

public final class ItemOrTagResolver {

    public static final String TAG_PREFIX = "#";

    private ItemOrTagResolver() {
    }

    public static List<Item> resolve(String itemOrTagId) {
        // For example "#forge:ingots" has its one-character prefix stripped and goes to the tag
        // lookup as "forge:ingots", while "minecraft:stone" is looked up as an item.
        return itemOrTagId.startsWith(TAG_PREFIX)
                ? resolveTag(itemOrTagId.substring(TAG_PREFIX.length()))
                : resolveItem(itemOrTagId);
    }

    public static List<Item> resolveItem(String itemId) {
        var id = ResourceLocation.m_135820_(itemId);
        // A null parse result or an id absent from the item registry gives an empty list, so
        // callers never receive a null item.
        return id != null && ForgeRegistries.ITEMS.containsKey(id)
                ? List.of(ForgeRegistries.ITEMS.getValue(id))
                : List.of();
    }

    public static List<Item> resolveTag(String tagId) {
        var location = ResourceLocation.m_135820_(tagId);
        return location == null ? List.of() : resolveTag(location);
    }

    public static List<Item> resolveTag(ResourceLocation tagId) {
        ITagManager<Item> itemTags = ForgeRegistries.ITEMS.tags();

        if (itemTags == null) {
            return List.of();
        }

        TagKey<Item> tagKey = TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), tagId);

        // Checking the name first means an unknown tag returns empty instead of being passed to
        // getTag.
        if (!itemTags.isKnownTagName(tagKey)) {
            return List.of();
        }

        return itemTags.getTag(tagKey).stream().toList();
    }
}
