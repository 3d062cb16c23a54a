/*
 * Reads and writes spawner tags on entities. Under persistent data it keeps the spawner's packed
 * position, the mob group, and a rising height that SpawnerArrivals sets during a rise. A separate
 * fresh-spawn mark goes on raw entity NBT before it is loaded. Each reader checks the tag type, so
 * a missing or differently typed tag reads as empty.
 */
package selnenor.vault.core.vault.wave;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Tags that tie a spawned entity to the spawner that made it. They live under Forge's
 * {@code Entity#getPersistentData()}, so they are saved with the entity.
 */
public final class SpawnerLink {
    /**
     * Holds the spawner's position packed into a long, which spawnerOf unpacks.
     */
    private static final String LINK_KEY = "the_vault_spawner";
    /** The height a rising mob stands at once its rise is done. */
    private static final String RISING_TO_KEY = "the_vault_spawner_rising_to";

    /** Which mob group the spawner picked for this mob. */
    private static final String GROUP_KEY = "the_vault_spawner_group";

    /**
     * Marks entity NBT a spawner is about to load, so a fresh spawn can be told apart from a mob
     * loaded from a save.
     */
    private static final String FRESH_SPAWN_KEY = "VaultSpawnerSpawn";

    private SpawnerLink() {
    }

    /** Writes the link, and the group when there is one. */
    public static void link(final Entity entity, final BlockPos spawner, final String group) {
        // Overwrites any earlier link, so the last spawner to link an entity wins.
        entity.getPersistentData().m_128356_(LINK_KEY, spawner.m_121878_());
        // An empty group writes nothing, so any group stored earlier stays in place.
        if (!group.isEmpty()) entity.getPersistentData().m_128359_(GROUP_KEY, group);
    }

    /** The mob group this mob was spawned from, or empty for one made by anything else. */
    public static String groupOf(final Entity entity) {
        return entity.getPersistentData().m_128461_(GROUP_KEY);
    }

    /** The spawner this entity was spawned from, or empty if it was made by anything else. */
    public static Optional<BlockPos> spawnerOf(final Entity entity) {
        // The type check means a tag under this key with any other type reads as no spawner.
        CompoundTag persistent = entity.getPersistentData();
        // 4: long tag
        return persistent.m_128425_(LINK_KEY, 4)
                ? Optional.of(BlockPos.m_122022_(persistent.m_128454_(LINK_KEY)))
                : Optional.empty();
    }

    /** Records the height the mob rises to. */
    public static void markRising(final Entity entity, final double standY) {
        // Written by SpawnerArrivals.beginRise with the rise's target Y.
        entity.getPersistentData().m_128347_(RISING_TO_KEY, standY);
    }

    /** The mob has arrived (or was released) — drop the marker so it is never mistaken for a riser. */
    public static void clearRising(final Entity entity) {
        entity.getPersistentData().m_128473_(RISING_TO_KEY);
    }

    /** The resting height of a mob mid-rise, or empty for a mob that is not rising. */
    public static Optional<Double> risingStandY(final Entity entity) {
        // The type check makes the presence of a double mean "rising", even when its value is 0.
        CompoundTag persistent = entity.getPersistentData();
        // 6: double tag
        return persistent.m_128425_(RISING_TO_KEY, 6)
                ? Optional.of(persistent.m_128459_(RISING_TO_KEY))
                : Optional.empty();
    }

    /** Stamps an entity NBT that a spawner is about to load. */
    public static void markFreshSpawn(final CompoundTag entityNbt, final BlockPos spawner) {
        // Goes on the NBT itself, not under persistent data, so it can be seen before any entity
        // exists.
        entityNbt.m_128356_(FRESH_SPAWN_KEY, spawner.m_121878_());
    }

    /** Whether {@code entityNbt} carries the fresh-spawn mark of a spawner. */
    public static boolean isFreshSpawnLoad(final @Nullable CompoundTag entityNbt) {
        // A null tag counts as a plain load, and so does a mark of any type other than long.
        return entityNbt != null && entityNbt.m_128425_(FRESH_SPAWN_KEY, 4);
    }
}
