/*
 * Writes a group spawner's setup tags from three configs. applyRoomKind and applyMobSet both roll
 * attempts, waves and pause through applyRoll, so whichever runs last owns those keys. applyMobSet
 * also writes the group name and its floor-scaled mob list. applyStyles then stacks style layers
 * from the mob set, the room kind and a POI. The key constants and Trigger name the tags these
 * values are read back by.
 */
package selnenor.vault.core.vault.wave;

import selnenor.vault.config.spawner.MobSpawnsConfig;
import selnenor.vault.config.spawner.MobTierLaddersConfig;
import selnenor.vault.config.spawner.SpawnProfilesConfig;
import selnenor.vault.config.spawner.SpawnRolls;
import selnenor.vault.core.random.RandomSource;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Writes a spawner's setup tags: its mob group and mobs, its spawn rolls, its wake radius and
 * its style layers.
 */
public final class SpawnerSetup {
    public static final String SPOTS = "spots";
    public static final String MOBS = "mobs";
    public static final String GROUP = "group";
    public static final String ATTEMPTS = "attempts";
    public static final String FIXED_ATTEMPTS = "fixed_attempts";
    public static final String WAVES = "waves";
    public static final String PAUSE = "pause";
    public static final String WAKE_RADIUS = "wake_radius";

    /** How a group spawner starts, as a {@link Trigger} id. */
    public static final String TRIGGER = "trigger";

    /** The spawner's spawn timer. */
    public static final String TIMER = "timer";

    /** The {@link #TIMER} value of a dormant spawner. */
    public static final int DORMANT_TIMER = -1;

    /** What starts a group spawner. */
    public enum Trigger {
        ALWAYS,
        REDSTONE,
        PULSE;

        /** The lowercase id used in config and on the spawner's NBT. */
        public String id() {
            // Example: REDSTONE gives "redstone".
            return this.name().toLowerCase(Locale.ROOT);
        }

        /** Resolves an id; anything unknown falls back to {@link #ALWAYS}. */
        public static Trigger byId(final String id) {
            for (Trigger trigger : values()) {
                if (trigger.id().equals(id)) return trigger;
            }
            // Unknown ids fall back without throwing, and so do mis-cased ones: "PULSE" does not
            // match "pulse" and gives ALWAYS.
            return ALWAYS;
        }
    }

    private SpawnerSetup() {
    }

    // Group spawner
    /** Rolls a room kind's spawn settings onto a spawner, along with its wake radius. */
    public static void applyRoomKind(
            final CompoundTag spawner,
            final SpawnProfilesConfig profiles,
            final String roomKind,
            final int floor,
            final RandomSource random
    ) {
        // Each part is optional; a room kind with no roll or no wake radius for this floor leaves
        // those keys as they were.
        profiles.rollRoomKind(roomKind, floor, random).ifPresent(roll -> applyRoll(spawner, roll));
        profiles.wakeRadius(roomKind, floor).ifPresent(radius -> spawner.m_128405_(WAKE_RADIUS, radius));
    }

    /**
     * Picks a group from the named {@link MobSpawnsConfig.MobSet} and writes it into a spawner: the
     * group name, its mobs at this level, and its own spawning roll when it has one — else the
     * profile's default roll for the group.
     */
    public static void applyMobSet(
            final CompoundTag spawner,
            final MobSpawnsConfig mobSpawns,
            final MobTierLaddersConfig ladders,
            final SpawnProfilesConfig profiles,
            final String setName,
            final int floor,
            final RandomSource random
    ) {
        // When no group is picked, nothing is written at all.
        mobSpawns.pickGroup(setName, random).ifPresent(pick -> {
            spawner.m_128359_(GROUP, pick.group());
            // The mob list for this floor comes through the tier ladders and overwrites any
            // earlier MOBS list.
            List<SpawnerMob> mobs = pick.mobGroup().mobsAt(floor, ladders);
            spawner.m_128365_(MOBS, SpawnerMob.writeAll(mobs));
            // Once the group declares its own spawning, the profile default is never consulted,
            // even when rollSpawning yields nothing for this floor.
            if (pick.mobGroup().spawning().isPresent()) {
                pick.mobGroup().rollSpawning(floor, random).ifPresent(roll -> applyRoll(spawner, roll));
            } else {
                profiles.rollGroupDefault(pick.group(), floor, random).ifPresent(roll -> applyRoll(spawner, roll));
            }
        });
    }

    // Styles
    /**
     * Applies the style layers of a spawner: the mob set's own styling, the room kind's, and the
     * POI's last. The set name, room kind and POI style may each be null, and an absent layer
     * touches no key.
     */
    public static void applyStyles(
            final CompoundTag spawner,
            final MobSpawnsConfig mobSpawns,
            final SpawnProfilesConfig profiles,
            final @Nullable String setName,
            final @Nullable String roomKind,
            final @Nullable SpawnerStyle.Layer poiStyle
    ) {
        // Order matters: each layer overwrites the keys it declares, so the POI layer beats the
        // room kind, which beats the mob set.
        if (setName != null) {
            mobSpawns.setOrDefault(setName).flatMap(MobSpawnsConfig.MobSet::style)
                    .ifPresent(layer -> layer.applyTo(spawner));
        }
        if (roomKind != null) {
            profiles.roomKindStyle(roomKind).ifPresent(layer -> layer.applyTo(spawner));
        }
        if (poiStyle != null) poiStyle.applyTo(spawner);
    }

    // Shared
    /** Writes a roll's attempts, waves and pause. */
    public static void applyRoll(final CompoundTag spawner, final SpawnRolls.Roll roll) {
        // All three keys are overwritten together, so a later roll fully replaces an earlier one.
        spawner.m_128405_(ATTEMPTS, roll.attempts());
        spawner.m_128405_(WAVES, roll.waves());
        spawner.m_128405_(PAUSE, roll.pause());
    }
}
