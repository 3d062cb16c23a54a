/*
 * Defines an invisible marker block whose meaning lives in two state properties, TYPE and FACING;
 * it has no collision and an empty shape. Placement points FACING back toward the placer. Rotation
 * and mirroring transform FACING, so structure placement keeps the marker aligned. The Type enum
 * serializes as lower-case names and can be looked up from text without regard to case.
 */
package selnenor.vault.block;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A marker that room templates carry: vault generation reads its TYPE and FACING and puts the real
 * chest, door, objective or spawn there. It is invisible and has no shape of its own.
 */
public class PlaceholderBlock extends Block {
    public static final EnumProperty<Type> TYPE = EnumProperty.m_61587_("type", Type.class);
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public PlaceholderBlock() {
        // Unbreakable, blast-proof, non-occluding and without collision.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60913_(-1.0F, 3600000.0F).m_60955_().m_60910_());
        // Unless set otherwise, a marker means a wooden chest facing north.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(TYPE, Type.WOODEN_CHEST).m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(TYPE, FACING);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Faces opposite the placer's horizontal direction: a player looking north places a marker
        // facing south, toward themselves.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Turns FACING with the rotation, e.g. a clockwise quarter turn maps NORTH to EAST.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is converted into the rotation that maps FACING onto its reflection, and the
        // whole state is rotated by it.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An empty shape leaves nothing to outline or click on.
        return Shapes.m_83040_();
    }

    /** What generation puts in place of the marker. */
    public enum Type implements StringRepresentable {
        WOODEN_CHEST,
        LIVING_CHEST,
        GILDED_CHEST,
        ORNATE_CHEST,
        COIN_STACKS,
        OBJECTIVE,
        PYLON,
        GATE,
        DUNGEON_DOOR,
        TREASURE_DOOR,
        DUNGEON_DISCOVERABLE,
        SPAWN_POSITION;

        @Override
        public String m_7912_() {
            // Lower-case constant names, so DUNGEON_DOOR is stored as "dungeon_door".
            return this.name().toLowerCase(Locale.ROOT);
        }

        /** The type with that serialized name, or null for an unknown one. */
        @Nullable
        public static Type fromString(String name) {
            // Scans all twelve constants in order; matching ignores case, so "Gilded_Chest" finds
            // GILDED_CHEST.
            for (Type type : values()) {
                if (type.m_7912_().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // Reached for unknown text and also for null, since equalsIgnoreCase returns false for
            // a null argument.
            return null;
        }
    }
}
