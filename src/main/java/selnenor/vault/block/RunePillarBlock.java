/*
 * Defines a pillar block backed by a BossRunePillarTileEntity that ticks with separate methods on
 * client and server. A main-hand interaction on the server, inside a VirtualWorld that has a
 * vault, is passed to the first RuneBossObjective's useAltar together with the pillar's block
 * entity. The client side returns SUCCESS once the block entity is found, and every other failed
 * check returns PASS.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.BossRunePillarTileEntity;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;
import selnenor.vault.world.data.ServerVaults;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.MaterialColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class RunePillarBlock extends Block implements EntityBlock {
    public RunePillarBlock() {
        // Destroy time is -1 and resistance is 3600000, and the per-state function returns 12 for
        // every state.
        super(BlockBehaviour.Properties.m_60944_(Material.f_76278_, MaterialColor.f_76413_)
                .m_60999_()
                .m_60913_(-1.0F, 3600000.0F)
                .m_60955_()
                .m_60953_(state -> 12));

        m_49959_(this.f_49792_.m_61090_());
    }

    @Override
    public <A extends BlockEntity> BlockEntityTicker<A> m_142354_(Level pLevel, BlockState pState, BlockEntityType<A> pBlockEntityType) {
        // Chooses the client or the server tick method according to the side the level is on.
        return pLevel.m_5776_() ?
                BlockHelper.getTicker(pBlockEntityType, ModBlocks.BOSS_RUNE_PILLAR_TILE_ENTITY,
                        (level, pos, state, te) -> BossRunePillarTileEntity.tickClient(level, pos, state, te)) :
                BlockHelper.getTicker(pBlockEntityType, ModBlocks.BOSS_RUNE_PILLAR_TILE_ENTITY,
                        (level, pos, state, te) -> BossRunePillarTileEntity.tickServer(level, pos, state, te));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.BOSS_RUNE_PILLAR_TILE_ENTITY.m_155264_(pos, state);
    }

    @Override
    public boolean m_7357_(BlockState pState, BlockGetter pLevel, BlockPos pPos, PathComputationType pType) {
        return false;
    }

    @Override
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        // Gives a full-cube outline whatever the state.
        return Shapes.m_83144_();
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }

        // A pillar without its block entity lets the interaction pass through untouched.
        if (!(world.m_7702_(pos) instanceof BossRunePillarTileEntity tile)) {
            return InteractionResult.PASS;
        }

        // The client returns SUCCESS here, so the remaining world, player and vault checks run
        // only on the server.
        if (world.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (!(world instanceof VirtualWorld virtualWorld)) {
            return InteractionResult.PASS;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        Optional<Vault> optionalVault = ServerVaults.get(world);

        if (optionalVault.isEmpty()) {
            return InteractionResult.PASS;
        }

        // Only the first RuneBossObjective among the vault's objectives is used; if there is none,
        // PASS is returned.
        return optionalVault.get().get(Vault.OBJECTIVES).getAll(RuneBossObjective.class).stream().findFirst()
                .map(objective -> objective.useAltar(virtualWorld, optionalVault.get(), serverPlayer, tile))
                .orElse(InteractionResult.PASS);
    }
}
