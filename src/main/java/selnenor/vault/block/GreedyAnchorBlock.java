/*
 * Defines a block that ties a greed trader to one spot for the player who placed it. On the
 * server, placement checks the player's greed tier, then records the owner on the
 * GreedyAnchorTileEntity and starts its summoning; the tile's static tick runs through the ticker
 * supplied here. Only the owner can break or use the block. Using it toggles whether the trader
 * stays at the anchor when the owner sneaks, and otherwise teleports a loaded trader onto the
 * block. Removing the block despawns the trader, and a random client-side effect draws gold dust,
 * falling particles and four corner flames.
 */
package selnenor.vault.block;

import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.GreedyAnchorTileEntity;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.entity.entity.GreedTraderEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModParticles;
import selnenor.vault.util.BlockHelper;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.Random;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.MaterialColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

public class GreedyAnchorBlock extends Block implements EntityBlock {

    /**
     * Dust colour is given as red, green and blue in the 0 to 1 range, with particle size 1; one
     * instance is shared by every gold dust particle the display effect spawns.
     */
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(new Vector3f(1.0f, 0.84f, 0.0f), 1.0f);

    /**
     * Full-cube outline, 0 to 16 pixels on every axis, returned for every state.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 16, 16);

    public GreedyAnchorBlock() {
        // Besides the hardness and resistance pair, the builder chains two more settings; the last
        // gives every state a light level of 10.
        super(Properties.m_60944_(Material.f_76278_, MaterialColor.f_76366_)
                .m_60913_(5.0F, 3600000.0F)
                .m_60955_()
                .m_60953_((p) -> 10));
    }

    @Override
    public VoxelShape m_5940_(@Nonnull BlockState state, @Nonnull BlockGetter level, @Nonnull BlockPos pos, @Nonnull CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new GreedyAnchorTileEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            @NotNull Level level, @NotNull BlockState state, @NotNull BlockEntityType<T> type) {
        // Hands the type match to BlockHelper.getTicker with the registered anchor type and the
        // tile's static tick. This method applies no client or server check of its own.
        return BlockHelper.getTicker(
                type,
                ModBlocks.GREEDY_ANCHOR_TILE_ENTITY,
                (lvl, pos, st, tile) -> GreedyAnchorTileEntity.tick(lvl, pos, st, tile)
        );
    }

    @Override
    public void m_6402_(Level level, @NotNull BlockPos pos, @NotNull BlockState state,
                        @Nullable LivingEntity placer, @NotNull ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);

        // Work after the super call is server-only and needs a ServerPlayer placer, so a null or
        // non-player placer leaves the anchor with no owner and no summoning.
        if (level.m_5776_() || !(placer instanceof ServerPlayer player)) return;

        PlayerGreedTreeData data = PlayerGreedTreeData.get((ServerLevel) level);
        // A tier below 1 undoes the placement: the block is destroyed without drops, one anchor
        // item goes back into the player's inventory, and a red message appears on the action bar.
        if (data.getGreedTier(player) < 1) {
            level.m_46961_(pos, false);
            player.m_150109_().m_36054_(new ItemStack(this));
            player.m_5661_(
                    new TextComponent("You must reach Greed Tier 1 before placing a Greedy Anchor.")
                            .m_130940_(ChatFormatting.RED),
                    true);
            return;
        }

        // If the block entity is missing or of another type, placement ends silently with no owner
        // set.
        BlockEntity be = level.m_7702_(pos);
        if (!(be instanceof GreedyAnchorTileEntity anchor)) return;

        anchor.setOwnerUuid(player.m_142081_());
        anchor.startSummoning();
        CommonEvents.PLAYER_ACTIVITY.invoke(player, "place_greedy_anchor");
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                        @NotNull BlockState newState, boolean isMoving) {
        // This runs only when the block is replaced by a different block, not on a state change of
        // the same block. The block entity is read before the super call, while it is still at
        // this position, so the trader is despawned along with the anchor.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof GreedyAnchorTileEntity anchor) {
                anchor.despawnTrader();
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public float m_5880_(@NotNull BlockState state, @NotNull Player player,
                         @NotNull BlockGetter level, @NotNull BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        // A destroy progress of zero means a non-owner never breaks the anchor, however long they
        // mine. Owners, and positions without an anchor tile, get the normal progress.
        if (be instanceof GreedyAnchorTileEntity anchor && !anchor.isOwner(player)) {
            return 0.0f;
        }
        return super.m_5880_(state, player, level, pos);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client returns SUCCESS at once so the hand swings; the real work happens on the
        // server.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.PASS;

        BlockEntity be = level.m_7702_(pos);
        if (!(be instanceof GreedyAnchorTileEntity anchor)) return InteractionResult.PASS;
        // Each gate from here returns PASS: a non-owner, an anchor with no trader id, or an id
        // that does not resolve to a GreedTraderEntity loaded in this level.
        if (!anchor.isOwner(player)) return InteractionResult.PASS;

        UUID traderId = anchor.getTraderUuid();
        if (traderId == null) return InteractionResult.PASS;

        net.minecraft.world.entity.Entity ent = serverLevel.m_8791_(traderId);
        if (!(ent instanceof GreedTraderEntity trader)) return InteractionResult.PASS;

        // A sneaking owner toggles the trader's stay-at-anchor setting instead of teleporting it.
        if (player.m_6144_() && player instanceof ServerPlayer serverPlayer) {
            trader.toggleStaysAtAnchor(serverPlayer);
            return InteractionResult.SUCCESS;
        }

        // The target is the top centre of the anchor: for pos (10, 64, -3) the trader lands at
        // (10.5, 65.0, -2.5).
        double tx = pos.m_123341_() + 0.5;
        double ty = pos.m_123342_() + 1.0;
        double tz = pos.m_123343_() + 0.5;

        // A burst of 15 particles marks the spot the trader leaves, one block above its position;
        // a matching burst follows at the target after the move.
        serverLevel.m_8767_(ParticleTypes.f_123767_,
                trader.m_20185_(), trader.m_20186_() + 1.0, trader.m_20189_(),
                15, 0.3, 0.5, 0.3, 0.1);

        // Moves the trader but keeps its current yaw and pitch, then records this block as its
        // anchor.
        trader.m_7678_(tx, ty, tz, trader.m_146908_(), trader.m_146909_());
        trader.setAnchorPos(pos);

        serverLevel.m_8767_(ParticleTypes.f_123767_,
                tx, ty + 1.0, tz,
                15, 0.3, 0.5, 0.3, 0.1);

        serverLevel.m_5594_(null, pos, SoundEvents.f_11852_, SoundSource.NEUTRAL, 0.8f, 1.2f);

        return InteractionResult.SUCCESS;
    }

    /**
     * Four corner points, each 2.5 pixels (0.15625 of a block) in from two edges at half height;
     * 0.84375 is the same inset measured from the far side.
     */
    private static double[][] PODIUM_OFFSETS = {
            {0.15625, 0.5, 0.15625},
            {0.84375, 0.5, 0.15625},
            {0.15625, 0.5, 0.84375},
            {0.84375, 0.5, 0.84375},
    };

    @Override
    public void m_7100_(@Nonnull BlockState state, @Nonnull Level level, @Nonnull BlockPos pos, @Nonnull Random rand) {
        double cx = pos.m_123341_() + 0.5;
        double cy = pos.m_123342_() + 0.5;
        double cz = pos.m_123343_() + 0.5;

        // 40% chance: one gold dust at a random angle on a ring of radius 0.3 to 0.5 around the
        // block centre, up to half a block above centre, drifting upward at 0.02.
        if (rand.nextFloat() < 0.4f) {
            double angle = rand.nextDouble() * Math.PI * 2;
            double radius = 0.3 + rand.nextDouble() * 0.2;
            level.m_7106_(GOLD_DUST,
                    cx + Math.cos(angle) * radius,
                    cy + rand.nextDouble() * 0.5,
                    cz + Math.sin(angle) * radius,
                    0.0, 0.02, 0.0);
        }

        // 20% chance: one particle 0.8 above centre with Gaussian horizontal spread (standard
        // deviation 0.3), moving down at 0.3.
        if (rand.nextFloat() < 0.2f) {
            level.m_7106_(ParticleTypes.f_123809_,
                    cx + rand.nextGaussian() * 0.3,
                    cy + 0.8,
                    cz + rand.nextGaussian() * 0.3,
                    0.0, -0.3, 0.0);
        }

        // Each corner rolls separately at 70%, so each call spawns zero to four flames; jx and jz
        // shift each flame by less than 0.02 either way.
        for (double[] offset : PODIUM_OFFSETS) {
            if (rand.nextFloat() < 0.7f) {
                double jx = (rand.nextDouble() - 0.5) * 0.04;
                double jz = (rand.nextDouble() - 0.5) * 0.04;
                level.m_7106_((ParticleOptions) ModParticles.GREED_FLAME.get(),
                        pos.m_123341_() + offset[0] + jx,
                        pos.m_123342_() + offset[1],
                        pos.m_123343_() + offset[2] + jz,
                        0.0, 0.02, 0.0);
            }
        }
    }
}
