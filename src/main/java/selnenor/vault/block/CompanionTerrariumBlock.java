/*
 * Defines a facing terrarium block that owns a block entity and ties access to an owner. Placement
 * by a player records that player as owner if none is set, and from then on, opening the menu and
 * breaking the block are refused for other players who fail the `m_7500_` check. Opening runs on
 * the server, which sends the block position to the menu provider. Drops are replaced by a single
 * terrarium item carrying the block entity's saved data, and the block cannot be pushed.
 */
package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.CompanionTerrariumTileEntity;
import selnenor.vault.container.CompanionTerrariumContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class CompanionTerrariumBlock extends FacedBlock implements EntityBlock {

    /**
     * The standard item tag key for block entity data, under which the drop stores the terrarium's
     * saved data.
     */
    private static final String BLOCK_ENTITY_TAG = "BlockEntityTag";

    public CompanionTerrariumBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76275_)
                .m_60955_()
                .m_60913_(0.5F, 1200.0F)
                .m_60918_(SoundType.f_56744_)
        );
        // The default state faces north until placement sets another facing.
        this.m_49959_(this.m_49966_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new CompanionTerrariumTileEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                   BlockEntityType<T> type) {
        // Hands the requested type and the terrarium's registered type to the helper, with a
        // lambda that forwards to the entity's static `tick`.
        return BlockHelper.getTicker(type, ModBlocks.COMPANION_TERRARIUM_TILE_ENTITY,
                (w, p, s, t) -> CompanionTerrariumTileEntity.tick(w, p, s, t));
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                             @Nullable LivingEntity placer, ItemStack stack) {
        // The parent placement runs first. The owner is then set only when none exists yet, so an
        // existing owner is never overwritten, and a placer that is not a player leaves the block
        // unowned.
        super.m_6402_(level, pos, state, placer, stack);

        if (level.m_7702_(pos) instanceof CompanionTerrariumTileEntity tile) {
            if (placer instanceof Player player && tile.getOwnerUUID() == null) {
                tile.setOwner(player.m_142081_(), player.m_36316_().getName());
            }
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                  InteractionHand hand, BlockHitResult hit) {
        // With no owner recorded, anyone may open the terrarium; a refused player gets PASS, the
        // same result as when the block entity is missing.
        if (level.m_7702_(pos) instanceof CompanionTerrariumTileEntity tile) {
            // Owner-only access
            if (tile.getOwnerUUID() != null
                    && !tile.isOwner(player.m_142081_())
                    && !player.m_7500_()) return InteractionResult.PASS;

            // Only a server player opens the menu. The buffer is written as position then an int
            // 0, and whatever reads it must read in that same order.
            if (player instanceof ServerPlayer serverPlayer) {
                NetworkHooks.openGui(serverPlayer,
                        new CompanionTerrariumContainer.Provider(pos),
                        buf -> {
                            buf.m_130064_(pos);
                            buf.writeInt(0);
                        });
                // Both branches return the same result derived from the level flag, so client and
                // server agree on how the click was handled.
                return InteractionResult.m_19078_(level.m_5776_());
            }
            return InteractionResult.m_19078_(level.m_5776_());
        }
        return InteractionResult.PASS;
    }

    @Override
    public List<ItemStack> m_7381_(BlockState state, LootContext.Builder builder) {
        // Reads the block entity from the loot context. If it is absent or of another type, the
        // parent drops are used instead.
        BlockEntity blockEntity = builder.m_78982_(LootContextParams.f_81462_);

        if (blockEntity instanceof CompanionTerrariumTileEntity) {
            // Returns exactly one terrarium item. Its tag is attached only when the saved data is
            // non-empty, so a fresh terrarium drops a plain item.
            CompoundTag tileData = blockEntity.m_187482_();
            ItemStack itemStack = new ItemStack(this);
            if (!tileData.m_128456_()) itemStack.m_41700_(BLOCK_ENTITY_TAG,
                    tileData);
            return List.of(itemStack);
        }
        return super.m_7381_(state, builder);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        // Returning false cancels the break for a non-owner who fails the `m_7500_` check. With no
        // owner, or no matching block entity, the parent decides.
        if (level.m_7702_(pos) instanceof CompanionTerrariumTileEntity tile) {
            // Owner-only break
            if (tile.getOwnerUUID() != null
                    && !tile.isOwner(player.m_142081_())
                    && !player.m_7500_()) return false;
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public PushReaction m_5537_(BlockState state) {
        // BLOCK makes pistons unable to move the terrarium, so its block entity stays in place.
        return PushReaction.BLOCK;
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        super.m_5707_(level, pos, state, player);
    }
}
