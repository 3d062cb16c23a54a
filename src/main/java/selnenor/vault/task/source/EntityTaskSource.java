/*
 * Holds a set of entity UUIDs in insertion order together with a seeded random, and answers
 * whether an entity or UUID belongs to it. The set is handed out live and changed in place by add
 * and remove, while getEntities resolves each UUID to a loaded entity across the server's levels.
 * The bit and NBT forms both store the random's seed and then the UUIDs. Each read replaces the
 * random and clears the set before refilling it, so a read overwrites earlier state instead of
 * merging with it.
 */
package selnenor.vault.task.source;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * A source made of entities (players, in practice) known by UUID. Only their actions count.
 */
public class EntityTaskSource extends TaskSource {
    /**
     * A LinkedHashSet drops duplicate UUIDs and keeps the order they were added, which is the
     * order both writers emit them in.
     */
    private final Set<UUID> uuids = new LinkedHashSet<>();
    /**
     * Not final, because readBits and readNbt replace it with a random rebuilt from the stored
     * seed.
     */
    private JavaRandom random;

    public EntityTaskSource() {
        this(JavaRandom.ofNanoTime());
    }

    /**
     * The public no-argument constructor is the factory TaskSource.Adapter registers; a read then
     * overwrites both the random and the UUIDs.
     */
    protected EntityTaskSource(JavaRandom random) {
        this.random = random;
    }

    public static EntityTaskSource ofUuids(JavaRandom random, UUID... uuids) {
        EntityTaskSource source = new EntityTaskSource(random);
        // Duplicates among the given UUIDs collapse into one entry.
        source.uuids.addAll(Arrays.asList(uuids));
        return source;
    }

    @Override
    public RandomSource getRandom() {
        return this.random;
    }

    /** The live, mutable set of UUIDs that count. */
    public Set<UUID> getUuids() {
        return this.uuids;
    }

    /** Counts the entity from now on; false when it already counted. */
    public boolean add(UUID uuid) {
        return this.uuids.add(uuid);
    }

    /** Stops counting the entity; false when it did not count. */
    public boolean remove(UUID uuid) {
        return this.uuids.remove(uuid);
    }

    public int getCount() {
        return this.uuids.size();
    }

    public boolean matches(Entity entity) {
        // A null entity never matches, and neither does a null UUID.
        return entity != null && this.matches(entity.m_142081_());
    }

    public boolean matches(UUID uuid) {
        return uuid != null && this.uuids.contains(uuid);
    }

    /** The loaded entities of the given type among the source, looked up in every level of the server. */
    public <E extends Entity> List<E> getEntities(MinecraftServer server, Class<E> type) {
        List<E> result = new ArrayList<>();
        for (UUID uuid : this.uuids) {
            // The UUIDs are tried level by level, and the break stops at the first level holding
            // an entity of the type, so each UUID adds at most one entity. A UUID with no loaded
            // entity yields null, which fails isInstance and is skipped.
            for (ServerLevel level : server.m_129785_()) {
                Entity entity = level.m_8791_(uuid);
                if (type.isInstance(entity)) {
                    result.add(type.cast(entity));
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // The order seed, count, UUIDs must match the order readBits reads them in.
        Adapters.LONG.writeBits(this.random.getSeed(), buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.uuids.size(), buffer);
        this.uuids.forEach(uuid -> Adapters.UUID.writeBits(uuid, buffer));
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // A value missing from the buffer makes orElseThrow throw. The random is already replaced
        // by then, so it is not restored.
        this.random = JavaRandom.ofInternal(Adapters.LONG.readBits(buffer).orElseThrow());
        // Clearing first makes the read replace the set rather than add to it.
        this.uuids.clear();
        int size = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        for (int i = 0; i < size; i++) {
            this.uuids.add(Adapters.UUID.readBits(buffer).orElseThrow());
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128356_("seed", this.random.getSeed());
        ListTag list = new ListTag();
        // UUIDs the adapter declines to write are left out of the list.
        this.uuids.forEach(uuid -> Adapters.UUID.writeNbt(uuid).ifPresent(list::add));
        nbt.m_128365_("uuids", list);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.random = JavaRandom.ofInternal(nbt.m_128454_("seed"));
        this.uuids.clear();
        // When "uuids" is missing or is not a list, the set stays empty; entries the adapter
        // cannot read are skipped.
        if (nbt.m_128423_("uuids") instanceof ListTag list) {
            for (Tag tag : list) {
                Adapters.UUID.readNbt(tag).ifPresent(this.uuids::add);
            }
        }
    }
}
