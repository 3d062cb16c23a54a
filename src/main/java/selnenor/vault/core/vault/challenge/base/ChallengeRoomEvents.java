/*
 * Registers listeners on the mod's common events in a static initializer. Calling the empty init
 * loads the class, and that runs the registrations. Mining a barred door inside a vault marks the
 * challenge room holding that door as completed in every player's detailed room stats. The
 * challenge complete and fail events record the outcome on the controller block entity at the
 * event's position.
 */
package selnenor.vault.core.vault.challenge.base;

import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.RoomCache;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.StatsCollector;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class ChallengeRoomEvents {

    static {
        CommonEvents.PLAYER_MINE.register(ChallengeRoomEvents.class, data -> {
            // This check runs first, so most mined blocks cost only one comparison.
            if (data.getState().m_60734_() != ModBlocks.BARRED_DOOR) {
                return;
            }

            var playerEntity = data.getPlayer();
            if (!(playerEntity instanceof ServerPlayer player)) {
                return;
            }

            VaultUtils.getVault(player.f_19853_)
                    .ifPresent(vault -> {
                        var generatorValue = vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
                        // Only grid-generated vaults are handled, because the region comes from
                        // the generator's cell size; vaults with other generators are ignored.
                        if (generatorValue instanceof GridGenerator generator) {
                            var cellX = generator.get(GridGenerator.CELL_X);
                            var cellZ = generator.get(GridGenerator.CELL_Z);
                            var region = RegionPos.ofBlockPos(data.getPos(), cellX, cellZ);
                            var roomCache = vault.get(Vault.ROOM_CACHE);
                            // Barred doors mined outside a challenge room change no stats.
                            if (roomCache.getTypeAt(region) != RoomCache.RoomType.CHALLENGE) {
                                return;
                            }

                            // The stat key is built from the region with y fixed at 0, so one key
                            // stands for the whole room, not for the door's block position.
                            BlockPos key = new BlockPos(region.m_123341_(), 0, region.m_123343_());
                            StatsCollector statsCollector = vault.get(Vault.STATS);
                            // Every player in the stats map gets the room marked, not only the one
                            // who mined the door. Players without that stat are skipped.
                            statsCollector.getMap().forEach((uuid, playerStats) ->
                                    playerStats.ifPresent(StatCollector.DETAILED_ROOMS_DISCOVERED,
                                            detailedRoomStat -> detailedRoomStat.markCompleted(key)
                                    ));
                        }
                    });
        });

        CommonEvents.CHALLENGE_ROOM_COMPLETE.register(ChallengeRoomEvents.class, data ->
                markOutcome(data.getVirtualWorld(), data.getControllerPos(), ChallengeControllerBlockEntity.Outcome.COMPLETED));

        CommonEvents.CHALLENGE_ROOM_FAIL.register(ChallengeRoomEvents.class, data ->
                markOutcome(data.getVirtualWorld(), data.getControllerPos(), ChallengeControllerBlockEntity.Outcome.FAILED));
    }

    private static void markOutcome(ServerLevel world,
                                    BlockPos controllerPos,
                                    ChallengeControllerBlockEntity.Outcome outcome) {
        // If no controller block entity sits at the position, the outcome is dropped without
        // error.
        if (world.m_7702_(controllerPos) instanceof ChallengeControllerBlockEntity<?> pillar) {
            pillar.setOutcome(outcome);
        }
    }

    public static void init() {
    }
}
