/*
 * Scatters copies of one configured tile into suitable spots of each chunk once a template has
 * finished generating. On the POST phase of the template event it makes a fixed number of random
 * tries inside the chunk. Each try filters on the block found at the spot and optionally on its
 * neighbours, runs a fresh copy of the output through the settings' tile processors, and places
 * whatever survives. The three settings round-trip through JSON and NBT with the same keys and
 * defaults.
 */
package selnenor.vault.core.world.processor.decorator;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.common.TemplateGenerationEvent;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.template.EmptyTemplate;
import selnenor.vault.core.world.template.PlacementSettings;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PaletteDecoratorAdd extends PaletteDecorator {

    private static final int DEFAULT_GENERATION_ATTEMPTS = 48;

    private PartialTile output = PartialTile.ERROR;
    /**
     * Counts tries, not placements: with 48, at most 48 tiles are placed, and fewer when positions
     * fail the checks; zero or a negative value places nothing.
     */
    private int attemptsPerChunk = DEFAULT_GENERATION_ATTEMPTS;
    private boolean requireConditions = true;

    public PaletteDecoratorAdd() {

    }

    public PaletteDecoratorAdd(PartialTile output, int attemptsPerChunk, boolean requireConditions) {
        this.output = (output == null) ? PartialTile.ERROR : output;
        this.attemptsPerChunk = attemptsPerChunk;
        this.requireConditions = requireConditions;
    }

    @Override
    public PaletteDecorator copy() {
        return new PaletteDecoratorAdd(this.output.copy(), this.attemptsPerChunk, this.requireConditions);
    }

    @Override
    protected void onTemplateGeneration(TemplateGenerationEvent.Data data, PlacementSettings settings) {
        if (data.getPhase() != TemplateGenerationEvent.Phase.POST) return;
        // Nothing is decorated when the template's parent is an EmptyTemplate, nor, below, when
        // both coordinates the region reports are zero.
        if (data.getTemplate().getParent() instanceof EmptyTemplate) return;

        RegionPos region = data.getRegion();
        if (region.m_123341_() == 0 && region.m_123343_() == 0) return;

        var context = settings.getProcessorContext();
        if (context == null) return;

        ServerLevelAccessor world = data.getWorld();
        if (world == null) return;

        for (int i = 0; i < this.attemptsPerChunk; i++) {

            BlockPos pos = this.randomPosition(data);
            BlockState state = world.m_8055_(pos);

            // Only positions holding exactly Blocks.f_50016_ are used. With requireConditions set,
            // the state at pos.m_7494_() must also pass m_60795_ and the state at pos.m_7495_()
            // must pass m_60783_ facing UP; otherwise the try is spent.
            if (state.m_60734_() != Blocks.f_50016_) continue;
            if (this.requireConditions && (world.m_8055_(pos.m_7494_()).m_60795_() == false
                    || world.m_8055_(pos.m_7495_()).m_60783_(world, pos.m_7495_(), Direction.UP) == false))
                continue;

            // A fresh copy for each try, set to the chosen spot, so processors can change it
            // without touching the stored output or earlier placements.
            var result = output.copy().setPos(pos);

            // Processors run in list order, each taking the previous result; a null from any of
            // them drops this placement and stops the chain.
            for (TileProcessor processor : settings.getTileProcessors()) {
                result = processor.process(result, settings.getProcessorContext());
                if (result == null)
                    break;
            }

            if (result == null)
                continue;

            result.place(world, pos, 3);
        }

    }

    private BlockPos randomPosition(TemplateGenerationEvent.Data data) {
        // x and z stay inside the event's chunk: for chunk coordinates (-2, 3), x falls in
        // -32..-17 and z in 48..63, while y is always 0..63.
        int x = data.getRandom().nextInt(16) + data.getChunkPos().f_45578_ * 16;
        int z = data.getRandom().nextInt(16) + data.getChunkPos().f_45579_ * 16;
        int y = data.getRandom().nextInt(64);

        return new BlockPos(x, y, z);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        var json = new JsonObject();

        Adapters.PARTIAL_TILE.writeJson(this.output).ifPresent(subTag -> json.add("output", subTag));
        Adapters.INT.writeJson(this.attemptsPerChunk).ifPresent(subTag -> json.add("attemptsPerChunk", subTag));
        Adapters.BOOLEAN.writeJson(this.requireConditions).ifPresent(subTag -> json.add("requireConditions", subTag));

        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        this.output = Adapters.PARTIAL_TILE.readJson(json.get("output")).orElse(PartialTile.ERROR);
        // Missing keys fall back to the defaults, so an empty object gives an ERROR tile, 48 tries
        // and conditions on.
        this.attemptsPerChunk = Adapters.INT.readJson(json.get("attemptsPerChunk")).orElse(DEFAULT_GENERATION_ATTEMPTS);
        this.requireConditions = Adapters.BOOLEAN.readJson(json.get("requireConditions")).orElse(true);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        var nbt = new CompoundTag();

        Adapters.PARTIAL_TILE.writeNbt(this.output).ifPresent(subTag -> nbt.m_128365_("output", subTag));
        Adapters.INT.writeNbt(this.attemptsPerChunk).ifPresent(subTag -> nbt.m_128365_("attemptsPerChunk", subTag));
        Adapters.BOOLEAN.writeNbt(this.requireConditions).ifPresent(subTag -> nbt.m_128365_("requireConditions", subTag));

        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.output = Adapters.PARTIAL_TILE.readNbt(nbt.m_128423_("output")).orElse(PartialTile.ERROR);
        this.attemptsPerChunk = Adapters.INT.readNbt(nbt.m_128423_("attemptsPerChunk")).orElse(DEFAULT_GENERATION_ATTEMPTS);
        this.requireConditions = Adapters.BOOLEAN.readNbt(nbt.m_128423_("requireConditions")).orElse(true);
    }
}
