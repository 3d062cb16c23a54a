/*
 * Keeps a per-level registry of suppressor zone block entities and answers whether a position lies
 * inside an active zone. Subclasses register in onLoad and leave through forget, which runs after
 * super in both onChunkUnloaded and m_7651_. isActiveAround then walks only the registered zones
 * of the queried level and filters them by exact block entity type, chunk distance and the
 * deactivated property the caller passes in. The registry is static and shared by every subclass,
 * which is why the type filter is needed.
 */
package selnenor.vault.block.entity;

import com.google.common.collect.MapMaker;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A {@link BlockEntity} that extends a suppressing field over a 3x3 chunk zone (the chunk it stands in plus the
 * surrounding ring). Other code queries {@link #isActiveAround} around a position to find out whether such a field
 * covers it.
 * <p>
 * Every live zone block entity registers itself in a per-level set from {@link #onLoad} and unregisters on
 * {@link #onChunkUnloaded}/{@link #m_7651_}, so {@link #isActiveAround} checks a small set of zones directly instead of
 * scanning nearby chunks. A zone only counts while its state has the given deactivated flag set to false.
 */
public abstract class SuppressorZoneBlockEntity extends BlockEntity {

    /**
     * Half-width, in chunks, of the suppression zone measured from the chunk a zone block sits in: radius 1 reaches the
     * 3x3 block of chunks around it.
     */
    private static final int ZONE_CHUNK_RADIUS = 1;

    /**
     * Every suppressor zone block entity currently loaded, keyed by the level it lives in. Weak keys so a level that's
     * unloaded takes its entry with it; the inner sets are weak so a forgotten tile doesn't pin itself either.
     */
    private static final Map<Level, Set<SuppressorZoneBlockEntity>> LOADED = new MapMaker().weakKeys().makeMap();

    protected SuppressorZoneBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /*
     * --- Loaded-zone registry --------------------------------------------------------------------------------------
     */

    @Override
    public void onLoad() {
        super.onLoad();
        // A block entity that has no level when onLoad runs is not registered by this call, so
        // isActiveAround cannot see it.
        if (this.f_58857_ != null) {
            // The inner set is backed by a Guava weak-keyed map, which compares keys by identity,
            // so each tile is its own entry; add on an already registered tile keeps a single
            // entry.
            LOADED.computeIfAbsent(this.f_58857_, level -> Collections.newSetFromMap(new MapMaker().weakKeys().makeMap()))
                    .add(this);
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        forget();
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        forget();
    }

    private void forget() {
        if (this.f_58857_ != null) {
            // Uses get rather than computeIfAbsent, so forgetting in a level that never registered
            // a zone doesn't create an empty set.
            Set<SuppressorZoneBlockEntity> loaded = LOADED.get(this.f_58857_);
            if (loaded != null) {
                loaded.remove(this);
            }
        }
    }

    protected static Set<SuppressorZoneBlockEntity> loadedIn(Level level) {
        Set<SuppressorZoneBlockEntity> loaded = LOADED.get(level);
        // Unknown levels get an immutable empty set, so callers can iterate without a null check;
        // otherwise the live registry set itself is returned, not a snapshot.
        return loaded == null ? Set.of() : loaded;
    }

    /**
     * True if this suppressor is switched on: its state has the {@code deactivated} flag and that flag reads false.
     * A state without the flag counts as switched off.
     */
    protected boolean isSwitchedOn(BooleanProperty deactivated) {
        return !this.m_58900_().m_61145_(deactivated).orElse(true);
    }

    /**
     * True when at least one loaded, switched-on zone block of the given type sits within {@link #ZONE_CHUNK_RADIUS}
     * chunks of {@code pos}. Only the registry of loaded zones is read (no chunk loading).
     */
    public static boolean isActiveAround(Level level, BlockPos pos, BlockEntityType<?> type, BooleanProperty deactivated) {
        Set<SuppressorZoneBlockEntity> loaded = LOADED.get(level);
        // With no zones in this level nothing can cover pos, so the chunk position isn't even
        // computed.
        if (loaded == null || loaded.isEmpty()) {
            return false;
        }

        ChunkPos chunk = new ChunkPos(pos);

        for (SuppressorZoneBlockEntity zoneBlock : loaded) {
            // Zones for which m_58901_() is true are skipped even while they are still registered.
            if (zoneBlock.m_58901_()) {
                continue;
            }

            // Compared by identity, because the shared registry holds zones of every subclass and
            // only the requested type may count.
            if (zoneBlock.m_58903_() != type) {
                continue;
            }

            ChunkPos zoneChunk = new ChunkPos(zoneBlock.m_58899_());
            // Chebyshev distance in chunk coordinates: for pos in chunk (5, 5), a zone in chunk
            // (6, 4) passes with differences 1 and 1, while one in (7, 5) is skipped because 2 >
            // ZONE_CHUNK_RADIUS.
            if (Math.abs(zoneChunk.f_45578_ - chunk.f_45578_) > ZONE_CHUNK_RADIUS
                    || Math.abs(zoneChunk.f_45579_ - chunk.f_45579_) > ZONE_CHUNK_RADIUS) {
                continue;
            }

            // The first in-range zone that is switched on ends the search; an in-range zone that
            // is switched off doesn't stop later zones from matching.
            if (zoneBlock.isSwitchedOn(deactivated)) {
                return true;
            }
        }

        return false;
    }
}
