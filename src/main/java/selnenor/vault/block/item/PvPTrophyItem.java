/*
 * Trophy block item that records an owner and a time, all kept inside the stack's BlockEntityTag.
 * The create methods build a stack with an owner UUID, owner name and time. On the server, the
 * inventory tick makes the current holder the owner if none is set yet. The client tooltip shows
 * the owner, preferring a live profile name, plus the formatted time.
 */
package selnenor.vault.block.item;

import com.mojang.authlib.GameProfile;

import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.McClientHelper;

import java.util.List;
import java.util.UUID;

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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class PvPTrophyItem extends BlockItem {

    private static final String BLOCK_ENTITY_TAG = "BlockEntityTag";

    public static final String NBT_OWNER_UUID = "OwnerUUID";
    public static final String NBT_OWNER_NAME = "OwnerName";
    public static final String NBT_TIME = "Time";

    public PvPTrophyItem(Block blockIn) {
        super(blockIn, new Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(1));
    }

    @Override
    public void m_6883_(@Nonnull ItemStack itemStack, @Nonnull Level world, @Nonnull Entity entity, int itemSlot, boolean isSelected) {
        // Ownership is written only on the server and only for a ServerPlayer holder; client-side
        // ticks return before touching the tag.
        if (world.f_46443_) {
            return;
        }

        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag tag = itemStack.m_41698_(BLOCK_ENTITY_TAG);

        // Don't change owner once assigned
        if (tag.m_128441_(NBT_OWNER_UUID)) {
            return;
        }

        tag.m_128359_(NBT_OWNER_UUID, player.m_142081_().toString());
        tag.m_128359_(NBT_OWNER_NAME, player.m_7755_().getString());
        // The super hook runs only in the tick that assigns an owner; the early returns above skip
        // it in all other cases.
        super.m_6883_(itemStack, world, entity, itemSlot, isSelected);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void m_7373_(@Nonnull ItemStack stack, @Nullable Level worldIn, @Nonnull List<Component> tooltip, @Nonnull TooltipFlag flag) {
        super.m_7373_(stack, worldIn, tooltip, flag);
        CompoundTag tag = stack.m_41698_(BLOCK_ENTITY_TAG);
        String uuidString = tag.m_128461_(NBT_OWNER_UUID);
        // A missing owner UUID reads as an empty string and becomes a null UUID instead of being
        // parsed.
        UUID ownerUUID = uuidString.isEmpty() ? null : UUID.fromString(uuidString);
        // The online profile name for the UUID wins. Otherwise the stored OwnerName is used, and
        // if that is empty too, the line shows ???.
        String ownerNickname = McClientHelper.getOnlineProfile(ownerUUID)
                .map(GameProfile::getName)
                .orElse(tag.m_128461_(NBT_OWNER_NAME));
        int time = tag.m_128451_(NBT_TIME);
        if (!ownerNickname.isEmpty()) {
            tooltip.add(new TextComponent("Awarded to: ").m_7220_(new TextComponent(ownerNickname).m_130940_(ChatFormatting.YELLOW)));
        } else {
            tooltip.add(new TextComponent("Awarded to: ").m_7220_(new TextComponent("???").m_130940_(ChatFormatting.GRAY)));
        }

        // The stored Time is passed to UIHelper.formatTimeString; a stack without a Time entry
        // reads as 0.
        tooltip.add(new TextComponent("Time: ").m_7220_(new TextComponent(UIHelper.formatTimeString(time)).m_130940_(ChatFormatting.GRAY)));
    }

    public static ItemStack create(ServerPlayer owner, int time) {
        // A null player yields a trophy with no owner fields, which the inventory tick then
        // assigns to the first server player holding it.
        return create(owner == null ? null : owner.m_142081_(), owner == null ? null : owner.m_7755_().getString(), time);
    }

    public static ItemStack create(UUID ownerUUID, String ownerNickname, int time) {
        ItemStack disk = new ItemStack(ModBlocks.PVP_TROPHY_BLOCK_ITEM);
        CompoundTag tag = disk.m_41698_(BLOCK_ENTITY_TAG);

        // Null owner values are left out of the tag rather than written, while the time is always
        // stored.
        if (ownerUUID != null) {
            tag.m_128359_(NBT_OWNER_UUID, ownerUUID.toString());
        }

        if (ownerNickname != null) {
            tag.m_128359_(NBT_OWNER_NAME, ownerNickname);
        }

        tag.m_128405_(NBT_TIME, time);
        return disk;
    }
}
