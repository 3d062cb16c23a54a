package selnenor.vault.block.entity;

import selnenor.vault.container.modifier.DiscoverableModifier;
import selnenor.vault.container.oversized.OverSizedInventory;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A retired station that no current block places; it is kept so saved worlds and its menu
 * message still resolve. Each kind of station decides what a pick does.
 */
public abstract class ModifierArchiveTileEntity extends BlockEntity {
    protected ModifierArchiveTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Whether the player is still at this station. */
    public boolean stillValid(Player player) {
        return OverSizedInventory.stillValidTile().test(this, player);
    }

    /** Discovers the modifier craft the player picked from the archive's offers. */
    public abstract void discover(ServerPlayer player, DiscoverableModifier modifier);
}
