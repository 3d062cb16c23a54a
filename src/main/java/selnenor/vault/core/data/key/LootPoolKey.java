package selnenor.vault.core.data.key;

import selnenor.vault.core.Version;
import selnenor.vault.core.world.loot.LootPool;

import net.minecraft.resources.ResourceLocation;

/**
 * The key of a loot pool, with the pool per data version.
 */
public class LootPoolKey extends NamedKey<LootPoolKey, LootPool, Version> {

    public LootPoolKey(ResourceLocation id, String name) {
        super(id, name);
    }

    public static LootPoolKey create(ResourceLocation id, String name) {
        return new LootPoolKey(id, name);
    }
}
