/*
 * A door block extended with a TYPE property and a tile entity. Pistons cannot move it, and
 * neighbour updates do nothing. A use on a closed door runs the inherited opening call, wrapped in
 * the PRE and POST phases of DUNGEON_ROOM_OPEN whenever a server-side tile is found. Its ticker is
 * offered on both sides, and TYPE's only value is SPIDER.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.DungeonDoorTileEntity;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.DungeonRoomOpenEvent;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The door of a vault dungeon, of a dungeon TYPE. Like a treasure door it opens once and stays
 * open; its tile tracks who is inside the dungeon and shows them its difficulty.
 */
public class DungeonDoorBlock extends DoorBlock implements EntityBlock {
    /**
     * Stored in block states under each Type's lower-case name, so its only state value is spider.
     */
    public static final EnumProperty<Type> TYPE = EnumProperty.m_61587_("type", Type.class);

    public DungeonDoorBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76279_).m_60913_(-1.0F, 3600000.0F).m_60918_(SoundType.f_56743_).m_60955_());
        // Pins every inherited door property in the default state (NORTH, false, LEFT, false,
        // LOWER) and sets TYPE to SPIDER.
        this.m_49959_(this.m_49965_().m_61090_().m_61124_(f_52726_, Direction.NORTH).m_61124_(f_52727_, false)
                .m_61124_(f_52728_, DoorHingeSide.LEFT).m_61124_(f_52729_, false).m_61124_(f_52730_, DoubleBlockHalf.LOWER)
                .m_61124_(TYPE, Type.SPIDER));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Adds TYPE on top of the door properties that super registers; the default state set in
        // the constructor depends on both.
        builder.m_61104_(TYPE);
    }

    @Override
    public net.minecraft.world.level.material.PushReaction m_5537_(BlockState state) {
        // BLOCK makes pistons refuse to push or break the door.
        return net.minecraft.world.level.material.PushReaction.BLOCK;
    }

    /**
     * The empty body means neighbour changes, redstone included, never alter the door's state
     * through this method.
     */
    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean isMoving) {
    }

    /** A closed door opens for the player, around DUNGEON_ROOM_OPEN (pre, post); an open one stays open. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!state.m_61143_(f_52727_)) {
            // For an upper half the tile is looked up at pos.m_7495_(), for a lower half at pos
            // itself, so both halves resolve to the lower half's position.
            BlockPos lower = state.m_61143_(f_52730_) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
            // tile stays null on the m_5776_ side or when no DungeonDoorTileEntity is there. In
            // that case the door still opens, but neither event fires.
            DungeonDoorTileEntity tile = !level.m_5776_() && level.m_7702_(lower) instanceof DungeonDoorTileEntity door ? door : null;
            if (tile != null) {
                // PRE receives the state captured before the door changes.
                CommonEvents.DUNGEON_ROOM_OPEN.invoke(level, player, state, pos, tile, tile.getDifficulty(), DungeonRoomOpenEvent.Phase.PRE);
            }
            // The inherited m_153165_ call, given true, is the step that the PRE and POST events
            // bracket; it runs on both sides.
            this.m_153165_(player, level, state, pos, true);
            if (tile != null) {
                // POST reads the state again from the level rather than reusing the captured one.
                // Its pos is the clicked half, which may differ from the lower position the tile
                // came from.
                CommonEvents.DUNGEON_ROOM_OPEN.invoke(level, player, level.m_8055_(pos), pos, tile, tile.getDifficulty(), DungeonRoomOpenEvent.Phase.POST);
            }
        }
        // Also returned when the door is already open, so clicking an open door changes nothing
        // but still counts as handled.
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.DUNGEON_DOOR_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no side check here, unlike in the companion blocks, so
        // DungeonDoorTileEntity.tick is offered on both sides.
        return BlockHelper.getTicker(type, ModBlocks.DUNGEON_DOOR_TILE_ENTITY, (tickLevel, tickPos, tickState, tile) -> DungeonDoorTileEntity.tick(tickLevel, tickPos, tickState, tile));
    }

    /** The kind of dungeon behind the door. */
    public enum Type implements StringRepresentable {
        SPIDER;

        @Override
        public String m_7912_() {
            // Lower-casing with Locale.ROOT keeps the serialised name the same whatever the system
            // locale is.
            return this.name().toLowerCase(Locale.ROOT);
        }

        /** The type with that name (either case), or SPIDER for an unknown one. */
        public static Type fromString(String name) {
            // Example: "Spider" and "SPIDER" both match SPIDER case-insensitively. "cave" or null
            // matches nothing, since equalsIgnoreCase(null) is false, and also falls back to
            // SPIDER.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return SPIDER;
        }
    }
}
