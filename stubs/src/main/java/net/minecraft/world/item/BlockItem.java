// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.BlockItem (only what the mod uses).
package net.minecraft.world.item;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

public class BlockItem extends Item {
    @Deprecated
    private final Block f_40563_;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.f_40563_ = block;
        f_41373_.put(block, this);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return this.m_40576_(new BlockPlaceContext(context));
    }

    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) {
            return InteractionResult.FAIL;
        }
        BlockPlaceContext placeContext = this.m_7732_(context);
        if (placeContext == null) {
            return InteractionResult.FAIL;
        }
        BlockState state = this.m_5965_(placeContext);
        if (state == null) {
            return InteractionResult.FAIL;
        }
        BlockPos pos = placeContext.m_8083_();
        Level level = placeContext.m_43725_();
        Player player = placeContext.m_43723_();
        ItemStack stack = placeContext.m_43722_();
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!this.m_7429_(placeContext, state)) {
            return InteractionResult.FAIL;
        }
        if (player != null && !level.f_46443_ && ForgeEventFactory.onBlockPlace(player, snapshot, placeContext.m_43719_())) {
            level.m_7731_(pos, snapshot.getReplacedBlock(), 3);
            return InteractionResult.FAIL;
        }
        // Minecraft also applies the stack's BlockStateTag to the placed state here, plays the
        // place sound and sends a game event; this stub does none of these.
        BlockState placed = level.m_8055_(pos);
        if (placed.m_60713_(state.m_60734_())) {
            this.m_7274_(pos, level, player, stack, placed);
            placed.m_60734_().m_6402_(level, pos, placed, player, stack);
        }
        if (player == null || !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** appendHoverText: the item's lines, then the block's own. */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, java.util.List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        this.f_40563_.m_5871_(stack, level, tooltip, flag);
    }

    @Nullable
    public BlockPlaceContext m_7732_(BlockPlaceContext context) {
        return context;
    }

    protected boolean m_7274_(BlockPos pos, Level level, @Nullable Player player, ItemStack stack, BlockState state) {
        return m_40582_(level, player, pos, stack);
    }

    @Nullable
    protected BlockState m_5965_(BlockPlaceContext context) {
        BlockState state = this.f_40563_.m_5573_(context);
        return state != null && this.m_40610_(context, state) ? state : null;
    }

    public static boolean m_40582_(Level level, @Nullable Player player, BlockPos pos, ItemStack stack) {
        // Unlike Minecraft, no server-side check is made here for block entities whose data only
        // operators may set.
        CompoundTag data = m_186336_(stack);
        if (data != null) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity != null) {
                CompoundTag saved = blockEntity.m_187482_();
                CompoundTag merged = saved.m_6426_();
                merged.m_128391_(data);
                if (!merged.equals(saved)) {
                    blockEntity.m_142466_(merged);
                    blockEntity.m_6596_();
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean m_40610_(BlockPlaceContext context, BlockState state) {
        // Always true in this stub; Minecraft also checks that the state can survive there and is
        // unobstructed.
        return true;
    }

    protected boolean m_7429_(BlockPlaceContext context, BlockState state) {
        return context.m_43725_().m_7731_(context.m_8083_(), state, 11);
    }

    @Override
    public String m_5524_() {
        return this.m_40614_().m_7705_();
    }

    @Override
    public void m_6787_(CreativeModeTab tab, NonNullList<ItemStack> items) {
        // Minecraft asks the block to fill the tab; this stub adds one plain stack itself.
        if (this.m_41389_(tab)) {
            items.add(new ItemStack(this));
        }
    }

    public Block m_40614_() {
        return this.f_40563_;
    }

    public void registerBlocks(Map<Block, Item> map, Item item) {
        map.put(this.m_40614_(), item);
    }

    @Nullable
    public static CompoundTag m_186336_(ItemStack stack) {
        return stack.m_41737_("BlockEntityTag");
    }
}
