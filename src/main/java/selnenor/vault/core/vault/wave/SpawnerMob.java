/*
 * Holds one weighted entry of a spawner's mob pool and moves it to and from NBT. The compact
 * constructor rejects bad entries, so read and readAll throw on a stored entry that lacks its id
 * or weight. write and read each copy the entity tag.
 */
package selnenor.vault.core.vault.wave;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

/**
 * A weighted mob entry in a spawner's pool: the entity NBT to spawn and its weight.
 */
public record SpawnerMob(CompoundTag entity, double weight) {
    private static final String ENTITY = "entity";
    private static final String WEIGHT = "weight";

    private static final String ENTITY_ID = "id";

    /** Rejects non-positive weights and entities without a string id. */
    public SpawnerMob {
        // Zero is rejected along with negatives. For the id, only its presence as a string is
        // checked here; entityId reports whether it parses.
        if (weight <= 0) {
            throw new IllegalArgumentException("Spawner mob weight must be positive, got " + weight);
        }
        // 8: string tag
        if (!entity.m_128425_(ENTITY_ID, 8)) {
            throw new IllegalArgumentException("Spawner mob has no entity id: " + entity);
        }
    }

    /** The id of the entity this entry spawns, or empty if it is not a valid id. */
    public Optional<ResourceLocation> entityId() {
        // A string that does not parse as a resource location gives empty rather than throwing.
        return Optional.ofNullable(ResourceLocation.m_135820_(
                this.entity.m_128461_(ENTITY_ID)
        ));
    }

    /** A copy of this entry with another entity and the same weight. */
    public SpawnerMob withEntity(final CompoundTag entity) {
        return new SpawnerMob(entity, this.weight);
    }

    public CompoundTag write() {
        CompoundTag nbt = new CompoundTag();
        // Copied so that later changes to this entry's tag do not reach the written NBT.
        nbt.m_128365_(ENTITY, this.entity.m_6426_());
        nbt.m_128347_(WEIGHT, this.weight);
        return nbt;
    }

    public static SpawnerMob read(final CompoundTag nbt) {
        // A missing weight reads as 0 and a missing entity as an empty tag, and the constructor
        // rejects both.
        return new SpawnerMob(nbt.m_128469_(ENTITY).m_6426_(), nbt.m_128459_(WEIGHT));
    }

    public static ListTag writeAll(final List<SpawnerMob> mobs) {
        ListTag list = new ListTag();
        mobs.forEach(mob -> list.add(mob.write()));
        return list;
    }

    public static List<SpawnerMob> readAll(final ListTag list) {
        List<SpawnerMob> mobs = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            // One element that fails the constructor aborts the whole list.
            mobs.add(read(list.m_128728_(i)));
        }
        return mobs;
    }
}
