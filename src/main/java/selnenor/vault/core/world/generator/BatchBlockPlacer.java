/*
 * Places a stream of partial tiles into a world in bulk, writing block states straight into chunk
 * sections grouped by section instead of one set call per position. A collector first splits the
 * input into states, tiles carrying block-entity NBT and unresolved-block errors. Sections are
 * then written, neighbors reconciled on real server levels, and lighting or client sync handled
 * according to the world kind. Block-entity data and error ids come last, because both read the
 * block entity back from the world at each position after the sections are written.
 */
package selnenor.vault.core.world.generator;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.ErrorBlockEntity;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.template.tasks.BlocksToLevelSectionTask;
import selnenor.vault.core.world.template.tasks.BlocksToProtoSectionTask;
import selnenor.vault.core.world.template.tasks.BlocksToSectionTask;
import selnenor.vault.core.world.template.tasks.Pair;
import selnenor.vault.core.world.template.tasks.TileResult;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.mixin.ProtoChunkAccessor;
import selnenor.vault.world.RoomSyncMode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class BatchBlockPlacer {

    /**
     * Milliseconds each scheduled chunk resend waits before running on the server executor.
     */
    private static final long RESEND_DELAY_MS = 500;

    /**
     * With {@code RUNTIME_ROOM} and the {@code MODERN} room sync mode, placed blocks are synced
     * to clients block by block instead of through a delayed chunk resend.
     */
    public enum PlacementKind {
        GENERAL,
        RUNTIME_ROOM,
    }

    /**
     * Shorthand for GENERAL placement, which on a server level always takes the delayed
     * chunk-resend path.
     */
    public static void placeTiles(LevelAccessor world, Stream<PartialTile> tilesStream, Object result, int flags) {
        placeTiles(world, tilesStream, result, flags, PlacementKind.GENERAL);
    }

    /**
     * result may be null; when present it is wrapped in a TileResult that collects every tile
     * whose block-entity setup finished without throwing.
     */
    public static void placeTiles(LevelAccessor world, Stream<PartialTile> tilesStream, Object result, int flags, PlacementKind placementKind) {
        // Each accumulator starts with lists presized to 256 for states and tiles; the combiner
        // appends the second accumulator's entries to the first and returns it.
        Collector<PartialTile, Collected, Collected> collector = Collector.of(
                () -> new Collected(new ArrayList<>(256), new ArrayList<>(256), new ArrayList<>()),
                (acc, t) -> {
                    // A state that can't be resolved is replaced by the error block's default
                    // state, so every input tile still occupies its position; the error is logged
                    // only in production runs.
                    var state = t.getState().asWhole().orElseGet(() -> {
                        String missingId = t.getState().toString();

                        if (FMLEnvironment.production) {
                            VaultMod.LOGGER.error("Placing ERROR Block! Failed to resolve block '{}' at position {}", missingId, t.getPos());
                        }

                        // An empty missing id is still placed as an error block but never
                        // recorded, so the error pass sets no id on it.
                        if (!missingId.isEmpty())
                            acc.errors().add(new ErrorInfo(t.getPos(), missingId));

                        return ModBlocks.ERROR_BLOCK.m_49966_();
                    });

                    acc.states().add(new BlockPosState(t.getPos(), state));

                    // A tile joins the block-entity list only when its NBT is present, the placed
                    // state passes m_155947_ and the tag is not reported empty by m_128456_; all
                    // others are placed as plain states.
                    t.getEntity().asWhole().filter(tag -> state.m_155947_() && !tag.m_128456_())
                            .ifPresent(tag -> acc.tiles().add(t));
                },
                (a, b) -> {
                    a.states().addAll(b.states());
                    a.tiles().addAll(b.tiles());
                    a.errors().addAll(b.errors());

                    return a;
                }
        );

        // Null tiles are dropped before collecting, so the accumulator never sees them.
        Collected collected = tilesStream
                .filter(Objects::nonNull)
                .collect(collector);

        TileResult tileResult = result != null ? new TileResult(result) : null;

        // Grouping by section lets each section be written by one task call; its chunk is the one
        // at the section's x and z.
        var blocksData = collected.states().stream().collect(Collectors.groupingBy(x -> SectionPos.m_123199_(x.pos())));
        var chunkLights = new ArrayList<Pair<Object, List<BlockPos>>>();
        var levelSectionTasks = new ArrayList<BlocksToLevelSectionTask>();

        blocksData.forEach((pos, states) -> {
            var chunkPos = new ChunkPos(pos.m_123170_(), pos.m_123222_());
            // The chunk is fetched for every section, so two sections in one chunk each get their
            // own task.
            var chunk = world.m_6325_(chunkPos.f_45578_, chunkPos.f_45579_);

            // Chunks that are neither level chunks nor proto chunks are skipped with an info log,
            // and none of their states are written by this step.
            BlocksToSectionTask<?> task = chooseTask(chunk);
            if (task == null) {
                VaultMod.LOGGER.info("No task for chunk at {}", chunkPos);
                return;
            }

            List<Pair<BlockPos, BlockState>> blocks = states.stream()
                    .map(x -> new Pair<>(x.pos(), x.state())).toList();

            // The task expects an index counted from the world's lowest section: if m_141937_
            // returns -64, the shift gives -4, so section Y 2 maps to index 2 - (-4) = 6.
            int sectionIndex = pos.m_123206_() - (world.m_141937_() >> 4);
            var lightsToUpdate = task.setBlocks(sectionIndex, blocks, false);

            // Level-chunk tasks are kept so their placed block entities can be registered at the
            // end.
            if (task instanceof BlocksToLevelSectionTask levelTask) {
                levelSectionTasks.add(levelTask);
            }

            // Each chunk is paired with the light positions its task returned, used below for
            // proto chunks and to pick the chunks to resend.
            chunkLights.add(new Pair<>(chunk, lightsToUpdate));
        });

        // Neighbor reconciliation runs only on real server levels, not on virtual worlds or
        // generation regions, and it covers every collected position.
        if (world instanceof ServerLevel && !(world instanceof VirtualWorld)) {
            applyNeighborUpdates(world, collected.states(), flags);
        }

        // During world generation the light positions go into the proto chunk's own light list; a
        // null list and null positions are skipped.
        if (world instanceof WorldGenRegion) {
            chunkLights.stream()
                    .filter(pair -> pair.getFirst() instanceof ProtoChunk)
                    .forEach(pair -> {
                        var lightPositions = pair.getSecond();
                        if (lightPositions != null) {
                            var lightPos = lightPositions.stream()
                                    .filter(Objects::nonNull)
                                    .toList();

                            // Lock the chunk while adding its light positions.
                            synchronized (pair.getFirst()) {
                                ((ProtoChunkAccessor)pair.getFirst()).getLights().addAll(lightPos);
                            }
                        }
                    });
        } else if (world instanceof ServerLevel t) {
            // Only runtime room placement under the MODERN sync mode marks each block for sync;
            // every other server-level case resends whole chunks.
            if (placementKind == PlacementKind.RUNTIME_ROOM && getRoomSyncMode(t) == RoomSyncMode.MODERN) {
                markPlacedBlocksForClientSync(t, collected.states());
            } else {
                // The player list is taken now with an always-true filter, so players who join
                // before the delayed resend runs are not sent it.
                var players = t.m_8795_(player -> true);
                // Only level chunks are resent, and distinct keeps one resend per chunk even when
                // several of its sections were written.
                chunkLights.stream()
                        .map(Pair::getFirst)
                        .filter(LevelChunk.class::isInstance)
                        .map(c -> ((LevelChunk) c).m_7697_())
                        .distinct()
                        .forEach(x -> scheduleChunkResend(t, players, x));
            }
        }

        // Each block entity is read back from the world, passed to Clearable.m_18908_ and then
        // loaded from the tile's saved NBT.
        for (PartialTile tile : collected.tiles()) {
            var pos = tile.getPos();

            try {
                var blockEntity = world.m_7702_(pos);
                var entityNbt = tile.getEntity().asWhole();

                if (blockEntity != null && entityNbt.isPresent()) {
                    Clearable.m_18908_(blockEntity);
                    blockEntity.m_142466_(entityNbt.get());
                }

                // Command block entities get a tick for Blocks.f_50272_ scheduled at their
                // position with delay 1.
                if (blockEntity instanceof CommandBlockEntity) {
                    world.m_186460_(pos, Blocks.f_50272_, 1);
                }

                // A tile counts as placed only after its setup ran without throwing; a null result
                // or null list records nothing.
                if (tileResult != null && tileResult.getPlacedBlockEntities() != null) {
                    tileResult.getPlacedBlockEntities().add(tile);
                }
            } catch (Exception e) {
                VaultMod.LOGGER.error("Failed to set up tile entity '{}' at {}", tile, pos, e);
                world.m_7731_(pos, ModBlocks.ERROR_BLOCK.m_49966_(), 0);

                var errorBe = world.m_7702_(pos);

                if (errorBe instanceof ErrorBlockEntity errBE) {
                    errBE.setMissingBlockId(tile.getState().toString());
                }
            }
        }

        // Error labels go to whatever block entity now sits at each recorded position; if it isn't
        // an ErrorBlockEntity nothing changes.
        for (ErrorInfo error : collected.errors()) {
            var blockEntity = world.m_7702_(error.pos());

            if (blockEntity instanceof ErrorBlockEntity errBE) {
                errBE.setMissingBlockId(error.missingBlockId());
            }
        }

        loadPlacedBlockEntitiesLikeAChunkLoad(world, levelSectionTasks);
    }

    private static void loadPlacedBlockEntitiesLikeAChunkLoad(LevelAccessor world, List<BlocksToLevelSectionTask> levelSectionTasks) {
        // Proto-chunk placement and accessors that are not a Level register nothing here.
        if (!(world instanceof Level level) || levelSectionTasks.isEmpty()) {
            return;
        }

        List<BlockEntity> placedBlockEntities = new ArrayList<>();
        // Each level-section task reports the block entities it placed that still await loading,
        // and all of them go to the level in one addFreshBlockEntities call.
        levelSectionTasks.forEach(task -> placedBlockEntities.addAll(task.getPlacedBlockEntitiesAwaitingLoad()));

        if (!placedBlockEntities.isEmpty()) {
            level.addFreshBlockEntities(placedBlockEntities);
        }
    }

    /**
     * Picks the task by chunk class; a null return makes the caller skip the section.
     */
    private static BlocksToSectionTask<?> chooseTask(Object chunk) {
        if (chunk instanceof LevelChunk levelChunk) {
            return new BlocksToLevelSectionTask(levelChunk);
        }

        if (chunk instanceof ProtoChunk protoChunk) {
            return new BlocksToProtoSectionTask(protoChunk);
        }

        return null;
    }

    /**
     * The ROOM_SYNC rule is read from the server's game rules on each call, so a changed rule
     * applies to the next placement.
     */
    private static RoomSyncMode getRoomSyncMode(ServerLevel level) {
        return level.m_142572_().m_129900_().m_46170_(ModGameRules.ROOM_SYNC).get();
    }

    /**
     * Every collected position, duplicates included, is passed to the chunk source's m_8450_ one
     * call at a time.
     */
    private static void markPlacedBlocksForClientSync(ServerLevel level, List<BlockPosState> placedStates) {
        ServerChunkCache chunkSource = level.m_7726_();

        for (BlockPosState placed : placedStates) {
            chunkSource.m_8450_(placed.pos());
        }
    }

    /**
     * Each call builds its own delayed executor, which waits RESEND_DELAY_MS and then runs the
     * task on the server executor.
     */
    private static void scheduleChunkResend(ServerLevel level, List<ServerPlayer> players, ChunkPos pos) {
        var bukkitThing = createDelayedExecutor(level.m_142572_());
        bukkitThing.execute(() -> {
            try {
                // The chunk is looked up again when the task runs; a null result drops the resend.
                var chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);

                if (chunk == null)
                    return;

                // Packets are built while holding the chunk's monitor, and each player receives a
                // newly constructed packet.
                synchronized (chunk) {
                    players.forEach(player -> {
                        player.f_8906_.m_141995_(new ClientboundLevelChunkWithLightPacket(
                                chunk,
                                level.m_5518_(),
                                null, null, false
                        ));
                    });
                }
            } catch (Exception e) {
                VaultMod.LOGGER.error("Failed to resend chunk {} to players", pos, e);
            }
        });
    }

    /**
     * The server is passed as the executor, so the delayed work runs through it; a failure to
     * create the executor is logged and rethrown unchecked.
     */
    private static Executor createDelayedExecutor(Executor serverExecutor) {
        try {
            return CompletableFuture.delayedExecutor(RESEND_DELAY_MS, TimeUnit.MILLISECONDS, serverExecutor);
        } catch (Exception e) {
            VaultMod.LOGGER.error("Failed to create delayed executor for chunk resend", e);
            throw new RuntimeException("Failed to create delayed executor for chunk resend", e);
        }
    }

    private static void applyNeighborUpdates(LevelAccessor world, List<BlockPosState> placedStates, int flags) {
        if (placedStates.isEmpty()) {
            return;
        }

        // A LinkedHashSet drops null and duplicate positions but keeps first-placement order, so
        // each position is reconciled once, in placement order.
        Set<BlockPos> positions = placedStates.stream()
                .map(BlockPosState::pos)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        for (BlockPos pos : positions) {
            // Reads the state currently in the world, not the collected one, so changes made by
            // earlier iterations are seen.
            BlockState placedState = world.m_8055_(pos);

            if (!shouldResolveNeighbors(placedState, flags)) {
                continue;
            }

            try {
                // The state returned by Block.m_49931_ replaces the placed one only when it is a
                // different instance.
                BlockState resolved = Block.m_49931_(placedState, world, pos);

                if (resolved != placedState) {
                    // Bit 0x100 is cleared and 0x10 set; since & binds before |, flags 0x103
                    // becomes (0x103 & ~0x100) | 0x10 = 0x013.
                    int stateFlags = flags & ~0x100 | 0x10;
                    world.m_7731_(pos, resolved, stateFlags);
                    placedState = resolved;
                }

                // Only connection-sensitive states notify their neighbors, and only when the
                // accessor is a Level.
                if (world instanceof Level level && shouldNotifyNeighbors(placedState)) {
                    level.m_46672_(pos, placedState.m_60734_());
                }
            } catch (Exception e) {
                // A failure at one position is logged and the loop goes on with the next.
                VaultMod.LOGGER.error("Failed to update neighbors for block {} at {}", placedState.m_60734_(), pos, e);
            }
        }
    }

    /**
     * Null states and falling blocks are never reconciled; with bit 0x100 in flags only
     * connection-sensitive states are, otherwise every other state is.
     */
    private static boolean shouldResolveNeighbors(BlockState placedState, int flags) {
        if (placedState == null) {
            return false;
        }

        Block block = placedState.m_60734_();

        if (block instanceof FallingBlock) {
            return false;
        }

        if ((flags & 0x100) != 0) {
            return isConnectionSensitive(placedState);
        }

        return true;
    }

    private static boolean shouldNotifyNeighbors(BlockState placedState) {
        return isConnectionSensitive(placedState);
    }

    /**
     * A state is connection-sensitive when any boolean property is named for a side or top/bottom:
     * a boolean "north" qualifies, a state whose only property is an integer does not.
     */
    private static boolean isConnectionSensitive(BlockState placedState) {
        return placedState.m_61147_().stream()
                .filter(BooleanProperty.class::isInstance)
                .map(Property::m_61708_)
                .anyMatch(BatchBlockPlacer::isDirectionalPropertyName);
    }

    private static boolean isDirectionalPropertyName(String name) {
        return "north".equals(name)
                || "south".equals(name)
                || "east".equals(name)
                || "west".equals(name)
                || "up".equals(name)
                || "down".equals(name)
                || "top".equals(name)
                || "bottom".equals(name);
    }

    public record BlockPosState(BlockPos pos, BlockState state) {}

    /**
     * Collector accumulator: placed states in input order, tiles needing block-entity setup, and
     * unresolved block ids.
     */
    private record Collected(
            List<BlockPosState> states,
            List<PartialTile> tiles,
            List<ErrorInfo> errors
    ) { }

    public record ErrorInfo(BlockPos pos, String missingBlockId) {}
}
