/*
 * Base for challenge animations that step through enum states, each lasting a fixed number of
 * ticks. onStart sets the state and zeroes the ticker, and onStop returns to the subclass's idle
 * state. The animation counts as complete once the ticker reaches the state's time. place() builds
 * placement settings from the vault room at the target position, applies the caller's changes,
 * places the template while recording the bounds of the placed tiles, and schedules a resend of
 * the affected chunks to tracking players on the next server tick.
 */
package selnenor.vault.core.vault.challenge.base.animation;

import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.VaultGenerator;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.processor.tile.MirrorTileProcessor;
import selnenor.vault.core.world.processor.tile.RotateTileProcessor;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.processor.tile.TranslateTileProcessor;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.template.JigsawTemplate;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.mixin.AccessorChunkMap;
import selnenor.vault.world.data.ServerVaults;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.apache.commons.lang3.mutable.MutableObject;

public abstract class AbstractChallengeAnimation<S extends Enum<S> & AnimationState> implements ChallengeAnimation<S> {
    protected S state;
    /**
     * Zeroed by onStart and onStop; nothing in this class advances it, so isCompleted holds only
     * once a subclass raises it to the state's time.
     */
    protected int ticker;

    protected abstract S getIdleState();

    @Override
    public S getState() {
        return this.state;
    }

    @Override
    public void onStart(S state) {
        this.state = state;
        this.ticker = 0;
    }

    @Override
    public void onStop() {
        this.state = this.getIdleState();
        this.ticker = 0;
    }

    @Override
    public boolean isCompleted() {
        // A state whose time is 0 or less counts as complete right away.
        return this.ticker >= this.state.getTime();
    }

    protected void place(ServerLevel world, Template template, BlockPos pos, Consumer<PlacementSettings> configurator) {
        ChunkRandom random = ChunkRandom.any();
        // Seeds from the raw block x/z with seed 0; this seed is replaced when the level belongs
        // to a vault.
        random.setRegionSeed(0, pos.m_123341_(), pos.m_123343_(), 32573453);

        Vault vault = ServerVaults.get(world).orElse(null);

        if (vault != null) {
            VaultGenerator generator = vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
            // Converts the block x/z into a region coordinate using the generator's cell sizes,
            // then reseeds from the vault seed and that region.
            RegionPos region = RegionPos.of(pos.m_123341_(), pos.m_123343_(), generator.get(GridGenerator.CELL_X), generator.get(GridGenerator.CELL_Z));
            random.setRegionSeed(vault.get(Vault.SEED), region.m_123341_(), region.m_123343_(), 32573453);
        }

        PlacementSettings settings = new PlacementSettings(new ProcessorContext(null, random))
                .setFlags(3);

        // reuse the room's own placement settings, minus its positioning processors
        if (vault != null && vault.get(Vault.WORLD).get(WorldManager.GENERATOR) instanceof GridGenerator generator) {
            RegionPos region = RegionPos.ofBlockPos(pos, generator.get(GridGenerator.CELL_X), generator.get(GridGenerator.CELL_Z));
            ChunkRandom chunkRandom = ChunkRandom.any();
            chunkRandom.setRegionSeed(vault.get(Vault.SEED), region.m_123341_(), region.m_123343_(), 1234567890L);
            Template room = generator.get(GridGenerator.LAYOUT).getAt(vault, region, chunkRandom, settings);

            if (room instanceof JigsawTemplate jigsawRoom) {
                jigsawRoom.getConfigurator().accept(settings);
            }

            settings.getTileProcessors().removeIf(processor -> processor instanceof TranslateTileProcessor);
            settings.getTileProcessors().removeIf(processor -> processor instanceof MirrorTileProcessor);
            settings.getTileProcessors().removeIf(processor -> processor instanceof RotateTileProcessor);
            settings.resetTileMapper();
        }

        // The caller's configurator runs last, so it can override the room's settings. It runs
        // whether or not a grid vault is found.
        configurator.accept(settings);

        // The AtomicReference serves as a mutable holder the lambda can update. The processor is
        // added after the configurator runs, returns each tile unchanged, and widens the box to
        // include each tile position.
        AtomicReference<BoundingBox> pointer = new AtomicReference<>(null);
        settings.addProcessor(TileProcessor.of((tile, context) -> {
            pointer.getAndUpdate(value -> {
                if (value == null) {
                    return BoundingBox.m_162375_(tile.getPos(), tile.getPos());
                }

                return value.m_162371_(tile.getPos());
            });

            return tile;
        }));

        IZonedWorld.runWithBypass(world, true, () -> template.place(world, settings));
        BoundingBox box = pointer.get();

        // If no tile was placed, there is nothing to resend.
        if (box == null) return;

        ServerChunkCache source = world.m_7726_();

        // on the next tick, resend every touched chunk to the players tracking it
        for (int x = box.m_162395_(); x <= box.m_162399_(); x += (x + 16 < box.m_162399_()) ? 16 : 16 - Math.floorMod(x, 16)) {
            for (int z = box.m_162398_(); z <= box.m_162401_(); z += (z + 16 < box.m_162401_()) ? 16 : 16 - Math.floorMod(z, 16)) {
                ChunkPos chunkPos = new ChunkPos(x >> 4, z >> 4);
                // For each player tracking the chunk, fetches the chunk with loading allowed, then
                // re-runs chunk tracking for that player so the updated chunk is sent again.
                world.m_142572_().m_6937_(new TickTask(world.m_142572_().m_129921_() + 1, () -> {
                    source.f_8325_.m_183262_(chunkPos, false).forEach(player -> {
                        world.m_6522_(chunkPos.f_45578_, chunkPos.f_45579_, ChunkStatus.f_62326_, true);
                        ((AccessorChunkMap) source.f_8325_).callUpdateChunkTracking(player, chunkPos, new MutableObject<>(), false, true);
                    });
                }));
            }
        }
    }
}
