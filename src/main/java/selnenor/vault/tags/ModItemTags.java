/*
 * Holds the mod's item tag keys, each built from a mod-namespaced id, so item code can test
 * membership in decor, gems, pouches and vault gear groups.
 */
package selnenor.vault.tags;

import selnenor.vault.VaultMod;

import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public class ModItemTags {
    public static TagKey<Item> DECOR = ItemTags.create(VaultMod.id("decor"));

    public static TagKey<Item> GEMS = ItemTags.create(VaultMod.id("gems"));
    public static TagKey<Item> POUCHES = ItemTags.create(VaultMod.id("pouches"));

    public static TagKey<Item> VAULT_GEAR = ItemTags.create(VaultMod.id("vault_gear"));
}
