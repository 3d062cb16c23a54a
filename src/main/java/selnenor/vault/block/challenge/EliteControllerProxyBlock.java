/*
 * Defines an indestructible, light-emitting proxy block for elite challenges whose FACING value
 * drives all of its geometry. Static helpers turn a proxy position and state into the pod's floor
 * centre and volume. They also give the two ends of a cable running from the proxy to a controller
 * block, both kept at the proxy's floor height. The block creates an
 * EliteControllerProxyBlockEntity and routes ticks to that class's static tick method.
 */
package selnenor.vault.block.challenge;

import selnenor.vault.block.entity.challenge.EliteControllerProxyBlockEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.Vec3;

public class EliteControllerProxyBlock extends Block implements EntityBlock {

    /**
     * Every static helper below reads this property, so the pod and cable positions follow
     * whichever way the placed state faces.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    /* Distance from the proxy to the pod's floor centre, away from the pillar. */
    private static final int POD_DISTANCE_FROM_PROXY = 2;

    /* Half the pod's width around its floor centre (1 -> 3 x 3 footprint), and
     * its height above the floor centre. */
    private static final int POD_HALF_WIDTH_BLOCKS = 1;
    private static final int POD_TOP_ABOVE_PROXY_BLOCKS = 5;

    /* Offset from a block's corner to its centre, and from its centre to a face. */
    private static final double HALF_BLOCK = 0.5;

    public EliteControllerProxyBlock() {
        super(BlockBehaviour.Properties
                .m_60939_(Material.f_76275_)
                .m_60918_(SoundType.f_56742_)
                .m_60913_(-1.0f, 3600000.0f) // indestructible
                .m_60953_((state) -> 10) // light level 10
                .m_60910_()
                .m_60955_()
                .m_60993_());
        // Placed states start with FACING set to NORTH until another value is set on them.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    /* Direction pointing away from the pillar: the opposite of FACING. */
    public static Direction awayFromPillar(BlockState state) {
        return state.m_61143_(FACING).m_122424_();
    }

    /* Centre of the pod's floor, two blocks from the proxy away from the pillar. */
    public static BlockPos podFloorCentre(BlockPos proxyPos, Direction awayFromPillar) {
        return proxyPos.m_5484_(awayFromPillar, POD_DISTANCE_FROM_PROXY);
    }

    /* The pod's volume: 3 x 3 around the floor centre, up to 5 blocks above it. */
    public static BoundingBox podArea(BlockPos proxyPos, BlockState state) {
        // The floor centre is taken from the direction opposite FACING, so the pod lies on the far
        // side of the proxy from the pillar.
        var centre = podFloorCentre(proxyPos, awayFromPillar(state));
        // The minimum corner comes first, then the maximum. With a floor centre of (10, 64, 20)
        // the box spans x 9 to 11, y 64 to 69 and z 19 to 21.
        return new BoundingBox(
                centre.m_123341_() - POD_HALF_WIDTH_BLOCKS, centre.m_123342_(), centre.m_123343_() - POD_HALF_WIDTH_BLOCKS,
                centre.m_123341_() + POD_HALF_WIDTH_BLOCKS, centre.m_123342_() + POD_TOP_ABOVE_PROXY_BLOCKS, centre.m_123343_() + POD_HALF_WIDTH_BLOCKS);
    }

    /* Cable start: the proxy's face on the side away from the pillar, at the
     * proxy's floor height. */
    public static Vec3 cableStart(BlockPos proxyPos, BlockState state) {
        return floorFaceBefore(proxyPos, state.m_61143_(FACING), proxyPos.m_123342_());
    }

    /* Cable end: the same face of the controller block, at the proxy's floor height. */
    public static Vec3 cableEnd(BlockPos proxyPos, BlockState state, BlockPos controller) {
        // The height comes from the proxy, not the controller, so both cable ends share one Y even
        // when the controller sits higher or lower.
        return floorFaceBefore(controller, state.m_61143_(FACING), proxyPos.m_123342_());
    }

    /**
     * Each coordinate starts at the block centre and moves half a block against towardPillar's
     * reading. For block x 10, a value of 1 from m_122429_ gives x 10, -1 gives 11 and 0 keeps
     * 10.5. m_122431_ does the same for z.
     */
    private static Vec3 floorFaceBefore(BlockPos block, Direction towardPillar, double floorY) {
        return new Vec3(
                block.m_123341_() + HALF_BLOCK - towardPillar.m_122429_() * HALF_BLOCK,
                floorY,
                block.m_123343_() + HALF_BLOCK - towardPillar.m_122431_() * HALF_BLOCK
        );
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new EliteControllerProxyBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level pLevel, BlockState pState, BlockEntityType<T> pBlockEntityType) {
        // The lambda casts without checking, so it expects only EliteControllerProxyBlockEntity
        // instances to reach it through BlockHelper.getTicker with
        // ELITE_CONTROLLER_PROXY_TILE_ENTITY.
        return BlockHelper.getTicker(pBlockEntityType, ModBlocks.ELITE_CONTROLLER_PROXY_TILE_ENTITY, (level, pos, state, blockEntity) ->
                EliteControllerProxyBlockEntity.tick(level, pos, state, blockEntity));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be listed here for the constructor's default state, and the helpers' reads
        // of it, to work.
        builder.m_61104_(new Property[]{FACING});
    }
}
