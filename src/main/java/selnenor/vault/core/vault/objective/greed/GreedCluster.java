/*
 * Holds the saved state of one cluster in the greed objective: its shape, its theme, which rooms
 * have special roles, the trial it carries, its perks and a set of one-shot progress flags. Every
 * value lives in a registered field key that is written to disk. Keys typed Void act as flags,
 * true just by being present. create fills in the layout once and setPerks adds perks later. The
 * should/mark pairs and the trial methods then advance play state, and getters fall back to
 * defaults when a key is absent.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.objective.greed.cluster.ClusterShape;
import selnenor.vault.core.vault.objective.greed.cluster.RoomSpot;
import selnenor.vault.core.vault.objective.greed.cluster.TravelDirection;

import java.util.ArrayList;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class GreedCluster extends DataObject<GreedCluster> {
    /**
     * Every key below registers here, and getFields hands this registry to the data object.
     */
    public static final FieldRegistry FIELDS = new FieldRegistry();
    /**
     * ENTRY_X, ENTRY_Z, TRAVEL and CORNER_MASK together store a ClusterShape field by field, and
     * getShape puts it back together from them.
     */
    public static final FieldKey<Integer> ENTRY_X = FieldKey.of("entry_x", Integer.class).with(Version.v1_68, Adapters.INT, DISK.all()).register(FIELDS);
    public static final FieldKey<Integer> ENTRY_Z = FieldKey.of("entry_z", Integer.class).with(Version.v1_68, Adapters.INT, DISK.all()).register(FIELDS);
    public static final FieldKey<TravelDirection> TRAVEL = FieldKey.of("travel", TravelDirection.class).with(Version.v1_68, Adapters.ofEnum(TravelDirection.class, EnumAdapter.Mode.NAME), DISK.all()).register(FIELDS);
    public static final FieldKey<Integer> CORNER_MASK = FieldKey.of("corner_mask", Integer.class).with(Version.v1_68, Adapters.INT, DISK.all()).register(FIELDS);
    public static final FieldKey<ResourceLocation> THEME = FieldKey.of("theme", ResourceLocation.class).with(Version.v1_68, Adapters.IDENTIFIER, DISK.all()).register(FIELDS);
    public static final FieldKey<Integer> OMEGA_ROOM_INDEX = FieldKey.of("omega_room_index", Integer.class).with(Version.v1_68, Adapters.INT, DISK.all()).register(FIELDS);
    public static final FieldKey<Integer> TRIAL_ROOM_INDEX = FieldKey.of("trial_room_index", Integer.class).with(Version.v1_68, Adapters.INT, DISK.all()).register(FIELDS);
    public static final FieldKey<GreedNatives.Faction> TRIAL_FACTION = FieldKey.of("trial_faction", GreedNatives.Faction.class).with(Version.v1_68, Adapters.ofEnum(GreedNatives.Faction.class, EnumAdapter.Mode.NAME), DISK.all()).register(FIELDS);
    public static final FieldKey<String> TRIAL_KIND = FieldKey.of("trial_kind", String.class).with(Version.v1_79, Adapters.UTF_8, DISK.all()).register(FIELDS);
    /**
     * Presence alone marks the trial as mega; the key holds no value.
     */
    public static final FieldKey<Void> TRIAL_MEGA = FieldKey.of("trial_mega", Void.class).with(Version.v1_79, Adapters.ofVoid(), DISK.all()).register(FIELDS);
    public static final FieldKey<BlockPos> TRIAL_CENTRE = FieldKey.of("trial_centre", BlockPos.class).with(Version.v1_79, Adapters.BLOCK_POS, DISK.all()).register(FIELDS);
    public static final FieldKey<Integer> TRIAL_WAVE_COUNT = FieldKey.of("trial_wave_count", Integer.class).with(Version.v1_79, Adapters.INT_SEGMENTED_7, DISK.all()).register(FIELDS);
    public static final FieldKey<Long> TRIAL_DEADLINE = FieldKey.of("trial_deadline", Long.class).with(Version.v1_79, Adapters.LONG, DISK.all()).register(FIELDS);
    public static final FieldKey<UUID> TRIAL_BOSS = FieldKey.of("trial_boss", UUID.class).with(Version.v1_79, Adapters.UUID, DISK.all()).register(FIELDS);
    public static final FieldKey<GreedEventReward> EVENT_REWARD = FieldKey.of("event_reward", GreedEventReward.class).with(Version.v1_83, CompoundAdapter.of(GreedEventReward::new), DISK.all()).register(FIELDS);
    public static final FieldKey<Integer> MATRIX_ROOM_INDEX = FieldKey.of("matrix_room_index", Integer.class).with(Version.v1_68, Adapters.INT, DISK.all()).register(FIELDS);
    public static final FieldKey<GreedClusterPerks> PERKS = FieldKey.of("perks", GreedClusterPerks.class).with(Version.v1_68, CompoundAdapter.of(GreedClusterPerks::new), DISK.all()).register(FIELDS);
    public static final FieldKey<Integer> GREED_CHEST_ROOM_INDEX = FieldKey.of("greed_chest_room_index", Integer.class).with(Version.v1_68, Adapters.INT, DISK.all()).register(FIELDS);
    /**
     * GREED_CHEST_PLACED and the Void flags after it are set by the mark methods, and this class
     * never clears them.
     */
    public static final FieldKey<Void> GREED_CHEST_PLACED = FieldKey.of("greed_chest_placed", Void.class).with(Version.v1_68, Adapters.ofVoid(), DISK.all()).register(FIELDS);
    public static final FieldKey<Void> HUNT_TRIGGERED = FieldKey.of("hunt_triggered", Void.class).with(Version.v1_68, Adapters.ofVoid(), DISK.all()).register(FIELDS);
    public static final FieldKey<Void> KEYHOLDER_SPAWNED = FieldKey.of("keyholder_spawned", Void.class).with(Version.v1_79, Adapters.ofVoid(), DISK.all()).register(FIELDS);
    public static final FieldKey<Void> WAGER_PILLAR_PLACED = FieldKey.of("wager_pillar_placed", Void.class).with(Version.v1_79, Adapters.ofVoid(), DISK.all()).register(FIELDS);
    public static final FieldKey<Integer> TRIAL_WAVES_SPAWNED = FieldKey.of("trial_waves_spawned", Integer.class).with(Version.v1_69, Adapters.INT, DISK.all()).register(FIELDS);
    public static final FieldKey<Void> TRIAL_CLEARED = FieldKey.of("trial_cleared", Void.class).with(Version.v1_69, Adapters.ofVoid(), DISK.all()).register(FIELDS);

    /**
     * Builds a cluster from its planned layout. The omega index is stored only when present. The
     * trial room index, kind, mega flag and reward are stored only when trial is non-null, so a
     * trial room index passed without a trial is dropped. The stored reward is the value returned
     * by copy(), not the trial's own object. TRIAL_FACTION is not written here.
     */
    public static GreedCluster create(ClusterShape shape, ResourceLocation theme, OptionalInt omegaRoomIndex, OptionalInt trialRoomIndex, @Nullable GreedTrial trial, int matrixRoomIndex) {
        GreedCluster cluster = new GreedCluster();
        cluster.set(ENTRY_X, shape.entry().x());
        cluster.set(ENTRY_Z, shape.entry().z());
        cluster.set(TRAVEL, shape.travel());
        cluster.set(CORNER_MASK, shape.cornerMask());
        cluster.set(THEME, theme);
        omegaRoomIndex.ifPresent(index -> cluster.set(OMEGA_ROOM_INDEX, index));
        if (trial != null) {
            trialRoomIndex.ifPresent(index -> cluster.set(TRIAL_ROOM_INDEX, index));
            cluster.set(TRIAL_KIND, trial.kind().getId());
            if (trial.mega()) cluster.set(TRIAL_MEGA);
            trial.getReward().ifPresent(reward -> cluster.set(EVENT_REWARD, reward.copy()));
        }
        cluster.set(MATRIX_ROOM_INDEX, matrixRoomIndex);
        return cluster;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public ClusterShape getShape() {
        // Builds a new ClusterShape on every call from the stored entry, travel and corner mask,
        // so those fields must already be set.
        return new ClusterShape(new RoomSpot(this.get(ENTRY_X), this.get(ENTRY_Z)), this.get(TRAVEL), this.get(CORNER_MASK));
    }

    public ResourceLocation getTheme() {
        return this.get(THEME);
    }

    public OptionalInt getOmegaRoomIndex() {
        return this.has(OMEGA_ROOM_INDEX) ? OptionalInt.of(this.get(OMEGA_ROOM_INDEX)) : OptionalInt.empty();
    }

    public OptionalInt getTrialRoomIndex() {
        return this.has(TRIAL_ROOM_INDEX) ? OptionalInt.of(this.get(TRIAL_ROOM_INDEX)) : OptionalInt.empty();
    }

    public Optional<GreedTrial> getTrial() {
        // Passes null for each absent trial field and leaves it to GreedTrial.of to decide whether
        // a trial results; a cluster created without a trial has no TRIAL_KIND, so null goes in as
        // the kind.
        return GreedTrial.of(this.has(TRIAL_KIND) ? this.get(TRIAL_KIND) : null, this.has(TRIAL_MEGA), this.has(TRIAL_FACTION) ? this.get(TRIAL_FACTION) : null, this.has(EVENT_REWARD) ? this.get(EVENT_REWARD) : null);
    }

    public boolean hasRolledEventReward() {
        return this.has(EVENT_REWARD);
    }

    public int getMatrixRoomIndex() {
        return this.get(MATRIX_ROOM_INDEX);
    }

    public GreedClusterPerks getPerks() {
        // When no perks are stored, a new empty GreedClusterPerks is returned but not saved, so
        // changes to it are lost; setPerks is the way to store perks.
        return this.has(PERKS) ? this.get(PERKS) : new GreedClusterPerks();
    }

    /**
     * Replaces the perks, and records the greed chest room only when an index is given; an empty
     * index leaves any earlier index in place.
     */
    public void setPerks(GreedClusterPerks perks, OptionalInt greedChestRoomIndex) {
        this.set(PERKS, perks);
        greedChestRoomIndex.ifPresent(index -> this.set(GREED_CHEST_ROOM_INDEX, index));
    }

    public OptionalInt getGreedChestRoomIndex() {
        // Reports the greed chest room only until markGreedChestPlaced runs. The index stays
        // stored, but the result turns empty, so index 2 gives OptionalInt.of(2) before placement
        // and empty after it.
        return this.has(GREED_CHEST_ROOM_INDEX) && !this.has(GREED_CHEST_PLACED)
                ? OptionalInt.of(this.get(GREED_CHEST_ROOM_INDEX))
                : OptionalInt.empty();
    }

    public void markGreedChestPlaced() {
        this.set(GREED_CHEST_PLACED);
    }

    public boolean shouldTriggerHunt() {
        // True only while the perks mark the cluster as hunted and markHuntTriggered has not yet
        // run, so the hunt fires once; the keyholder and wager pillar pairs below follow the same
        // pattern.
        return this.getPerks().isHunted() && !this.has(HUNT_TRIGGERED);
    }

    public void markHuntTriggered() {
        this.set(HUNT_TRIGGERED);
    }

    public boolean shouldSpawnKeyholder() {
        return this.getPerks().hasKeyholder() && !this.has(KEYHOLDER_SPAWNED);
    }

    public void markKeyholderSpawned() {
        this.set(KEYHOLDER_SPAWNED);
    }

    public boolean shouldPlaceWagerPillar() {
        return this.getPerks().hasWagerPillar() && !this.has(WAGER_PILLAR_PLACED);
    }

    public void markWagerPillarPlaced() {
        this.set(WAGER_PILLAR_PLACED);
    }

    public int getTrialWavesSpawned() {
        return this.has(TRIAL_WAVES_SPAWNED) ? this.get(TRIAL_WAVES_SPAWNED) : 0;
    }

    public void markTrialWaveSpawned() {
        // Counts up from the default of 0, so the first call stores 1 and the third stores 3.
        this.set(TRIAL_WAVES_SPAWNED, this.getTrialWavesSpawned() + 1);
    }

    public boolean isTrialCleared() {
        return this.has(TRIAL_CLEARED);
    }

    /**
     * Storing the centre is what makes isTrialRunning report true; the wave count and deadline
     * read back as 0 when absent.
     */
    public void startRunningTrial(BlockPos centre, int waveCount, long deadline) {
        this.set(TRIAL_CENTRE, centre.m_7949_());
        this.set(TRIAL_WAVE_COUNT, waveCount);
        this.set(TRIAL_DEADLINE, deadline);
    }

    /**
     * Boss trials share the centre key with running trials but record the boss UUID in place of a
     * wave count and deadline.
     */
    public void startBossTrial(BlockPos centre, UUID bossId) {
        this.set(TRIAL_CENTRE, centre.m_7949_());
        this.set(TRIAL_BOSS, bossId);
    }

    public Optional<BlockPos> getTrialCentre() {
        return this.has(TRIAL_CENTRE) ? Optional.of(this.get(TRIAL_CENTRE)) : Optional.empty();
    }

    public int getTrialWaveCount() {
        return this.has(TRIAL_WAVE_COUNT) ? this.get(TRIAL_WAVE_COUNT) : 0;
    }

    public long getTrialDeadline() {
        return this.has(TRIAL_DEADLINE) ? this.get(TRIAL_DEADLINE) : 0L;
    }

    public Optional<UUID> getTrialBoss() {
        return this.has(TRIAL_BOSS) ? Optional.of(this.get(TRIAL_BOSS)) : Optional.empty();
    }

    public boolean isTrialRunning() {
        // A trial counts as running from the moment either start method stores a centre until
        // markTrialCleared runs; clearing does not remove the centre, so getTrialCentre stays
        // present afterwards.
        return this.getTrialCentre().isPresent() && !this.isTrialCleared();
    }

    public void markTrialCleared() {
        this.set(TRIAL_CLEARED);
    }

    /**
     * Saves clusters in order as a list, and each entry is read back into a new GreedCluster
     * through the compound adapter.
     */
    public static class ClusterList extends DataList<ClusterList, GreedCluster> {
        public ClusterList() {
            super(new ArrayList<>(), CompoundAdapter.of(GreedCluster::new));
        }
    }
}
