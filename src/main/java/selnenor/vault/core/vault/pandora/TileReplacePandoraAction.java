/*
 * Places one configured tile at the activation position, passes it through the processors of the
 * vault room containing that spot, and then pushes the changed chunk to the players tracking it.
 * onActivate builds a one-tile template and placement settings straight away. If the level belongs
 * to a vault whose generator is a GridGenerator, it looks up that cell's room from the vault seed
 * and region, lets the room fill the settings, and then strips the translate, mirror and rotate
 * processors. The placement itself is queued as a server task for the next tick. Config stores
 * only the tile.
 */
package selnenor.vault.core.vault.pandora;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.GridLayout;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.processor.tile.MirrorTileProcessor;
import selnenor.vault.core.world.processor.tile.RotateTileProcessor;
import selnenor.vault.core.world.processor.tile.TranslateTileProcessor;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.template.DynamicTemplate;
import selnenor.vault.core.world.template.JigsawTemplate;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.mixin.AccessorChunkMap;
import selnenor.vault.world.data.ServerVaults;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.apache.commons.lang3.mutable.MutableObject;

public class TileReplacePandoraAction extends PandoraAction<TileReplacePandoraAction.Config> {

    public TileReplacePandoraAction() {
        super(new TileReplacePandoraAction.Config());
    }

    public TileReplacePandoraAction(TileReplacePandoraAction.Config config) {
        super(config);
    }

    @Override
    public boolean onMerge(PandoraAction<?> other) {
        // Refuses every merge, whatever the other action is.
        return false;
    }

    @Override
    public void onActivate(ServerLevel world, @Nullable ServerPlayer player, BlockPos pos, RandomSource random) {
        DynamicTemplate template = new DynamicTemplate();
        // The template holds a single entry, placed at the activation position.
        template.add(this.getConfig().tile.copy().setPos(pos));

        // The context gets a null first argument and the action's random. The settings are built
        // before the vault lookup because the room configurator below adds its processors to this
        // same object. Outside a grid vault they keep only what is set here.
        PlacementSettings settings = new PlacementSettings(new ProcessorContext(null, random))
                .setFlags(3);

        ServerVaults.get(world).ifPresent(vault -> {
            WorldManager manager = vault.get(Vault.WORLD);
            Object generator = manager.get(WorldManager.GENERATOR);
            if (generator instanceof GridGenerator gen) {
                // The region cell comes from the block position and the generator's cell sizes.
                // The chunk random is then seeded from the vault seed, the region's x and z and a
                // fixed constant, so the same cell always gives the same seed.
                RegionPos region = RegionPos.ofBlockPos(pos, gen.get(GridGenerator.CELL_X), gen.get(GridGenerator.CELL_Z));
                ChunkRandom chunkRandom = ChunkRandom.any();
                chunkRandom.setRegionSeed(vault.get(Vault.SEED), region.m_123341_(), region.m_123343_(), 1234567890L);

                // Apply the room's processors, minus the transforms, since the tile is already at its final position
                GridLayout layout = gen.get(GridGenerator.LAYOUT);
                // The cast requires the layout to return a JigsawTemplate for this cell; any other
                // template type throws ClassCastException here, before anything is placed.
                JigsawTemplate room = (JigsawTemplate) layout.getAt(vault, region, chunkRandom, settings);
                // The room's configurator writes its processors into settings, which is why
                // settings had to exist before this block.
                room.getConfigurator().accept(settings);
                settings.getTileProcessors().removeIf(processor -> processor instanceof TranslateTileProcessor);
                settings.getTileProcessors().removeIf(processor -> processor instanceof MirrorTileProcessor);
                settings.getTileProcessors().removeIf(processor -> processor instanceof RotateTileProcessor);
            }
        });

        // These values are captured by the queued task, which runs after onActivate has returned.
        ServerLevel serverWorld = world;
        BlockPos finalPos = pos.m_7949_();
        ChunkPos chunkPos = new ChunkPos(finalPos);
        // The task is due at the current tick count plus one, so placement happens on a later tick
        // rather than inside this call.
        world.m_142572_().m_6937_(new TickTask(
                world.m_142572_().m_129921_() + 1,
                () -> {
                    // Only the placement runs with the IZonedWorld bypass flag set to true. The
                    // chunk resend below runs outside it.
                    IZonedWorld.runWithBypass(serverWorld, true, () -> {
                        template.place(serverWorld, settings);
                    });

                    // Resend the chunk to every player tracking it
                    serverWorld.m_7726_().f_8325_.m_183262_(chunkPos, false).forEach(trackingPlayer -> {
                        // These two calls repeat for each tracking player with the same chunk. If
                        // no player tracks the chunk, neither runs, and only the final call below
                        // is made.
                        serverWorld.m_6522_(chunkPos.f_45578_, chunkPos.f_45579_, ChunkStatus.f_62326_, true);
                        ((AccessorChunkMap) serverWorld.m_7726_().f_8325_)
                                .callUpdateChunkTracking(trackingPlayer, chunkPos, new MutableObject<>(), false, true);
                    });

                    // Runs once, after the per-player resend, however many players track the
                    // chunk.
                    serverWorld.m_7726_().m_8450_(finalPos);
                }
        ));
    }

    public static class Config extends PandoraAction.Config {

        /**
         * Tile to place. Every read method throws if it is absent.
         */
        private PartialTile tile;

        public Config() {
        }

        public Config(PartialTile tile) {
            this.tile = tile;
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(tag -> {
                Adapters.PARTIAL_TILE.writeNbt(this.tile).ifPresent(t -> tag.m_128365_("tile", t));
                return tag;
            });
        }

        @Override
        public void readNbt(CompoundTag tag) {
            super.readNbt(tag);
            this.tile = Adapters.PARTIAL_TILE.readNbt(tag.m_128469_("tile")).orElseThrow();
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.PARTIAL_TILE.writeJson(this.tile).ifPresent(t -> json.add("tile", t));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.tile = Adapters.PARTIAL_TILE.readJson(json.get("tile")).orElseThrow();
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.PARTIAL_TILE.writeBits(this.tile, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.tile = Adapters.PARTIAL_TILE.readBits(buffer).orElseThrow();
        }
    }
}
