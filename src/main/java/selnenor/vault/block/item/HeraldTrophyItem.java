/*
 * Builds and describes the Herald trophy item. create writes the owner (if given), run time in
 * ticks, difficulty key and variant into BlockEntityTag, and sets CustomModelData to the variant's
 * ordinal. On the server, each inventory tick stamps the holder as owner on a trophy that has
 * none. The tooltip reads the same tag to show owner, time as mm:ss and difficulty.
 */
package selnenor.vault.block.item;

import selnenor.vault.block.HeraldTrophyBlock;
import selnenor.vault.block.entity.HeraldTrophyTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.VaultDifficulty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The Herald trophy item. Its BlockEntityTag carries owner, time, difficulty and variant; an
 * ownerless trophy is claimed by the first player holding it.
 */
public class HeraldTrophyItem extends BlockItem {
    private static final String BLOCK_ENTITY_TAG = "BlockEntityTag";

    public HeraldTrophyItem(Block block) {
        // Trophies do not stack.
        super(block, new Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(1));
    }

    public static ItemStack create(@Nullable ServerPlayer owner, HeraldTrophyBlock.Variant variant, int time, VaultDifficulty difficulty) {
        ItemStack stack = new ItemStack(ModBlocks.HERALD_TROPHY_BLOCK_ITEM);
        // Gets the BlockEntityTag compound, creating it if it is missing.
        CompoundTag tag = stack.m_41698_(BLOCK_ENTITY_TAG);
        if (owner != null) {
            tag.m_128359_(HeraldTrophyTileEntity.NBT_OWNER_UUID, owner.m_142081_().toString());
            tag.m_128359_(HeraldTrophyTileEntity.NBT_OWNER_NAME, owner.m_7755_().getString());
        }
        tag.m_128405_(HeraldTrophyTileEntity.NBT_TIME, time);
        tag.m_128359_(HeraldTrophyTileEntity.NBT_DIFFICULTY, difficulty.getKey());
        tag.m_128359_("Variant", variant.m_7912_());
        // The model data is the variant's ordinal, so reordering Variant constants changes which
        // model existing trophies show.
        stack.m_41784_().m_128405_("CustomModelData", variant.ordinal());
        return stack;
    }

    @Override
    public void m_6883_(@Nonnull ItemStack stack, @Nonnull Level level, @Nonnull Entity entity, int slot, boolean selected) {
        // Claiming runs only on the server and only for players.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag tag = stack.m_41698_(BLOCK_ENTITY_TAG);
        // An existing owner is never replaced, so the first player to hold an unowned trophy keeps
        // it.
        if (tag.m_128441_(HeraldTrophyTileEntity.NBT_OWNER_UUID)) {
            return;
        }
        tag.m_128359_(HeraldTrophyTileEntity.NBT_OWNER_UUID, player.m_142081_().toString());
        tag.m_128359_(HeraldTrophyTileEntity.NBT_OWNER_NAME, player.m_7755_().getString());
    }

    @Override
    public void m_7373_(@Nonnull ItemStack stack, @Nullable Level level, @Nonnull List<Component> tooltip, @Nonnull TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        CompoundTag tag = stack.m_41698_(BLOCK_ENTITY_TAG);
        String owner = tag.m_128461_(HeraldTrophyTileEntity.NBT_OWNER_NAME);
        // With no stored name, the tooltip shows a gray "???".
        tooltip.add(new TextComponent("Awarded to: ").m_7220_(new TextComponent(owner.isEmpty() ? "???" : owner)
                .m_130940_(owner.isEmpty() ? ChatFormatting.GRAY : ChatFormatting.YELLOW)));
        // Time is stored in ticks at 20 per second. For example, 2500 ticks gives 125 s, shown as
        // "02:05". Minutes are not capped, so 6000 s shows "100:00".
        int seconds = tag.m_128451_(HeraldTrophyTileEntity.NBT_TIME) / 20;
        tooltip.add(new TextComponent("Time: ").m_7220_(new TextComponent(String.format("%02d:%02d", seconds / 60, seconds % 60)).m_130940_(ChatFormatting.GRAY)));
        // Trophies without a difficulty key skip this line.
        if (tag.m_128441_(HeraldTrophyTileEntity.NBT_DIFFICULTY)) {
            tooltip.add(new TextComponent("Difficulty: ").m_7220_(new TextComponent(tag.m_128461_(HeraldTrophyTileEntity.NBT_DIFFICULTY)).m_130940_(ChatFormatting.GRAY)));
        }
    }
}
