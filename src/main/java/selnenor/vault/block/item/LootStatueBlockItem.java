package selnenor.vault.block.item;

import selnenor.vault.init.ModBlocks;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * The loot statue item the give command hands out: the statue block, carrying the name of the
 * player it shows.
 */
public class LootStatueBlockItem extends BlockItem {
    public static final String NBT_PLAYER_NICKNAME = "PlayerNickname";

    public LootStatueBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** The statue item for the named player. */
    public static ItemStack getStatueBlockItem(String name) {
        ItemStack stack = new ItemStack(ModBlocks.LOOT_STATUE);
        stack.m_41698_("BlockEntityTag").m_128359_(NBT_PLAYER_NICKNAME, name);
        return stack;
    }
}
