/*
 * Implements the vault altar block. A player places it to register an altar they own, right-clicks
 * it with items to start or feed it, and breaks it to recover both the altar and any held input.
 * Interaction happens only on the server and branches on the block entity's AltarState. IDLE
 * accepts a new input that the altar config can turn into an output, and ACCEPTING and COMPLETE
 * allow withdrawing by sneaking. The owner can also, in ACCEPTING, reroll a pillar, complete every
 * line with infusion dust, or feed items. A POWERED flag tracks the redstone signal so that a
 * rising edge triggers the altar, and placement and removal keep PlayerVaultAltarData in step with
 * the world.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.VaultAltarTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.BlockHelper;
import selnenor.vault.world.data.PlayerVaultAltarData;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.MaterialColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

import org.jetbrains.annotations.NotNull;

public class VaultAltarBlock extends Block implements EntityBlock {
    /**
     * POWERED mirrors the last redstone signal seen in m_6861_; it starts false in both the
     * default state and the placement state.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    public VaultAltarBlock() {
        super(BlockBehaviour.Properties.m_60944_(Material.f_76278_, MaterialColor.f_76367_)
                .m_60913_(3.0F, 3600000.0F)
                .m_60955_());
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(POWERED, Boolean.valueOf(false)));
    }

    @Nullable
    @Override
    public <A extends BlockEntity> BlockEntityTicker<A> m_142354_(@NotNull Level level, @NotNull BlockState state,
            @NotNull BlockEntityType<A> type) {
        // Chooses the client or the server tick routine by side, passing the requested type
        // together with the altar's registered type to BlockHelper.getTicker.
        return level.m_5776_()
            ? BlockHelper.getTicker(type, ModBlocks.VAULT_ALTAR_TILE_ENTITY,
                (tickLevel, tickPos, tickState, tile) -> VaultAltarTileEntity.tickClient(tickLevel, tickPos, tickState,
                        tile))
            : BlockHelper.getTicker(type, ModBlocks.VAULT_ALTAR_TILE_ENTITY,
                (tickLevel, tickPos, tickState, tile) -> VaultAltarTileEntity.tick(tickLevel, tickPos, tickState,
                        tile));
    }

    @Nullable
    public BlockState m_5573_(@NotNull BlockPlaceContext context) {
        return m_49966_().m_61124_(POWERED, false);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[] { POWERED });
    }

    @Nullable
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return ModBlocks.VAULT_ALTAR_TILE_ENTITY.m_155264_(pos, state);
    }

    @NotNull
    public InteractionResult m_6227_(@NotNull BlockState state, Level world, @NotNull BlockPos pos,
            @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // Only the main-hand call on the server does any work; the client and off-hand calls just
        // report SUCCESS, so each click is handled once.
        if (world.f_46443_ || hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.SUCCESS;
        }

        // Forge fake players are turned away as well, so only real connected players can operate
        // the altar.
        if (!(player instanceof ServerPlayer serverPlayer) || player instanceof FakePlayer) {
            return InteractionResult.SUCCESS;
        }

        ServerLevel serverLevel = serverPlayer.m_183503_();
        ItemStack input = player.m_21205_();
        VaultAltarTileEntity altar = getAltarTileEntity(world, pos);
        if (altar == null)
            return InteractionResult.SUCCESS;

        if (altar.getAltarState() == VaultAltarTileEntity.AltarState.IDLE) {
            // In IDLE, an item with no configured output for this player is ignored and the held
            // stack is left untouched.
            if (ModConfigs.VAULT_ALTAR.getOutput(input, player.m_142081_()).isPresent()) {
                // A copy is taken before onAddInput because that call may shrink the held stack to
                // empty, after which it could no longer be matched.
                ItemStack match = input.m_41777_();
                InteractionResult result = altar.onAddInput(serverPlayer, input);

                if (result == InteractionResult.SUCCESS) {
                    if (input.m_41619_()) {
                        // Move another stack of the same item into the now empty selected slot
                        Inventory inventory = player.m_150109_();
                        // For example, handing over the last of a stack leaves the selected slot
                        // empty, so the first other slot holding a matching stack is moved into it
                        // and the player can keep clicking. A negative slot means nothing matched,
                        // and then nothing moves.
                        int slot = inventory.m_36030_(match);
                        if (slot >= 0) {
                            ItemStack newStack = inventory.m_8020_(slot).m_41777_();
                            inventory.m_6836_(slot, ItemStack.f_41583_);
                            inventory.m_6836_(inventory.f_35977_, newStack);
                        }
                    }
                }

                return result;
            } else {
                return InteractionResult.SUCCESS;
            }
        } else {
            if (player.m_6144_()) {
                // Withdrawal is allowed only while the altar is taking items or holding a finished
                // result; in any other non-idle state, sneaking does nothing.
                if (altar.getAltarState() != VaultAltarTileEntity.AltarState.ACCEPTING
                        && altar.getAltarState() != VaultAltarTileEntity.AltarState.COMPLETE) {
                    return InteractionResult.SUCCESS;
                }

                InteractionResult result = altar.onRemoveInput(serverPlayer.m_142081_());
                // Saved altar data is marked dirty because withdrawing changes what is stored for
                // this altar.
                PlayerVaultAltarData.get(serverLevel).m_77762_();
                return result;
            } else {
                // Non-sneaking clicks act only while ACCEPTING, and then only for the owner;
                // anyone else gets a red status-bar message.
                if (altar.getAltarState() != VaultAltarTileEntity.AltarState.ACCEPTING)
                    return InteractionResult.SUCCESS;

                if (!serverPlayer.m_142081_().equals(altar.getOwner())) {
                    serverPlayer.m_5661_(new TranslatableComponent("message.the_vault.vault_altar.not_yours")
                            .m_130940_(ChatFormatting.RED), true);
                    return InteractionResult.SUCCESS;
                }

                if (input.m_150930_(ModItems.ECHOED_ENDER)) {
                    // The hit location minus the block's corner gives coordinates inside the
                    // block, from 0 to 1 on each axis, and these pick the clicked pillar.
                    rerollClickedPillar(serverPlayer, altar, input, hit.m_82450_().m_82546_(Vec3.m_82528_(pos)));
                } else if (input.m_150930_(ModItems.INFUSION_DUST)) {
                    completeWithInfusionDust(serverPlayer, altar, input);
                } else if (input.m_41619_()) {
                    feedFromBag(serverPlayer, altar);
                } else {
                    altar.feedFromMainHand(serverPlayer);
                }

                return InteractionResult.SUCCESS;
            }
        }
    }

    /**
     * Pillar centres are indexed 0 to 3: 0 is the east-north corner, 1 east-south, 2 west-south
     * and 3 west-north, each 1/16 inward from the block edges. pillarIndexAt uses the same
     * numbering.
     */
    private static final double[] PILLAR_CENTRE_X = { 0.9375, 0.9375, 0.0625, 0.0625 };
    private static final double[] PILLAR_CENTRE_Z = { 0.0625, 0.9375, 0.9375, 0.0625 };

    public static double pillarCentreX(int pillar) {
        // Only indices 0 to 3 exist; any other value throws ArrayIndexOutOfBoundsException.
        return PILLAR_CENTRE_X[pillar];
    }

    public static double pillarCentreZ(int pillar) {
        return PILLAR_CENTRE_Z[pillar];
    }

    /**
     * Splits the block into quarters at 0.5, and a value of exactly 0.5 counts as east or south.
     * For example, local (0.8, 0.2) is east and not south, so it gives pillar 0, whose centre is
     * (0.9375, 0.0625).
     */
    public static int pillarIndexAt(double localX, double localZ) {
        boolean east = localX >= 0.5;
        boolean south = localZ >= 0.5;
        if (east) {
            return south ? 1 : 0;
        }
        return south ? 2 : 3;
    }

    private static void rerollClickedPillar(ServerPlayer player, VaultAltarTileEntity altar, ItemStack offering,
            Vec3 localHit) {
        VaultAltarTileEntity.RerollResult result = altar.rerollLine(
                player, pillarIndexAt(localHit.f_82479_, localHit.f_82481_));
        // Only a successful reroll consumes one ECHOED_ENDER, and never for a creative player.
        // LINE_DONE and NOTHING_ELSE_ROLLS tell the player why nothing happened, and any other
        // result is silent.
        switch (result) {
            case REROLLED -> {
                if (!player.m_7500_()) {
                    offering.m_41774_(1);
                }
            }
            case LINE_DONE -> player.m_5661_(new TranslatableComponent("message.the_vault.vault_altar.line_done")
                    .m_130940_(ChatFormatting.GRAY), true);
            case NOTHING_ELSE_ROLLS -> player.m_5661_(
                    new TranslatableComponent("message.the_vault.vault_altar.nothing_else_rolls")
                            .m_130940_(ChatFormatting.GRAY),
                    true);
            default -> {
            }
        }
    }

    private static void completeWithInfusionDust(ServerPlayer player, VaultAltarTileEntity altar, ItemStack dust) {
        // A false result from completeEveryLine leaves the dust unspent and tells the player the
        // altar is already complete.
        if (!altar.completeEveryLine()) {
            player.m_5661_(new TranslatableComponent("message.the_vault.vault_altar.already_complete")
                            .m_130940_(ChatFormatting.GRAY),
                    true);
            return;
        }
        if (!player.m_7500_()) {
            dust.m_41774_(1);
        }
    }

    private static void feedFromBag(ServerPlayer player, VaultAltarTileEntity altar) {
        int fed = altar.feedFromBag(player);
        // The number of items fed is shown to the player; zero gives a separate message instead.
        if (fed > 0) {
            player.m_5661_(
                    new TranslatableComponent("message.the_vault.vault_altar.fed", fed)
                            .m_130940_(ChatFormatting.GRAY),
                    true);
        } else {
            player.m_5661_(
                    new TranslatableComponent("message.the_vault.vault_altar.nothing_to_feed")
                            .m_130940_(ChatFormatting.GRAY),
                    true);
        }
    }

    public void m_6861_(@NotNull BlockState state, Level level, @NotNull BlockPos pos, @NotNull Block neighborBlock,
            @NotNull BlockPos neighborPos, boolean isMoving) {
        // Runs only on the server. onAltarPowered fires only on a rising edge, when the neighbour
        // signal turns on while POWERED was false; staying powered or losing power does not
        // trigger it.
        if (!level.f_46443_) {
            boolean powered = level.m_46753_(pos);
            if (powered != state.m_61143_(POWERED)) {
                if (powered) {
                    VaultAltarTileEntity altar = getAltarTileEntity(level, pos);
                    if (altar != null)
                        altar.onAltarPowered();
                }
            }

            // The state is written back on every neighbour change with flag 3, which updates
            // neighbours and sends the change to clients, even when POWERED has not changed.
            level.m_7731_(pos, state.m_61124_(POWERED, powered), 3);
        }
    }

    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter world, BlockPos pos,
            @Nullable Direction side) {
        // Lets redstone wire connect from every side, including when side is null.
        return true;
    }

    private VaultAltarTileEntity getAltarTileEntity(Level worldIn, BlockPos pos) {
        BlockEntity te = worldIn.m_7702_(pos);
        return te instanceof VaultAltarTileEntity tile ? tile : null;
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
            @NotNull BlockState newState, boolean isMoving) {
        // With no altar entity, or when the block is replaced by anything other than air, the
        // method returns before any drop and without calling super.
        VaultAltarTileEntity altar = getAltarTileEntity(level, pos);
        if (altar == null)
            return;

        if (newState.m_60734_() != Blocks.f_50016_)
            return;

        // While ACCEPTING or COMPLETE, the held input is dropped 1.2 blocks above the base so it
        // is not lost along with the altar.
        if (altar.getAltarState() == VaultAltarTileEntity.AltarState.ACCEPTING
                || altar.getAltarState() == VaultAltarTileEntity.AltarState.COMPLETE) {
            ItemEntity entity = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1.2,
                    pos.m_123343_() + 0.5, altar.getInput());
            level.m_7967_(entity);
        }

        // The altar itself always drops as an item at the block centre, whatever tool broke it.
        ItemEntity entity = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                new ItemStack(ModBlocks.VAULT_ALTAR));
        level.m_7967_(entity);

        // Removes this position from the owner's altar list before super runs.
        PlayerVaultAltarData.get((ServerLevel) level).removeAltar(altar.getOwner(), pos);
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public void m_6402_(Level level, @NotNull BlockPos pos, @NotNull BlockState state, @Nullable LivingEntity placer,
        @NotNull ItemStack stack) {
        // Client placements are skipped. Ownership is assigned only on the server and only when a
        // Player placed the block, so a non-player placer leaves the altar unowned and
        // unregistered.
        if (level.f_46443_)
            return;

        VaultAltarTileEntity altar = (VaultAltarTileEntity) level.m_7702_(pos);
        if (altar == null || !(placer instanceof Player))
            return;

        // The owner and the IDLE state are set and synced to clients before the altar is recorded
        // in PlayerVaultAltarData under the placer's UUID.
        altar.setOwner(placer.m_142081_());
        altar.setAltarState(VaultAltarTileEntity.AltarState.IDLE);
        altar.sendUpdates();

        PlayerVaultAltarData.get((ServerLevel) level).addAltar(placer.m_142081_(), pos);
        super.m_6402_(level, pos, state, placer, stack);
    }
}
