/*
 * Keeps a per-player level from 0 to 100 that rises and falls each tick by a per-second rate
 * picked from the player's state, plus one-off costs for starting a sprint, dashing, jumping or
 * landing from a fall. The level, the sight value and remembered motion live in three maps keyed
 * by player id; motion holds the previous tick's position and flags so update can compare
 * consecutive ticks. Sight is only stored and read here, set by the caller through setSight.
 * Levels and sights are saved to NBT, while motion is not, so after loading the first update for
 * each player only records a baseline.
 */
package selnenor.vault.core.vault.challenge.temple;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class TempleVisibility {

    /** Squared distance per tick above which a player counts as moving. */
    private static final double MOVING_DISTANCE_SQUARED = 0.0004D;

    /** How fast a tick has to be before it reads as a dash rather than a walk. */
    private static final double DASH_BLOCKS_PER_TICK = 0.6D;

    /** Distance in one tick, in any direction, that also counts as a dash. */
    private static final double TELEPORT_BLOCKS = 3D;

    /** Minimum fall distance for a landing to count as a drop. */
    private static final float DROP_FALL_BLOCKS = 0.75F;

    /** Minimum rise when leaving the ground for it to count as a jump. */
    private static final double JUMP_RISE_BLOCKS = 0.2D;

    /** Rates are configured per second and applied per tick. */
    private static final float TICKS_PER_SECOND = 20F;

    /** How a player is currently seen. */
    public enum Sight {
        EXPOSED,
        HIDDEN,
        LIT
    }

    /**
     * Insertion-ordered so NBT entries are written in the order players first received a level.
     */
    private final Map<UUID, Float> levels = new LinkedHashMap<>();
    /**
     * Only players with a motion entry produce a change in update; forgetMotionOfAllBut prunes it
     * without touching levels or sights.
     */
    private final Map<UUID, Motion> motions = new HashMap<>();
    /**
     * Insertion-ordered like levels; players without an entry read as EXPOSED.
     */
    private final Map<UUID, Sight> sights = new LinkedHashMap<>();

    public float levelOf(final UUID player) {
        return this.levels.getOrDefault(player, 0F);
    }

    public Sight sightOf(final UUID player) {
        return this.sights.getOrDefault(player, Sight.EXPOSED);
    }

    public void setSight(final UUID player, final Sight sight) {
        this.sights.put(player, sight);
    }

    /** The highest level of any player. */
    public float highest() {
        // Starts at 0, so an empty map yields 0 and no level below 0 can be returned.
        float highest = 0F;
        for (float level : this.levels.values()) {
            highest = Math.max(highest, level);
        }
        return highest;
    }

    /**
     * Raises a player's level to at least the given one, capped at 100. It never lowers one.
     */
    public void raiseTo(final UUID player, final float level) {
        // The cap applies only to the requested value: at level 40, asking for 120 gives max(40,
        // 100) = 100 and asking for 30 leaves 40.
        this.levels.put(player, Math.max(this.levelOf(player), Math.min(level, 100F)));
    }

    /**
     * Drops the tracked motion of everyone not in the given set.
     */
    public void forgetMotionOfAllBut(final Set<UUID> present) {
        this.motions.keySet().retainAll(present);
    }

    public void clear() {
        this.levels.clear();
        this.motions.clear();
        this.sights.clear();
    }

    /**
     * One tick's worth of watching.
     *
     * @param lit       whether the spotlight is on them
     * @param carrying  whether they are carrying
     */
    public float update(final ServerPlayer player, final boolean lit, final boolean carrying,
                        final TempleWatchersConfig.Visibility config) {
        final Motion motion = this.motions.computeIfAbsent(player.m_142081_(), id -> new Motion());
        final Vec3 position = player.m_20182_();

        float change = 0F;
        // On a player's first update there is no previous position, so change stays 0 and only the
        // baseline below is recorded.
        if (motion.last != null) {
            final Vec3 delta = position.m_82546_(motion.last);
            final boolean moving = delta.m_82556_() > MOVING_DISTANCE_SQUARED;
            // The per-second rate is divided by 20, so a walk rate of 10 adds 0.5 per tick; a
            // negative configured rate lowers the level instead.
            change += perTick(steadyRate(player, lit, carrying, moving, config));
            change += oneOffCosts(player, motion, delta, config);
        }

        // The current state is stored only after the costs are computed, so oneOffCosts always
        // compares the previous tick against this one.
        motion.last = position;
        motion.onGround = player.m_20096_();
        motion.fallDistance = player.f_19789_;
        motion.sprinting = player.m_20142_();

        // Clamped to 0 through 100 after adding, so falling rates cannot go below 0 and costs
        // cannot exceed 100.
        final float level = Mth.m_14036_(this.levelOf(player.m_142081_()) + change, 0F, 100F);
        this.levels.put(player.m_142081_(), level);
        return level;
    }

    /** The per-second rate for the player's current state. */
    private static float steadyRate(final ServerPlayer player, final boolean lit, final boolean carrying,
                                    final boolean moving, final TempleWatchersConfig.Visibility config) {
        // The checks run in priority order: being lit beats everything, standing still beats
        // carrying, carrying beats the sneak check and that beats sprinting.
        if (lit) {
            return config.seenPerSecond();
        }
        if (!moving) {
            return config.stillPerSecond();
        }
        if (carrying) {
            return config.carryPerSecond();
        }
        if (player.m_6144_()) {
            return config.sneakPerSecond();
        }
        if (player.m_20142_()) {
            return config.sprintPerSecond();
        }
        return config.walkPerSecond();
    }

    /** The one-off costs a tick can turn out to have been: a start, a dash, a jump, a drop. */
    private static float oneOffCosts(final ServerPlayer player, final Motion motion, final Vec3 delta,
                                     final TempleWatchersConfig.Visibility config) {
        float cost = 0F;

        final double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);

        // Compares the stored sprint flag with the current one, so the cost is charged only on the
        // tick sprinting begins.
        if (player.m_20142_() && !motion.sprinting) {
            // Only the tick on which sprinting starts.
            cost += config.sprintStart();
        }
        // Horizontal speed and full three-dimensional distance are tested separately: a delta of
        // 0.5 in x and 0.5 in z is about 0.71 horizontally and counts as a dash, as does a
        // vertical move longer than 3.
        if (horizontal > DASH_BLOCKS_PER_TICK || delta.m_82553_() > TELEPORT_BLOCKS) {
            cost += config.dash();
        }
        // Needs ground last tick, no ground now and a rise over 0.2 in this tick, so walking off a
        // ledge does not count as a jump.
        if (motion.onGround && !player.m_20096_() && delta.f_82480_ > JUMP_RISE_BLOCKS) {
            cost += config.jump();
        }
        // Uses the fall distance stored on the previous tick, together with being airborne then
        // and grounded now.
        if (!motion.onGround && player.m_20096_() && motion.fallDistance >= DROP_FALL_BLOCKS) {
            cost += config.drop();
        }

        // Costs add up, so one tick can charge both a dash and a jump.
        return cost;
    }

    private static float perTick(final float perSecond) {
        return perSecond / TICKS_PER_SECOND;
    }

    public ListTag writeNbt() {
        final ListTag list = new ListTag();
        this.levels.forEach((player, level) -> {
            final CompoundTag entry = new CompoundTag();
            entry.m_128362_("player", player);
            entry.m_128350_("level", level);
            // The sight is stored as its enum ordinal, so reordering Sight would change how saved
            // values read back.
            entry.m_128344_("sight", (byte) this.sightOf(player).ordinal());
            list.add(entry);
        });
        return list;
    }

    public void readNbt(final ListTag list) {
        // Motions are not cleared, so any remembered positions survive a read.
        this.levels.clear();
        this.sights.clear();
        final Sight[] sightValues = Sight.values();
        for (int index = 0; index < list.size(); index++) {
            final CompoundTag entry = list.m_128728_(index);
            // Entries without a player id or a numeric level are skipped entirely, sight included.
            if (entry.m_128403_("player") && entry.m_128425_("level", 99)) {
                final UUID player = entry.m_128342_("player");
                this.levels.put(player, entry.m_128457_("level"));
                // The stored byte is wrapped with floorMod so any value maps to a sight: 4 becomes
                // HIDDEN and -1 becomes LIT.
                this.sights.put(player, sightValues[Math.floorMod(entry.m_128445_("sight"), sightValues.length)]);
            }
        }
    }

    /**
     * Snapshot of one player's previous tick, filled in by update; last stays null until the first
     * update for that player.
     */
    public static final class Motion {
        @Nullable
        private Vec3 last;
        private boolean onGround = true;
        private float fallDistance;
        private boolean sprinting;
    }
}
