/*
 * Copies selected tiles into nearby open spots after a template is generated in a vault chunk.
 * onTemplateGeneration checks the phase and the context, vault, world and chunk, then onGenerate
 * scans the chunk's positions, keeps the tiles that pass filter together with their stored NBT
 * tags, and places copies of each until a chance roll fails. Spots come from getValidPositions and
 * are drawn and rechecked by getRandomValidPosition. Marker keys written into the tags stop copies
 * from cascading again and let a rerun repeat the same random sequence. filter and chance
 * round-trip through JSON and NBT.
 */
package selnenor.vault.core.world.processor.decorator;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.common.TemplateGenerationEvent;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.tile.PartialBlockState;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.template.PlacementSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;

public class PaletteDecoratorCascade extends PaletteDecorator {

    private TilePredicate filter;
    private float chance;

    /**
     * Defaults to a filter of FALSE and a chance of zero, so an unconfigured instance places
     * nothing.
     */
    public PaletteDecoratorCascade() {
        this.filter = TilePredicate.FALSE;
        this.chance = 0.0F;
    }

    public PaletteDecoratorCascade(TilePredicate filter, float chance) {
        this.filter = filter;
        this.chance = chance;
    }

    @Override
    public PaletteDecorator copy() {
        // The new instance shares the same filter reference.
        return new PaletteDecoratorCascade(this.filter, this.chance);
    }

    @Override
    protected void onTemplateGeneration(TemplateGenerationEvent.Data data, PlacementSettings settings) {
        // Only the POST phase does any work, and each missing prerequisite below ends the call
        // quietly.
        if (data.getPhase() != TemplateGenerationEvent.Phase.POST) return;

        ProcessorContext context = settings.getProcessorContext();
        if (context == null) return;

        Vault vault = context.getVault();
        if (vault == null) return;

        ServerLevelAccessor world = data.getWorld();
        if (world == null) return;

        ChunkPos chunkPos = data.getChunkPos();
        if (!world.m_7232_(chunkPos.f_45578_, chunkPos.f_45579_)) return;

        ChunkAccess chunk = world.m_6325_(chunkPos.f_45578_, chunkPos.f_45579_);

        // This path always passes "population" as the phase, which is then stored in every
        // processed tag.
        this.onGenerate(vault, world, chunk, "population");
    }

    private void onGenerate(Vault vault, ServerLevelAccessor world, ChunkAccess access, String phase) {
        // A chance of zero or less skips even the scan.
        if (this.chance <= 0.0F) return;

        // tiles and pending are parallel lists: index i in one matches index i in the other,
        // pairing each filtered tile with the tag that receives its markers.
        List<PartialTile> tiles = new ArrayList<>();
        List<CompoundTag> pending = new ArrayList<>();

        access.m_5928_().forEach(pos -> {
            BlockState state = world.m_8055_(pos);

            BlockEntity entity = access.m_7702_(pos);
            CompoundTag raw = access.m_8049_(pos);

            // Skips a position that has no stored tag, no entity and whose state fails m_155947_.
            if (raw == null && entity == null && !state.m_155947_()) {
                return;
            }

            if (raw == null) {
                // The placeholder tag holds x, y, z and the id DUMMY and is passed to
                // access.m_5604_; this same object is later marked with cascade_seed and phase.
                raw = createPendingBlockEntityNbt(pos);
                access.m_5604_(raw);
            } else if (entity == null && state.m_155947_() && raw.m_128461_("id").isEmpty()) {
                // An existing tag with an empty id gets DUMMY here, so getBlockEntityNbt skips it
                // and falls through to building a fresh entity.
                raw.m_128359_("id", "DUMMY");
            }

            // Tiles that are themselves copies never seed further copies.
            if (raw.m_128471_("cascade_duped")) {
                return;
            }
            // A tag already handled in a different phase is skipped; one with no phase key or the
            // same phase is processed again.
            if (raw.m_128441_("phase") && !phase.equals(raw.m_128461_("phase"))) {
                return;
            }

            PartialTile tile = PartialTile.of(
                    PartialBlockState.of(state),
                    getBlockEntityNbt(pos, state, entity, raw),
                    pos
            );

            if (this.filter.test(tile)) {
                tiles.add(tile);
                pending.add(raw);
            }
        });

        ChunkRandom random = ChunkRandom.any();

        for (int i = 0; i < tiles.size(); i++) {
            PartialTile tile = tiles.get(i).copy();
            CompoundTag raw = pending.get(i);

            // A stored seed restores the generator, so a rerun draws the same rolls and positions;
            // otherwise the seed comes from the vault seed, the tile position and a fixed salt.
            if (raw.m_128425_("cascade_seed", Tag.TAG_LONG)) {
                random.setSeed(raw.m_128454_("cascade_seed"));
            } else {
                random.setBlockSeed(vault.get(Vault.SEED), tile.getPos(), 237429473L);
            }

            List<BlockPos> candidates = null;

            // Each pass rolls against p and then lowers it by one, stopping at the first failed
            // roll. If nextFloat stays in [0,1), a chance of 2.5 gives p values 2.5, 1.5 and 0.5:
            // two copies are certain and a third comes about half the time.
            float p = this.chance;
            while (p > 0.0F && random.nextFloat() < p) {
                // here for lazy evaluation
                if (candidates == null) {
                    // Candidates are computed only once a roll succeeds, then reused and shrunk by
                    // later draws for this tile.
                    candidates = getValidPositions(world, tile.getPos(), access.m_7697_());
                }

                BlockPos result = getRandomValidPosition(world, candidates, random);
                if (result != null) {
                    BlockState lastState = world.m_8055_(result);
                    // The f_61362_ property is set from the target: false when it passes m_60795_,
                    // true when it holds a LiquidBlock.
                    if (lastState.m_60795_()) {
                        tile.getState().set(BlockStateProperties.f_61362_, false);
                    } else if (lastState.m_60734_() instanceof LiquidBlock) {
                        tile.getState().set(BlockStateProperties.f_61362_, true);
                    }

                    tile.place(world, result, 3);

                    CompoundTag rawResult = access.m_8049_(result);
                    // A placed copy without a stored tag gets a placeholder, so the cascade_duped
                    // flag has an object to live on.
                    if (rawResult == null) {
                        rawResult = createPendingBlockEntityNbt(result);
                        access.m_5604_(rawResult);
                    }

                    rawResult.m_128379_("cascade_duped", true);

                    // Adds the position from result.m_7494_() as a new candidate, if it lies in
                    // the same bounds and is valid, so copies can build on earlier copies.
                    addCandidateIfValid(world, tile.getPos(), access.m_7697_(), result.m_7494_(), candidates);
                }

                --p;
            }

            // Saves the generator's current seed, so the next run for this tile picks up the
            // sequence where this one ended.
            raw.m_128356_("cascade_seed", random.getSeed());
            raw.m_128359_("phase", phase);
        }
    }

    private List<BlockPos> getValidPositions(ServerLevelAccessor world, BlockPos origin, ChunkPos chunkPos) {
        List<BlockPos> positions = new ArrayList<>();

        // The box spans three blocks each way on every axis, but only X and Z are clamped to the
        // chunk, so copies stay in this chunk while Y is not limited beyond the box.
        int minX = Math.max(origin.m_123341_() - 3, chunkPos.m_45604_());
        int maxX = Math.min(origin.m_123341_() + 3, chunkPos.m_45608_());
        int minZ = Math.max(origin.m_123343_() - 3, chunkPos.m_45605_());
        int maxZ = Math.min(origin.m_123343_() + 3, chunkPos.m_45609_());

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();

        for (int y = origin.m_123342_() - 3; y <= origin.m_123342_() + 3; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.m_122178_(x, y, z);
                    if (isValidPosition(world, pos, below)) {
                        // The mutable pos is reused on every pass, so the stored value is the
                        // result of m_7949_ and not pos itself.
                        positions.add(pos.m_7949_());
                    }
                }
            }
        }

        return positions;
    }

    private static BlockPos getRandomValidPosition(ServerLevelAccessor world, List<BlockPos> candidates, RandomSource random) {
        while (!candidates.isEmpty()) {
            // Each draw removes its pick, so a spot is never handed out twice, and validity is
            // checked again because earlier placements may have filled it. The method returns null
            // once the list is empty.
            BlockPos result = candidates.remove(random.nextInt(candidates.size()));
            if (isValidPosition(world, result)) {
                return result;
            }
        }

        return null;
    }

    private static void addCandidateIfValid(ServerLevelAccessor world, BlockPos origin, ChunkPos chunkPos, BlockPos candidate, List<BlockPos> candidates) {
        if (!isWithinCascadeBounds(origin, chunkPos, candidate)) return;
        // Checking contains first prevents duplicate entries, which would raise a spot's odds of
        // being drawn.
        if (candidates.contains(candidate)) return;
        if (isValidPosition(world, candidate)) {
            candidates.add(candidate.m_7949_());
        }
    }

    private static boolean isWithinCascadeBounds(BlockPos origin, ChunkPos chunkPos, BlockPos pos) {
        return pos.m_123342_() >= origin.m_123342_() - 3 && pos.m_123342_() <= origin.m_123342_() + 3
                && pos.m_123341_() >= Math.max(origin.m_123341_() - 3, chunkPos.m_45604_())
                && pos.m_123341_() <= Math.min(origin.m_123341_() + 3, chunkPos.m_45608_())
                && pos.m_123343_() >= Math.max(origin.m_123343_() - 3, chunkPos.m_45605_())
                && pos.m_123343_() <= Math.min(origin.m_123343_() + 3, chunkPos.m_45609_());
    }

    private static boolean isValidPosition(ServerLevelAccessor world, BlockPos pos) {
        // A fresh scratch position is made per call; the three-argument form lets the scan reuse
        // one instead.
        return isValidPosition(world, pos, new BlockPos.MutableBlockPos());
    }

    private static boolean isValidPosition(ServerLevelAccessor world, BlockPos pos, BlockPos.MutableBlockPos below) {
        BlockState state = world.m_8055_(pos);

        below.m_122178_(pos.m_123341_(), pos.m_123342_() - 1, pos.m_123343_());
        // The block below must pass m_60783_ facing UP, and the target itself must pass m_60795_
        // or be a LiquidBlock.
        if (!world.m_8055_(below).m_60783_(world, below, Direction.UP)) {
            return false;
        }

        return state.m_60795_() || state.m_60734_() instanceof LiquidBlock;
    }

    private static CompoundTag createPendingBlockEntityNbt(BlockPos pos) {
        CompoundTag raw = new CompoundTag();
        raw.m_128405_("x", pos.m_123341_());
        raw.m_128405_("y", pos.m_123342_());
        raw.m_128405_("z", pos.m_123343_());
        raw.m_128359_("id", "DUMMY");

        return raw;
    }

    private static PartialCompoundNbt getBlockEntityNbt(BlockPos pos, BlockState state, @Nullable BlockEntity entity, CompoundTag raw) {
        // Block entity data is chosen in order: the live entity, then a real stored tag whose id
        // is not DUMMY, then a fresh entity built by the block, and otherwise empty.
        if (entity != null) {
            return PartialCompoundNbt.of(entity);
        }

        if (raw != null && !raw.m_128456_() && !"DUMMY".equals(raw.m_128461_("id"))) {
            return PartialCompoundNbt.of(copyBlockEntityNbt(raw));
        }

        if (state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = entityBlock.m_142194_(pos, state);
            if (blockEntity != null) {
                return PartialCompoundNbt.of(blockEntity);
            }
        }

        return PartialCompoundNbt.empty();
    }

    private static CompoundTag copyBlockEntityNbt(CompoundTag raw) {
        // The cascade markers are removed from the copy, so placed copies do not inherit the
        // source's seed, phase or duplicate flag.
        CompoundTag copy = raw.m_6426_();

        copy.m_128473_("cascade_duped");
        copy.m_128473_("cascade_seed");
        copy.m_128473_("phase");

        return copy;
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        Adapters.TILE_PREDICATE.writeJson(this.filter)
                .ifPresent(tag -> json.add("filter", tag));
        Adapters.FLOAT.writeJson(this.chance)
                .ifPresent(tag -> json.add("chance", tag));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // A missing or unreadable key falls back to the same defaults as the no-arg constructor.
        this.filter = Adapters.TILE_PREDICATE.readJson(json.get("filter"))
                .orElse(TilePredicate.FALSE);
        this.chance = Adapters.FLOAT.readJson(json.get("chance"))
                .orElse(0.0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        Adapters.TILE_PREDICATE.writeNbt(this.filter)
                .ifPresent(tag -> nbt.m_128365_("filter", tag));
        Adapters.FLOAT.writeNbt(this.chance)
                .ifPresent(tag -> nbt.m_128365_("chance", tag));
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.filter = Adapters.TILE_PREDICATE.readNbt(nbt.m_128423_("filter"))
                .orElse(TilePredicate.FALSE);
        this.chance = Adapters.FLOAT.readNbt(nbt.m_128423_("chance"))
                .orElse(0.0F);
    }
}
