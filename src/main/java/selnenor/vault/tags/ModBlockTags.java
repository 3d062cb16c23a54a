package selnenor.vault.tags;

import selnenor.vault.VaultMod;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Block tag keys in the mod's namespace. Each key names the block tag file of the same name.
 */
public class ModBlockTags {
    public static TagKey<Block> VAULT_LOOTABLES = BlockTags.create(VaultMod.id("vault_lootables"));
}
