package selnenor.vault.block.entity;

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
public abstract class EnhancementAltarTileEntity extends BlockEntity {
    protected EnhancementAltarTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Whether the player is still at this station. */
    public boolean stillValid(Player player) {
        return OverSizedInventory.stillValidTile().test(this, player);
    }

    /** Puts the enhancement the player picked on the gear in the altar. */
    public abstract void enhance(ServerPlayer player, String enhancementId);
}
