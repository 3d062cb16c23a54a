package selnenor.vault.core.data.key;

import selnenor.vault.core.Version;
import selnenor.vault.core.world.loot.LootTable;

import net.minecraft.resources.ResourceLocation;

/**
 * The key of a loot table, with the table per data version.
 */
public class LootTableKey extends NamedKey<LootTableKey, LootTable, Version> {

    public LootTableKey(ResourceLocation id, String name) {
        super(id, name);
    }

    public static LootTableKey create(ResourceLocation id, String name) {
        return new LootTableKey(id, name);
    }
}
