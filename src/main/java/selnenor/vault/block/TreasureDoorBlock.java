/*
 * Adapts the vanilla door into a one-way treasure door. It adds a TYPE state naming the gem and
 * opens a closed door through the door's own open routine on use. In a vault, opening also raises
 * the user's treasure-rooms-opened stat. Pushing is blocked and neighbour updates are ignored, so
 * redstone never moves it, and its tile ticks only on the server.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.TreasureDoorTileEntity;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.world.data.ServerVaults;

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
 * A vault treasure door, named by its gem TYPE. Using a closed door opens it (both halves); it
 * never closes again, cannot be broken or pushed, and ignores redstone.
 */
public class TreasureDoorBlock extends DoorBlock implements EntityBlock {
    /**
     * TYPE is stored in the block state, so each of the 17 gem types multiplies the door's number
     * of states.
     */
    public static final EnumProperty<Type> TYPE = EnumProperty.m_61587_("type", Type.class);

    public TreasureDoorBlock() {
        // A destroy time of -1 with huge resistance keeps the door from being mined or blown up.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76279_).m_60913_(-1.0F, 3600000.0F).m_60918_(SoundType.f_56743_).m_60955_());
        // The default state is the lower half of a closed, unpowered door facing north with a left
        // hinge, named ISKALLIUM.
        this.m_49959_(this.m_49965_().m_61090_().m_61124_(f_52726_, Direction.NORTH).m_61124_(f_52727_, false)
                .m_61124_(f_52728_, DoorHingeSide.LEFT).m_61124_(f_52729_, false).m_61124_(f_52730_, DoubleBlockHalf.LOWER)
                .m_61124_(TYPE, Type.ISKALLIUM));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The door's own properties have to be added first, because the default state set in the
        // constructor needs them together with TYPE.
        super.m_7926_(builder);
        builder.m_61104_(TYPE);
    }

    @Override
    public net.minecraft.world.level.material.PushReaction m_5537_(BlockState state) {
        // BLOCK stops pistons from moving either half.
        return net.minecraft.world.level.material.PushReaction.BLOCK;
    }

    /**
     * This is left empty so that redstone and other neighbour updates neither open nor close the
     * door as they would a vanilla door.
     */
    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean isMoving) {
    }

    /** A closed door opens for the player, and in a vault counts as a treasure room he opened; an open one stays open. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only a closed door reacts, so each door is counted at most once while it stays open.
        if (!state.m_61143_(f_52727_)) {
            // This delegates to the vanilla door's open routine, which also plays the opening
            // sound.
            this.m_153165_(player, level, state, pos, true);
            // A level with no vault, or a player with no stats entry, skips the count. Otherwise
            // the count rises by one, for example from 2 to 3.
            ServerVaults.get(level).map(vault -> vault.get(Vault.STATS).get(player.m_142081_()))
                    .ifPresent(stats -> stats.set(StatCollector.TREASURE_ROOMS_OPENED, stats.getTreasureRoomsOpened() + 1));
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.TREASURE_DOOR_TILE_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker at all, so TreasureDoorTileEntity.tick runs only on the
        // server.
        return level.m_5776_() ? null : BlockHelper.getTicker(type, ModBlocks.TREASURE_DOOR_TILE_ENTITY, (tickLevel, tickPos, tickState, tile) -> TreasureDoorTileEntity.tick(tickLevel, tickPos, tickState, tile));
    }

    /** The gem a treasure door is named after. */
    public enum Type implements StringRepresentable {
        ALEXANDRITE, ASHIUM, BENITOITE, BLACK_OPAL, BOMIGNITE, ECHO, GORGINITE, ISKALLIUM, LARIMAR,
        PAINITE, PETZANITE, PUFFIUM, SPARKLETINE, TUBIUM, UPALINE, WUTODIE, XENIUM;

        @Override
        public String m_7912_() {
            // For example, BLACK_OPAL serializes as black_opal.
            return this.name().toLowerCase(Locale.ROOT);
        }

        @Override
        public String toString() {
            // toString returns the same lower-case name, so joins and logs show black_opal rather
            // than BLACK_OPAL.
            return this.m_7912_();
        }
    }
}
