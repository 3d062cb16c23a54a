/*
 * Keeps one WorldZones per dimension in a map keyed by the dimension's id, and stores the whole
 * map as overworld saved data. The tag constructor reads each top-level key as a dimension id and
 * lets WorldZones parse the compound under it; saving writes the reverse, one compound per
 * dimension. Readers use find, which neither creates nor dirties anything, while writers use
 * getOrCreate.
 */
package selnenor.vault.world.data;

import selnenor.vault.core.world.storage.WorldZones;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The protected zones of every world, per dimension, saved with the overworld.
 */
public class WorldZonesData extends SavedData {

    private static final String DATA_NAME = "the_vault_WorldZones";

    private final Map<ResourceLocation, WorldZones> zones = new HashMap<>();

    private WorldZonesData() {
    }

    private WorldZonesData(CompoundTag tag) {
        for (String key : tag.m_128431_()) {
            WorldZones worldZones = new WorldZones();
            worldZones.readNbt(tag.m_128469_(key));
            this.zones.put(new ResourceLocation(key), worldZones);
        }
    }

    public Optional<WorldZones> find(ResourceKey<Level> dimension) {
        return Optional.ofNullable(this.zones.get(dimension.m_135782_()));
    }

    /**
     * The zones of the dimension, created empty on first use. The data counts as changed, since
     * callers change the zones they get.
     */
    public WorldZones getOrCreate(ResourceKey<Level> dimension) {
        // The data is marked dirty before the lookup, even when the zones already exist and the
        // caller only reads them, so every call leads to a save.
        this.m_77762_();
        return this.zones.computeIfAbsent(dimension.m_135782_(), id -> new WorldZones());
    }

    @Override
    public CompoundTag m_7176_(@Nonnull CompoundTag tag) {
        this.zones.forEach((id, worldZones) -> tag.m_128365_(id.toString(), worldZones.writeNbt()));
        return tag;
    }

    public static WorldZonesData get(MinecraftServer server) {
        // Both factories are constructors: the tag one is used when a saved file exists, the empty
        // one otherwise.
        return server.m_129783_().m_8895_().m_164861_(WorldZonesData::new, WorldZonesData::new, DATA_NAME);
    }
}
