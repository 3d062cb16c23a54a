/*
 * Block entity that, on the server, regularly checks for a player near the block and, when one is
 * found, asks GreedNatives to awaken the room at this position in the current vault. The faction
 * is read from the block state each time rather than stored on the entity, so there is nothing to
 * save.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.GreedNativeSpawnerBlock;
import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GreedNativeSpawnerTileEntity extends BlockEntity {
    private static final int ACTIVATION_CHECK_INTERVAL_TICKS = 10;

    public GreedNativeSpawnerTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.GREED_NATIVE_SPAWNER_TILE_ENTITY, pos, state);
    }

    public GreedNatives.Faction getFaction() {
        return this.m_58900_().m_61143_(GreedNativeSpawnerBlock.FACTION);
    }

    public static void tickServer(Level world, BlockPos pos, BlockState state, GreedNativeSpawnerTileEntity te) {
        if (!(world instanceof ServerLevel server)) {
            return;
        }

        // Runs the check only when m_46467_() plus a value derived from pos is a multiple of 10,
        // so each spawner checks about once every 10 ticks and spawners at different positions can
        // fall on different ticks; floorMod keeps the result in 0..9 even if the sum is negative.
        if (Math.floorMod(world.m_46467_() + pos.m_121878_(), ACTIVATION_CHECK_INTERVAL_TICKS) != 0) {
            return;
        }

        double range = ModConfigs.GREED_NATIVES.getActivationRadius();
        // Searches around the block centre (+0.5 on each axis) within the configured radius,
        // skipping any player for which m_5833_() is true.
        Player nearby = world.m_5788_(
                pos.m_123341_() + 0.5,
                pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5,
                range,
                p -> !p.m_5833_()
        );
        if (nearby == null) {
            return;
        }

        // If ServerVaults has no vault for this world, nothing is awakened even though a player
        // was found.
        ServerVaults.get(world).ifPresent(vault -> GreedNatives.awakenRoom(server, vault, pos));
    }
}
