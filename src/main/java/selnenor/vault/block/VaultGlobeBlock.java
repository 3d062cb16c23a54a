/*
 * Defines a globe block whose state carries a globe type, a horizontal facing and a generated
 * flag, and whose animated block entity is ticked only on the server. Placement sets the facing
 * from the placer and clears the flag, then the placed-by hook reads an optional Type tag from the
 * item to set the type. Breaking outside creative drops an item carrying the same Type tag, so the
 * type survives a break-and-place round trip. Right-clicks act only on the server and only when
 * the generated flag is set, passing the type to the block entity; each globe type maps to one
 * room-cache room type.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.VaultGlobeBlockEntity;
import selnenor.vault.core.vault.RoomCache;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;

public class VaultGlobeBlock extends Block implements EntityBlock {
    /**
     * Values are the enum constants, stored under the names returned by their m_7912_.
     */
    public static final EnumProperty<VaultGlobeType> TYPE = EnumProperty.m_61587_("type", VaultGlobeBlock.VaultGlobeType.class);
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Cleared on every placement through m_5573_; only a state where it is true reaches the block
     * entity on right-click.
     */
    public static final BooleanProperty GENERATED = BooleanProperty.m_61465_("generated");

    public VaultGlobeBlock() {
        super(Properties.m_60939_(Material.f_76279_).m_60913_(1.5f, 6.0f).m_60955_());
        // Default state: COMMON, facing north, not generated.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(TYPE, VaultGlobeType.COMMON).m_61124_(FACING, Direction.NORTH).m_61124_(GENERATED, false));
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // TYPE is copied from the default state, so a fresh placement is COMMON until m_6402_
        // overwrites it from the item tag. FACING is the opposite of the placer's horizontal
        // direction, so the globe faces the player.
        BlockState state = this.m_49966_().m_61124_(TYPE, this.m_49966_().m_61143_(TYPE)).m_61124_(FACING, context.m_8125_().m_122424_());
        state = state.m_61124_(GENERATED, false);
        return state;
    }

    /**
     * All three properties must be registered here, or the setters on TYPE, FACING and GENERATED
     * elsewhere in this class would fail.
     */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> stateBuilder) {
        stateBuilder.m_61104_(new Property[]{TYPE, FACING, GENERATED});
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return (BlockEntity)new VaultGlobeBlockEntity(pos, state);
    }

    public RenderShape m_7514_(BlockState state) {
        // Drawn by the block entity's renderer rather than as a static model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    public BlockState m_6843_(BlockState state, Rotation rot) {
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is applied as whatever rotation maps the current facing to its mirrored
        // facing.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level world, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so serverTick runs only on the server, and only when the
        // requested type matches the globe entity type.
        if (world.m_5776_()) {
            return null;
        }
        return BlockHelper.getTicker(type, ModBlocks.VAULT_GLOBE_TILE_ENTITY, VaultGlobeBlockEntity::serverTick);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The client reports success without acting; the server decides the real outcome.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity be = level.m_7702_(pos);
        // Globes that are not generated, a missing or mismatched block entity, and non-server
        // players all fall through to PASS.
        if (state.m_61143_(GENERATED).booleanValue()) {
            if (be instanceof VaultGlobeBlockEntity globe && player instanceof ServerPlayer serverPlayer) {
                VaultGlobeBlock.VaultGlobeType type = state.m_61143_(TYPE);
                return globe.handleActivation((ServerLevel) level, serverPlayer, type);
            }
        }

        return InteractionResult.PASS;
    }

    public void m_5707_(Level world, BlockPos pos, BlockState state, Player player) {
        // Drops only on the server and only for non-creative players; the item's Type tag carries
        // the globe type back to m_6402_.
        if (!world.f_46443_ && !player.m_7500_()) {
            VaultGlobeType type = state.m_61143_(TYPE);
            ItemStack itemStack = new ItemStack(this);
            itemStack.m_41784_().m_128359_("Type", type.m_7912_());
            // Spawned at the block centre by adding 0.5 to each coordinate.
            ItemEntity itemEntity = new ItemEntity(world, (double)pos.m_123341_() + 0.5, (double)pos.m_123342_() + 0.5, (double)pos.m_123343_() + 0.5, itemStack);
            itemEntity.m_32060_();
            world.m_7967_(itemEntity);
        }

        super.m_5707_(world, pos, state, player);
    }

    public void m_6402_(Level pLevel, BlockPos pPos, BlockState pState, @Nullable LivingEntity pPlacer, ItemStack pStack) {
        super.m_6402_(pLevel, pPos, pState, pPlacer, pStack);

        VaultGlobeType type = VaultGlobeType.COMMON;
        // A missing tag, or a name that fromSerializableName does not recognise, leaves the type
        // as COMMON. Flag 2 sends the new state to clients.
        if (pStack.m_41782_() && pStack.m_41783_().m_128441_("Type")) {
            type = VaultGlobeType.fromSerializableName(pStack.m_41783_().m_128461_("Type"));
        }
        pLevel.m_7731_(pPos, pState.m_61124_(TYPE, type), 2);
    }

    public enum VaultGlobeType implements StringRepresentable {
        ORE("ore", RoomCache.RoomType.ORE),
        OMEGA("omega", RoomCache.RoomType.OMEGA),
        CHALLENGE("challenge", RoomCache.RoomType.CHALLENGE),
        COMMON("common", RoomCache.RoomType.COMMON);

        private final String name;
        private final RoomCache.RoomType roomType;

        VaultGlobeType(String name, RoomCache.RoomType roomType) {
            this.name = name;
            this.roomType = roomType;
        }

        public RoomCache.RoomType toRoomType() {
            return roomType;
        }

        @Override
        public String m_7912_() {
            return name;
        }

        /**
         * Linear search over the four constants. Any unmatched name, including null, returns
         * COMMON instead of throwing.
         */
        public static VaultGlobeType fromSerializableName(String name) {
            for (VaultGlobeType type : VaultGlobeType.values()) {
                if (type.m_7912_().equals(name)) {
                    return type;
                }
            }
            return VaultGlobeType.COMMON;
        }
    }
}
