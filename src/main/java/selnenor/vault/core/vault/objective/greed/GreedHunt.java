package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Per-vault state machine for the Greed Hunt: an ambush the vault plays on a player who is hoarding Greed.
 */
public class GreedHunt extends DataObject<GreedHunt> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    /**
     * Stored by constant name, so renaming a Phase constant breaks reading saved data, while
     * reordering the constants does not.
     */
    public static final FieldKey<Phase> PHASE = FieldKey.of("phase", Phase.class)
            .with(Version.v1_68, Adapters.ofEnum(Phase.class, EnumAdapter.Mode.NAME), DISK.all())
            .register(FIELDS);

    public static final FieldKey<UUID> TARGET_PLAYER = FieldKey.of("target_player", UUID.class)
            .with(Version.v1_68, Adapters.UUID, DISK.all()).register(FIELDS);

    public static final FieldKey<UUID> HUNTER = FieldKey.of("hunter", UUID.class)
            .with(Version.v1_68, Adapters.UUID, DISK.all()).register(FIELDS);

    public static final FieldKey<BlockPos> ROOM_ANCHOR = FieldKey.of("room_anchor", BlockPos.class)
            .with(Version.v1_68, Adapters.BLOCK_POS, DISK.all()).register(FIELDS);

    /** Tick counter for the current phase. */
    public static final FieldKey<Integer> PHASE_TICKS = FieldKey.of("phase_ticks", Integer.class)
            .with(Version.v1_68, Adapters.INT_SEGMENTED_7, DISK.all()).register(FIELDS);

    /** Progress towards the "N rooms since the last hunt" cooldown component. */
    public static final FieldKey<Integer> ROOMS_SINCE_LAST_HUNT = FieldKey.of("rooms_since_last_hunt", Integer.class)
            .with(Version.v1_68, Adapters.INT_SEGMENTED_7, DISK.all()).register(FIELDS);

    /** Progress towards the "N ticks since the last hunt" cooldown component. */
    public static final FieldKey<Integer> TICKS_SINCE_LAST_HUNT = FieldKey.of("ticks_since_last_hunt", Integer.class)
            .with(Version.v1_68, Adapters.INT_SEGMENTED_7, DISK.all()).register(FIELDS);

    /** Greed points the target took while the current hunt is running. */
    public static final FieldKey<Integer> TAKEN_GREED = FieldKey.of("taken_greed", Integer.class)
            .with(Version.v1_68, Adapters.INT_SEGMENTED_7, DISK.all()).register(FIELDS);

    /**
     * Moves IDLE to WARNING through startWarning, WARNING to HUNTING through startHunting, and
     * back to IDLE only through end().
     */
    public enum Phase {
        /** Nothing is happening; room discoveries and ticks accumulate towards the next roll. */
        IDLE,
        /** The target player has been warned and the countdown before the Taxman spawns is running. */
        WARNING,
        /** The Taxman is alive and hunting. */
        HUNTING
    }

    public GreedHunt() {
        this.set(PHASE, Phase.IDLE);
        this.set(PHASE_TICKS, 0);
        // Counters start saturated so the first roll of the objective is never gated by the cooldown.
        this.set(ROOMS_SINCE_LAST_HUNT, 1073741823);
        this.set(TICKS_SINCE_LAST_HUNT, 1073741823);
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public Phase getPhase() {
        return this.get(PHASE);
    }

    /**
     * Passes only while IDLE and only when both counters have reached their thresholds. Thresholds
     * of zero or less never block.
     */
    public boolean isCooledDown(int cooldownRooms, int cooldownTicks) {
        return this.getPhase() == Phase.IDLE
                && this.get(ROOMS_SINCE_LAST_HUNT) >= cooldownRooms
                && this.get(TICKS_SINCE_LAST_HUNT) >= cooldownTicks;
    }

    public void countDiscoveredRoom() {
        // Clamped to the same ceiling the counters start at.
        this.set(ROOMS_SINCE_LAST_HUNT, Math.min(1073741823, this.get(ROOMS_SINCE_LAST_HUNT) + 1));
    }

    /** Counts one idle tick towards the cooldown. */
    public void countIdleTick() {
        this.set(TICKS_SINCE_LAST_HUNT, Math.min(1073741823, this.get(TICKS_SINCE_LAST_HUNT) + 1));
    }

    /**
     * Only the phase, target and countdown change here. The hunter, anchor, taken Greed and
     * cooldown counters keep their values until startHunting or end().
     */
    public void startWarning(UUID targetPlayer, int warningTicks) {
        this.set(PHASE, Phase.WARNING);
        this.set(TARGET_PLAYER, targetPlayer);
        this.set(PHASE_TICKS, warningTicks);
    }

    /**
     * PHASE_TICKS restarts at 0 here, while the warning counts down from its length. Taken Greed
     * is zeroed so each hunt tallies from scratch.
     */
    public void startHunting(UUID hunter, BlockPos roomAnchor) {
        this.set(PHASE, Phase.HUNTING);
        this.set(HUNTER, hunter);
        this.set(ROOM_ANCHOR, roomAnchor.m_7949_());
        this.set(PHASE_TICKS, 0);
        this.set(TAKEN_GREED, 0);
    }

    /** @return the ticks remaining after the count-down */
    public int countDownPhaseTicks() {
        // Floors at 0, so repeated calls after expiry keep returning 0. For example, 1 becomes 0
        // and 0 stays 0.
        int remaining = Math.max(0, this.get(PHASE_TICKS) - 1);
        this.set(PHASE_TICKS, remaining);
        return remaining;
    }

    public void setPhaseTicks(int phaseTicks) {
        this.set(PHASE_TICKS, phaseTicks);
    }

    public int getPhaseTicks() {
        return this.get(PHASE_TICKS);
    }

    public int getTakenGreed() {
        // Absent before the first hunt and after end(), and read as 0 then.
        return this.has(TAKEN_GREED) ? this.get(TAKEN_GREED) : 0;
    }

    public void addTakenGreed(int amount) {
        // Negative amounts count as 0, so the total never decreases. There is no upper clamp.
        this.set(TAKEN_GREED, this.getTakenGreed() + Math.max(0, amount));
    }

    public Optional<UUID> getTargetPlayer() {
        return this.has(TARGET_PLAYER) ? Optional.of(this.get(TARGET_PLAYER)) : Optional.empty();
    }

    public Optional<UUID> getHunter() {
        return this.has(HUNTER) ? Optional.of(this.get(HUNTER)) : Optional.empty();
    }

    public Optional<BlockPos> getRoomAnchor() {
        return this.has(ROOM_ANCHOR) ? Optional.of(this.get(ROOM_ANCHOR)) : Optional.empty();
    }

    /** Resets the state machine to idle and restarts the cooldown. */
    public void end() {
        // The counters drop to 0 rather than to the saturated start value, so the next hunt waits
        // for the full cooldown.
        this.set(PHASE, Phase.IDLE);
        this.set(PHASE_TICKS, 0);
        this.set(ROOMS_SINCE_LAST_HUNT, 0);
        this.set(TICKS_SINCE_LAST_HUNT, 0);
        this.remove(TARGET_PLAYER);
        this.remove(HUNTER);
        this.remove(ROOM_ANCHOR);
        this.remove(TAKEN_GREED);
    }
}
