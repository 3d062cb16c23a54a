/*
 * Carries a VaultGod in its GOD state property, defaulting to IDONA, and hands all behaviour to
 * its block entity. Rendering is left to the block entity's animated renderer. Ticking is wired
 * only on the server, where each tick goes to GodObeliskBlockEntity.serverTick.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.GodObeliskBlockEntity;
import selnenor.vault.core.vault.influence.VaultGod;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Material;

/**
 * A god's obelisk; GOD names the Vault god it belongs to. Its block entity runs the activation
 * and beam.
 */
public class GodObeliskBlock extends Block implements EntityBlock {
    public static final EnumProperty<VaultGod> GOD = EnumProperty.m_61587_("god", VaultGod.class);

    public GodObeliskBlock() {
        // Unbreakable by players and blast-proof, with occlusion off.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60955_());
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(GOD, VaultGod.IDONA));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(GOD);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the normal block model, so what players see comes from the
        // block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.GOD_OBELISK_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker at all. On the server, the requested type and the obelisk tile
        // type go to BlockHelper.getTicker with a lambda forwarding to serverTick.
        return level.m_5776_() ? null : BlockHelper.getTicker(type, ModBlocks.GOD_OBELISK_TILE_ENTITY, (tickLevel, tickPos, tickState, tile) -> GodObeliskBlockEntity.serverTick(tickLevel, tickPos, tickState, tile));
    }
}
