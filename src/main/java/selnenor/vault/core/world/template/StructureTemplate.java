/*
 * Loads a structure file lazily. The first call to serializeNBT or to a tile or entity getter
 * reads the file once under a lock. It decodes the palette into block states, the blocks into
 * tiles that point at palette entries by index, and the entities into partial entities. After
 * that, every tile given out is a copy run through the placement's processors and then the filter,
 * and entities are moved the way those processors move positions. Tags live only in memory and are
 * never read from the file.
 */
package selnenor.vault.core.world.template;

import selnenor.vault.VaultMod;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.tile.PartialBlock;
import selnenor.vault.core.world.data.tile.PartialBlockProperties;
import selnenor.vault.core.world.data.tile.PartialBlockState;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * A structure stored in a (gzipped) structure NBT file: a palette of block states, blocks that
 * point into it with their position and block entity data, and entities. The file is read on first
 * use; a file that cannot be read gives an empty structure.
 */
public class StructureTemplate extends Template implements StreamedTemplate {

    /**
     * A filesystem path handed to Path.of; a relative path resolves against the working directory.
     */
    private final String path;
    private final Tags tags = new Tags();
    /**
     * Volatile, and set only after read has stored nbt, tiles and entities. A thread that sees
     * true in the unlocked check therefore also sees those fields.
     */
    private volatile boolean initialized;
    /**
     * These empty defaults stay in place when the file cannot be read.
     */
    private CompoundTag nbt = new CompoundTag();
    private List<PartialTile> tiles = Collections.emptyList();
    private List<PartialEntity> entities = Collections.emptyList();

    protected StructureTemplate(String path) {
        this.path = path;
    }

    public static StructureTemplate fromPath(String path) {
        return new StructureTemplate(path);
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Double-checked. The unlocked test skips the lock once the file is loaded, and the second
     * test under the lock stops threads that were waiting from reading the file again.
     */
    public void initializeIfNot() {
        if (this.initialized) {
            return;
        }

        synchronized (this) {
            if (this.initialized) {
                return;
            }

            // An IOException is only logged, and the flag below is still set, so the read is not
            // retried and the template stays empty. An unchecked exception from read skips setting
            // the flag, so the next call tries again.
            try (InputStream in = Files.newInputStream(Path.of(this.path))) {
                this.read(NbtIo.m_128939_(in));
            } catch (IOException e) {
                VaultMod.LOGGER.error("Failed to read structure " + this.path, e);
            }

            this.initialized = true;
        }
    }

    private void read(CompoundTag nbt) {
        this.nbt = nbt;
        // The palette is built first because each block names its state by an index into it.
        List<PartialBlockState> palette = new ArrayList<>();
        ListTag paletteList = nbt.m_128437_("palette", 10);

        for (int i = 0; i < paletteList.size(); i++) {
            CompoundTag entry = paletteList.m_128728_(i);
            Map<String, String> properties = new LinkedHashMap<>();
            CompoundTag props = entry.m_128469_("Properties");

            for (String key : props.m_128431_()) {
                properties.put(key, props.m_128461_(key));
            }

            palette.add(PartialBlockState.of(PartialBlock.of(new ResourceLocation(entry.m_128461_("Name"))), PartialBlockProperties.of(properties)));
        }

        List<PartialTile> tiles = new ArrayList<>();
        ListTag blocks = nbt.m_128437_("blocks", 10);

        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            int state = block.m_128451_("state");

            // An index outside the palette drops the block silently. With 4 palette entries, a
            // state of 4 or -1 gives no tile.
            if (state < 0 || state >= palette.size()) {
                continue;
            }

            ListTag pos = block.m_128437_("pos", 3);
            // Each tile gets its own copy of the palette state rather than the shared palette
            // entry.
            tiles.add(PartialTile.of(palette.get(state).copy(),
                    block.m_128441_("nbt") ? PartialCompoundNbt.of(block.m_128469_("nbt")) : PartialCompoundNbt.empty(),
                    new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2))));
        }

        List<PartialEntity> entities = new ArrayList<>();
        ListTag entityList = nbt.m_128437_("entities", 10);

        for (int i = 0; i < entityList.size(); i++) {
            CompoundTag entity = entityList.m_128728_(i);
            ListTag pos = entity.m_128437_("pos", 6);
            ListTag blockPos = entity.m_128437_("blockPos", 3);
            entities.add(PartialEntity.of(
                    new Vec3(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2)),
                    new BlockPos(blockPos.m_128763_(0), blockPos.m_128763_(1), blockPos.m_128763_(2)),
                    PartialCompoundNbt.of(entity.m_128469_("nbt"))));
        }

        // The fields are replaced only after all three lists are complete.
        this.tiles = tiles;
        this.entities = entities;
    }

    /**
     * The structure's NBT as read from its file.
     */
    public CompoundTag serializeNBT() {
        this.initializeIfNot();
        return this.nbt.m_6426_();
    }

    @Override
    public Iterator<ResourceLocation> getTags() {
        return this.tags.iterator();
    }

    @Override
    public void addTag(ResourceLocation tag) {
        this.tags.add(tag);
    }

    @Override
    public boolean hasTag(ResourceLocation tag) {
        return this.tags.contains(tag);
    }

    @Override
    public Iterator<PartialTile> getTiles(TilePredicate filter, PlacementSettings settings) {
        // Each tile goes through settings.process, which copies it before the processors run, so
        // the stored tiles stay unchanged between placements.
        this.initializeIfNot();
        return mapping(this.tiles.iterator(), tile -> process(tile, filter, settings));
    }

    @Override
    public Stream<PartialTile> getTileStream(TilePredicate filter, PlacementSettings settings) {
        this.initializeIfNot();
        // A parallel stream, so tile processors may run on several threads at once. The processor
        // array itself is built only once, under the settings' lock.
        return this.tiles.parallelStream().map(tile -> process(tile, filter, settings)).filter(java.util.Objects::nonNull);
    }

    @Override
    public Iterator<PartialEntity> getEntities(EntityPredicate filter, PlacementSettings settings) {
        this.initializeIfNot();
        return mapping(this.entities.iterator(), entity -> process(entity, filter, settings));
    }
}
