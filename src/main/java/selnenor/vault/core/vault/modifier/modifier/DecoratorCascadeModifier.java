package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.TemplateGenerationEvent;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.tile.PartialBlockState;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.jetbrains.annotations.Nullable;

/**
 * More of the matching decorations (chests, coin piles ...): as each chunk of the vault is
 * generated, every block entity matching the filter may be copied to a free spot close by. The
 * chance is per stack; a chance above 1 makes several copies (2.5 means two copies and a 50%
 * chance of a third).
 */
public class DecoratorCascadeModifier extends VaultModifier<DecoratorCascadeModifier.Properties> {
    private static final int SPREAD = 3;
    private static final long SALT = 237429473L;

    public DecoratorCascadeModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
        this.setDescriptionFormatter((t, props, stacks) -> t.formatted((int) Math.abs(props.getChance() * stacks * 100.0F)));
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.TEMPLATE_GENERATION.in(world).at(TemplateGenerationEvent.Phase.POST).register(context.getUUID(), data -> {
            // One pass per chunk for all stacks: only the first live stack of this modifier acts.
            Modifiers modifiers = vault.get(Vault.MODIFIERS);
            List<Modifiers.Entry> entries = modifiers.getEntriesOf(this);

            if (entries.isEmpty() || !entries.get(0).getContext().getUUID().equals(context.getUUID())) {
                return;
            }

            ChunkPos chunkPos = data.getChunkPos();
            ChunkAccess chunk = data.getWorld().m_6325_(chunkPos.f_45578_, chunkPos.f_45579_);
            cascadeChunk(vault, data.getWorld(), chunk, this.getId().toString(), this.properties.getFilter(), this.properties.getChance(), entries.size());
        });
    }

    /**
     * Copies each block entity of the chunk that matches the filter into free spots within 3
     * blocks (inside the chunk). The rolls are seeded by the vault seed, the block and the phase,
     * so a vault always cascades the same way.
     */
    public static void cascadeChunk(Vault vault, ServerLevelAccessor world, ChunkAccess chunk, String phase, TilePredicate filter, float chance, int stacks) {
        float total = chance * stacks;

        if (total <= 0.0F || filter == null) {
            return;
        }

        List<PartialTile> sources = new ArrayList<>();

        for (BlockPos pos : new ArrayList<>(chunk.m_5928_())) {
            BlockState state = world.m_8055_(pos);
            BlockEntity entity = world.m_7702_(pos);
            PartialTile tile = PartialTile.of(PartialBlockState.of(state), entity != null ? PartialCompoundNbt.of(entity) : PartialCompoundNbt.empty(), pos);

            if (filter.test(tile)) {
                sources.add(tile);
            }
        }

        ChunkRandom random = ChunkRandom.any();

        for (PartialTile source : sources) {
            random.setBlockSeed(vault.get(Vault.SEED) ^ phase.hashCode(), source.getPos(), SALT);
            List<BlockPos> candidates = null;

            for (float p = total; p > 0.0F && random.nextFloat() < p; p--) {
                if (candidates == null) {
                    candidates = getValidPositions(world, source.getPos(), SPREAD, chunk.m_7697_());
                }

                BlockPos target = getRandomValidPosition(world, candidates, random);

                if (target != null) {
                    source.copy().place(world, target, 3);
                }
            }
        }
    }

    /**
     * The free spots in a cube of the radius around the origin, clipped to the chunk when one is
     * given: air or liquid with a block below whose top face is sturdy.
     */
    public static List<BlockPos> getValidPositions(ServerLevelAccessor world, BlockPos origin, int radius, @Nullable ChunkPos chunk) {
        List<BlockPos> positions = new ArrayList<>();
        int minX = origin.m_123341_() - radius;
        int maxX = origin.m_123341_() + radius;
        int minZ = origin.m_123343_() - radius;
        int maxZ = origin.m_123343_() + radius;

        if (chunk != null) {
            minX = Math.max(minX, chunk.m_45604_());
            maxX = Math.min(maxX, chunk.m_45608_());
            minZ = Math.max(minZ, chunk.m_45605_());
            maxZ = Math.min(maxZ, chunk.m_45609_());
        }

        for (int y = origin.m_123342_() - radius; y <= origin.m_123342_() + radius; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);

                    if (isValidPosition(world, pos)) {
                        positions.add(pos);
                    }
                }
            }
        }

        return positions;
    }

    /**
     * Draws candidates (removing them) until one is still free, or null when none is.
     */
    @Nullable
    public static BlockPos getRandomValidPosition(ServerLevelAccessor world, List<BlockPos> candidates, RandomSource random) {
        while (!candidates.isEmpty()) {
            BlockPos pos = candidates.remove(random.nextInt(candidates.size()));

            if (isValidPosition(world, pos)) {
                return pos;
            }
        }

        return null;
    }

    private static boolean isValidPosition(ServerLevelAccessor world, BlockPos pos) {
        BlockState state = world.m_8055_(pos);
        BlockPos below = pos.m_7495_();

        if (!world.m_8055_(below).m_60783_(world, below, Direction.UP)) {
            return false;
        }

        return state.m_60795_() || state.m_60734_() instanceof LiquidBlock;
    }

    public static class Properties {
        @Expose
        private final TilePredicate filter;
        @Expose
        private final float chance;

        public Properties(TilePredicate filter, float chance) {
            this.filter = filter;
            this.chance = chance;
        }

        public TilePredicate getFilter() {
            return this.filter;
        }

        public float getChance() {
            return this.chance;
        }
    }
}
