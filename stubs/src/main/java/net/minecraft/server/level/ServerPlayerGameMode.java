// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.ServerPlayerGameMode (only what the mod uses).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;

import javax.annotation.Nullable;

public class ServerPlayerGameMode {
    protected ServerLevel f_9244_;
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    @Nullable
    private GameType previousGameModeForPlayer;
    private boolean isDestroyingBlock;
    private BlockPos destroyPos = BlockPos.f_121853_;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
        this.f_9244_ = player.m_183503_();
    }

    /** changeGameModeForPlayer */
    public boolean m_143473_(GameType type) {
        if (type == this.gameModeForPlayer) {
            return false;
        }
        this.previousGameModeForPlayer = this.gameModeForPlayer;
        this.gameModeForPlayer = type;
        return true;
    }

    /** getGameModeForPlayer */
    public GameType m_9290_() {
        return this.gameModeForPlayer;
    }

    /** setLevel */
    public void m_9260_(ServerLevel level) {
        this.f_9244_ = level;
    }

    /**
     * useItem: the player's right click in the air (unless a spectator or the item cools down): the Forge right-click
     * event, then the held stack's use; the stack the use returns goes in the hand (a creative player's count kept).
     */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (!EffectiveSide.get().isServer()) {
            return EffectiveSide.callAs(LogicalSide.SERVER, () -> this.m_6261_(player, level, stack, hand));
        }
        if (this.gameModeForPlayer == GameType.SPECTATOR || player.m_36335_().m_41519_(stack.m_41720_())) {
            return InteractionResult.PASS;
        }
        InteractionResult cancelled = ForgeHooks.onItemRightClick(player, hand);
        if (cancelled != null) {
            return cancelled;
        }
        int count = stack.m_41613_();
        InteractionResultHolder<ItemStack> result = stack.m_41682_(level, player, hand);
        ItemStack held = result.m_19095_();
        if (player.m_7500_() && held != ItemStack.f_41583_) {
            held.m_41764_(count);
        }
        player.m_21008_(hand, held.m_41619_() ? ItemStack.f_41583_ : held);
        return result.m_19089_();
    }

    /**
     * useItemOn: the player's right click on a block (the Forge right-click event, then the block's use unless a
     * sneaking player holds something, then the held item's use on the block).
     */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (!EffectiveSide.get().isServer()) {
            return EffectiveSide.callAs(LogicalSide.SERVER, () -> this.m_7179_(player, level, stack, hand, hit));
        }
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        PlayerInteractEvent.RightClickBlock event = ForgeHooks.onRightClickBlock(player, hand, pos, hit);
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        boolean holding = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
        boolean bypass = player.m_36341_() && holding;
        if (event.getUseBlock() == Event.Result.ALLOW || (event.getUseBlock() != Event.Result.DENY && !bypass)) {
            InteractionResult result = state.m_60664_(level, player, hand, hit);
            if (result.m_19077_()) {
                return result;
            }
        }
        if (event.getUseItem() == Event.Result.ALLOW || (!stack.m_41619_() && event.getUseItem() != Event.Result.DENY)) {
            if (player.m_36335_().m_41519_(stack.m_41720_())) {
                return InteractionResult.PASS;
            }
            int count = stack.m_41613_();
            InteractionResult result = stack.m_41661_(new UseOnContext(player, hand, hit));
            if (player.m_7500_()) {
                stack.m_41764_(count);
            }
            return result;
        }
        return InteractionResult.PASS;
    }

    /**
     * handleBlockBreakAction (named plainly): START_DESTROY_BLOCK is the player's left click on a block (the Forge
     * left-click event, then in creative the break; else the block's attack unless the event denies it, and the break
     * at once when one hit is enough, else the player is left destroying it); ABORT_DESTROY_BLOCK lets go.
     */
    public void handleBlockBreakAction(BlockPos pos, net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action action, net.minecraft.core.Direction face) {
        if (!EffectiveSide.get().isServer()) {
            EffectiveSide.runAs(LogicalSide.SERVER, () -> this.handleBlockBreakAction(pos, action, face));
            return;
        }
        if (action == net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK) {
            this.isDestroyingBlock = false;
            return;
        }
        PlayerInteractEvent.LeftClickBlock event = ForgeHooks.onLeftClickBlock(this.f_9245_, pos, face);
        if (event.isCanceled() || (this.gameModeForPlayer != GameType.CREATIVE && event.getResult() == Event.Result.DENY)) {
            return;
        }
        if (this.gameModeForPlayer == GameType.CREATIVE) {
            this.m_9280_(pos);
            return;
        }
        BlockState state = this.f_9244_.m_8055_(pos);
        float progress = 1.0F;
        if (!state.m_60795_()) {
            if (event.getUseBlock() != Event.Result.DENY) {
                state.m_60686_(this.f_9244_, pos, this.f_9245_);
            }
            progress = state.m_60625_(this.f_9245_, this.f_9244_, pos);
        }
        if (!state.m_60795_() && progress >= 1.0F) {
            this.m_9280_(pos);
        } else {
            this.isDestroyingBlock = true;
            this.destroyPos = pos.m_7949_();
        }
    }

    /**
     * destroyBlock: the player's finished break at pos (the Forge break event, the block's player-break step, then
     * its drops unless creative or the block needs a tool the player lacks); the held tool's mineBlock step (its wear)
     * unless creative.
     */
    public boolean m_9280_(BlockPos pos) {
        BlockState state = this.f_9244_.m_8055_(pos);
        if (ForgeHooks.onBlockBreakEvent(this.f_9244_, pos, state, this.f_9245_) == -1) {
            return false;
        }
        BlockEntity blockEntity = this.f_9244_.m_7702_(pos);
        ItemStack tool = this.f_9245_.m_21205_().m_41777_();
        boolean harvest = !this.f_9245_.m_7500_() && (!state.m_60834_() || tool.m_41735_(state));
        if (!this.f_9245_.m_7500_()) {
            this.f_9245_.m_21205_().m_41686_(this.f_9244_, state, pos, this.f_9245_);
        }
        boolean removed = state.m_60734_().onDestroyedByPlayer(state, this.f_9244_, pos, this.f_9245_, harvest, this.f_9244_.m_6425_(pos));
        if (removed && harvest) {
            state.m_60734_().m_6240_(this.f_9244_, this.f_9245_, pos, state, blockEntity, tool);
        }
        return true;
    }
}
