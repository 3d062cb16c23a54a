package selnenor.vault.entity.boss.fight;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.boss.floor.BossFloor;
import selnenor.vault.entity.boss.floor.BossFloorHost;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorSoundCue;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.util.damage.VesselMechanicDamageSource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Drives a boss fight: target tracking, the attack rotation, attack running, fillers, chasing,
 * and ticking the floor's telegraphs, waves and hazards. The boss supplies its attacks and tuning
 * through the abstract methods below.
 */
public abstract class BossFightDirector<H extends BossFightDirector<H>> implements BossFloorHost {
    /**
     * Converts per-second tuning to ticks: chaseBlocksPerSecond 6 gives 0.3 blocks per tick.
     */
    public static final int TICKS_PER_SECOND = 20;

    /** How quickly the boss turns toward its target while it stands still, in radians per tick. */
    private static final double TURN_PER_TICK = 0.35;
    /** A player within this many blocks of reach gets the filler instead of a chase step. */
    private static final double FILLER_REACH_MARGIN = 0.4;
    /** A chase step overshoots the gap to the target by this much. */
    private static final double CHASE_OVERSHOOT = 0.1;
    /** A chase step never carries the boss within this of the rim. */
    private static final double STEP_KEEP_FROM_EDGE = 1.2;
    /** A boss found outside the arena is put back this far inside the rim. */
    private static final double TELEPORT_KEEP_FROM_EDGE = 1.5;
    /** Look this far above and below the arena floor for standing room, in blocks. */
    private static final double STANDING_SEARCH_BLOCKS = 4.0;
    /**
     * With a 4-block search, offsets 0 to 4 in half steps are tried upward and 0.5 to 4 downward,
     * so at most 17 probes.
     */
    private static final double STANDING_SEARCH_STEP = 0.5;
    /** How many shuffles to try for a bag without back-to-back repeats before the last one is taken as is. */
    private static final int BAG_SHUFFLE_ATTEMPTS = 40;

    private final ServerLevel level;
    private final Mob boss;
    private final BossArena arena;
    private final BossFloor floor;
    /**
     * Seeded from the clock, so bag order and cast targets differ between fights.
     */
    private final RandomSource random = JavaRandom.ofNanoTime();
    private final List<BossFightAttack<H, ?>> rotation;
    /** Rotation attacks not used yet this bag; refilled by shuffling when empty. */
    private final Deque<BossFightAttack<H, ?>> rotationBag = new ArrayDeque<>();

    private int tick;
    private float bossYaw;
    @Nullable
    private ServerPlayer target;
    @Nullable
    private BossFightAttackRun<H, ?> attack;
    private int calmUntilTick;
    private int nextRotationTick;
    private boolean openerUsed;
    @Nullable
    private BossFightAttack<H, ?> lastRotationAttack;
    /** Last animation played; looping animations only restart when this changes. */
    private String animationName = "";

    /**
     * rotation must hold at least one attack. Its first entry is the opener. firstAttackTicks is
     * the tick on which the first rotation attack may start. tick is already 1 on the first pass,
     * so 0 and 1 behave the same.
     */
    protected BossFightDirector(ServerLevel level, Mob boss, BossArena arena,
                                List<BossFightAttack<H, ?>> rotation, int firstAttackTicks) {
        if (rotation.isEmpty()) {
            throw new IllegalArgumentException("A boss fight needs at least one rotation attack");
        }
        this.level = level;
        this.boss = boss;
        this.arena = arena;
        this.rotation = List.copyOf(rotation);
        this.floor = new BossFloor(this);
        // bossYaw is kept in radians and is the only source of facing. applyBossPose writes it
        // back to the mob in degrees every tick.
        this.bossYaw = (float) Math.toRadians(boss.m_146908_());
        this.nextRotationTick = firstAttackTicks;
    }

    // ----------------------------------------------------------------- the build seam

    protected abstract H self();

    /**
     * Started only when no rotation attack is due, gapCloser gives nothing and the target is
     * within reach plus FILLER_REACH_MARGIN.
     */
    protected abstract BossFightAttack<H, ?> filler();

    // ----------------------------------------------------------------- control knobs

    /** How close to the target the boss keeps, in blocks. */
    protected abstract double reach();

    protected abstract double chaseBlocksPerSecond();

    /** Ticks of mandatory calm after each finished attack. */
    protected abstract int calmTicks();

    /** Ticks between rotation starts. */
    protected abstract int rotationGapTicks();

    /** Animation held while chasing. */
    protected abstract String walkAnimation();

    /** Animation held while calm or standing with no target. */
    protected abstract String idleAnimation();

    /** Applies an animation to the boss model at the given speed. */
    protected abstract void applyAnimation(String name, double speed);

    /** While held, the boss neither attacks nor moves. */
    protected boolean isHeld() {
        return false;
    }

    /** A boss that walks by its own AI goals is not moved by the director between attacks. */
    protected boolean walksOnItsOwn() {
        return false;
    }

    /** An attack started in place of the filler or a chase step, or {@code null} for none. */
    @Nullable
    protected BossFightAttack<H, ?> gapCloser() {
        return null;
    }

    // ----------------------------------------------------------------- the tick

    public void tick() {
        // Incremented before anything else, so the first tick seen by attacks, the floor and
        // curtain damage is 1.
        tick++;
        refreshTarget();

        // While held or without a target, a running attack is neither ticked nor finished. Idle is
        // played only when no attack holds the model.
        if (!isHeld() && target != null) {
            tickBoss();
        } else if (attack == null) {
            playLoopingAnimation(idleAnimation());
        }

        // The floor ticks even while held or targetless, so telegraphs, waves and hazards keep
        // resolving.
        floor.tickTelegraphs();
        floor.tickWaves();
        floor.tickHazards();
        applyBossPose();
    }

    /** Cancels whatever is running and clears the floor. */
    public void end() {
        cancelAttack();
        floor.clearAll();
    }

    // ------------------------------------------------------ common combat behaviours

    /**
     * Damages every hittable player outside the arena every 10 ticks, once the fight is 30 ticks
     * in. The tuning is a share of max HP per second.
     */
    protected void tickCurtainDamage(double percentOfMaxHealthPerSecond, String source) {
        // Example: 5 percent per second gives 2.5 percent per hit, two hits per second.
        if (tick < 30 || tick % 10 != 0) {
            return;
        }
        double percentPerHit = percentOfMaxHealthPerSecond * 10.0 / TICKS_PER_SECOND;
        for (ServerPlayer player : getHittablePlayers()) {
            if (arena.isOutside(player.m_20185_(), player.m_20189_())) {
                damagePlayer(player, FloorDamage.flat(percentPerHit), source);
            }
        }
    }

    /**
     * Damages one player for a {@link FloorDamage}. The player's i-frames are cleared first so the
     * hit always lands.
     *
     * @param pointsToDamage multiplier turning a non-flat damage amount into hit points
     * @param mechanicArmourShare the armour share used by MECH damage
     */
    protected void hurtPlayer(ServerPlayer player, FloorDamage damage, double pointsToDamage,
                              float mechanicArmourShare) {
        if (!player.m_6084_()) {
            return;
        }
        // FLAT amounts are a percent of the player's m_21233_ value, so 2.5 against 20 gives 0.5.
        // HIT and MECH amounts are scaled by pointsToDamage.
        float amount = (float) (damage.kind() == FloorDamage.Kind.FLAT
                ? damage.amount() / 100.0 * player.m_21233_()
                : damage.amount() * pointsToDamage);
        if (amount <= 0.0f) {
            return;
        }
        DamageSource source = switch (damage.kind()) {
            case HIT -> DamageSource.m_19370_(boss);
            case MECH -> new VesselMechanicDamageSource(boss, mechanicArmourShare);
            case FLAT -> VesselMechanicDamageSource.unreducible(boss);
        };
        player.f_19802_ = 0;
        player.m_6469_(source, amount);
    }

    /**
     * Cancels the running attack and keeps the boss calm for at least {@code calmTicks};
     * overlapping windows take the later end.
     */
    public void interrupt(int calmTicks) {
        cancelAttack();
        calmUntilTick = Math.max(calmUntilTick, tick + calmTicks);
    }

    public boolean isAttacking() {
        return attack != null;
    }

    // ----------------------------------------------------------------- targeting

    private void refreshTarget() {
        List<ServerPlayer> players = getHittablePlayers();
        // The current target is kept while it stays hittable and passes m_6084_. Otherwise the
        // nearest player is picked, the earlier one in the list on a tie. It stays null when
        // nobody is hittable.
        if (target != null && target.m_6084_() && players.contains(target)) {
            return;
        }
        target = null;
        double closest = Double.MAX_VALUE;
        for (ServerPlayer player : players) {
            double distance = flatDistanceToBoss(player.m_20185_(), player.m_20189_());
            if (distance < closest) {
                closest = distance;
                target = player;
            }
        }
    }

    // ----------------------------------------------------------------- the brain

    private void tickBoss() {
        if (attack != null) {
            attack.tick(self());
            // The attack may have been cleared during its own tick, hence the second null check.
            if (attack != null && attack.isDone(self())) {
                finishAttack();
            }
            return;
        }
        chooseOrChase();
    }

    private void chooseOrChase() {
        // Checked before calm, so a boss pushed out is returned even while calm. If no standing
        // room is found, the teleport does nothing and this repeats next tick.
        if (arena.isOutside(bossX(), bossZ())) {
            double[] inside = arena.pulledInside(bossX(), bossZ(), TELEPORT_KEEP_FROM_EDGE);
            teleportBoss(inside[0], inside[1]);
            return;
        }
        // Calm wins over a due rotation attack; that attack then starts on the first tick after
        // calm.
        if (tick < calmUntilTick) {
            turnTowards(requireTarget().m_20185_(), requireTarget().m_20189_(), TURN_PER_TICK);
            playLoopingAnimation(idleAnimation());
            return;
        }

        // The gap is measured from this start, not from the finish. A long attack plus calm can
        // therefore leave the next rotation due as soon as calm ends.
        if (tick >= nextRotationTick) {
            nextRotationTick = tick + rotationGapTicks();
            startAttack(nextRotationAttack());
            return;
        }

        // Asked on every free tick; a non-null result always pre-empts the filler and the chase.
        BossFightAttack<H, ?> closer = gapCloser();
        if (closer != null) {
            startAttack(closer);
            return;
        }

        // Example: reach 3 lets the filler start at 3.4 blocks.
        if (distanceToTarget() <= reach() + FILLER_REACH_MARGIN) {
            startAttack(filler());
            return;
        }

        chaseStep();
    }

    private BossFightAttack<H, ?> nextRotationAttack() {
        // The opener is dealt once and recorded as last, so the first bag avoids starting with it.
        if (!openerUsed) {
            openerUsed = true;
            lastRotationAttack = rotation.get(0);
            return rotation.get(0);
        }
        // Dealt from a shuffled bag, so every rotation attack comes up once per bag and, where
        // possible, never twice in a row.
        if (rotationBag.isEmpty()) {
            rotationBag.addAll(shuffledBagWithoutRepeats());
        }
        // Each attack is dealt once per bag, and the bag refills only when empty.
        BossFightAttack<H, ?> next = rotationBag.removeFirst();
        lastRotationAttack = next;
        return next;
    }

    /**
     * Each attempt is a fresh Fisher-Yates shuffle of the full rotation. A one-attack rotation
     * always fails the repeat check and falls through to the final shuffle.
     */
    private List<BossFightAttack<H, ?>> shuffledBagWithoutRepeats() {
        List<BossFightAttack<H, ?>> bag = new ArrayList<>(rotation);
        for (int attempt = 0; attempt < BAG_SHUFFLE_ATTEMPTS; attempt++) {
            bag = new ArrayList<>(rotation);
            for (int index = bag.size() - 1; index > 0; index--) {
                int swap = random.nextInt(index + 1);
                BossFightAttack<H, ?> held = bag.get(index);
                bag.set(index, bag.get(swap));
                bag.set(swap, held);
            }
            if (!hasBackToBackRepeat(bag)) {
                return bag;
            }
        }
        // Some rotations cannot avoid a repeat; then the last shuffle is used as is.
        return bag;
    }

    /**
     * Compares by identity. Index 0 is checked against the previous bag's last attack, so repeats
     * across the bag join are caught too.
     */
    private boolean hasBackToBackRepeat(List<BossFightAttack<H, ?>> bag) {
        for (int index = 0; index < bag.size(); index++) {
            BossFightAttack<H, ?> previous = index == 0 ? lastRotationAttack : bag.get(index - 1);
            if (bag.get(index) == previous) {
                return true;
            }
        }
        return false;
    }

    private void startAttack(BossFightAttack<H, ?> definition) {
        // Only reached while attack is null, so no running attack is overwritten unfinished.
        attack = BossFightAttackRun.start(definition, self());
    }

    private void finishAttack() {
        // Cleared before finish so that an interrupt or cancel triggered by finish cannot finish
        // the same run twice.
        BossFightAttackRun<H, ?> finished = attack;
        attack = null;
        if (finished != null) {
            finished.finish(self(), false);
        }
        // Calm follows a normal finish only; a cancel sets no calm unless it comes through
        // interrupt.
        calmUntilTick = Math.max(calmUntilTick, tick + calmTicks());
        playLoopingAnimation(idleAnimation());
    }

    private void cancelAttack() {
        BossFightAttackRun<H, ?> cancelled = attack;
        attack = null;
        if (cancelled != null) {
            cancelled.finish(self(), true);
        }
        // Live telegraphs are cancelled even when no attack was running.
        floor.cancelAllLiveTelegraphs();
    }

    // ----------------------------------------------------------------- movement

    private void chaseStep() {
        if (walksOnItsOwn()) {
            return;
        }
        ServerPlayer chased = requireTarget();
        turnTowards(chased.m_20185_(), chased.m_20189_(), TURN_PER_TICK);
        double distance = distanceToTarget();
        if (distance > reach()) {
            // The step follows the direct line to the target, not the current facing, so the boss
            // may move before it has finished turning.
            float desiredYaw = yawTowards(bossX(), bossZ(), chased.m_20185_(), chased.m_20189_());
            // Chasing only happens beyond reach plus 0.4, so the first term is at least 0.5.
            // Example: reach 3, distance 5, speed 6 gives min(2.1, 0.3), a step of 0.3.
            double step = Math.min(distance - reach() + CHASE_OVERSHOOT, chaseBlocksPerSecond() / TICKS_PER_SECOND);
            double stepX = FloorShape.forwardX(desiredYaw) * step;
            double stepZ = FloorShape.forwardZ(desiredYaw) * step;
            // A step that would end within STEP_KEEP_FROM_EDGE of the rim is skipped, and the boss
            // idles in place while still turning.
            if (arena.keepsInside(bossX(), bossZ(), stepX, stepZ, STEP_KEEP_FROM_EDGE)) {
                boss.m_6478_(MoverType.SELF, new Vec3(stepX, 0.0, stepZ));
                playLoopingAnimation(walkAnimation());
                return;
            }
        }
        playLoopingAnimation(idleAnimation());
    }

    // ----------------------------------------------------------------- animation

    private void playLoopingAnimation(String name) {
        // animationName starts empty, so the first looping call always plays. playAnimation itself
        // always restarts.
        if (!name.equals(animationName)) {
            playAnimation(name, 1.0);
        }
    }

    /**
     * Plays an animation on the boss model and records it as the current one.
     */
    public void playAnimation(String name, double speed) {
        animationName = name;
        applyAnimation(name, speed);
    }

    private void applyBossPose() {
        float yawDegrees = (float) Math.toDegrees(bossYaw);
        boss.m_146922_(yawDegrees);
        boss.m_5616_(yawDegrees);
        boss.m_5618_(yawDegrees);
    }

    // ----------------------------------------------------------------- boss + target handles

    /** Moves the boss to {@code x,z} at the nearest free height; does nothing when none is found. */
    public void teleportBoss(double x, double z) {
        double standingY = findStandingY(x, z);
        if (!Double.isNaN(standingY)) {
            boss.m_6021_(x, standingY, z);
        }
    }

    /**
     * The nearest standing height for the boss' footprint at {@code x,z}, scanning half-blocks up
     * and down from the arena floor, or NaN when none is free.
     */
    public double findStandingY(double x, double z) {
        double floorY = arena.floorY();
        // Each height is tried upward first, then downward; offset 0 is tried once. Returns NaN
        // when all probes fail.
        for (double offset = 0.0; offset <= STANDING_SEARCH_BLOCKS; offset += STANDING_SEARCH_STEP) {
            if (isFreeToStand(x, floorY + offset, z)) {
                return floorY + offset;
            }
            if (offset > 0.0 && isFreeToStand(x, floorY - offset, z)) {
                return floorY - offset;
            }
        }
        return Double.NaN;
    }

    private boolean isFreeToStand(double x, double y, double z) {
        AABB box = boss.m_6972_(boss.m_20089_()).m_20384_(x, y, z);
        return level.m_45756_(boss, box);
    }

    public ServerPlayer requireTarget() {
        if (target == null) {
            throw new IllegalStateException("The boss fight has no target this tick");
        }
        return target;
    }

    @Nullable
    public ServerPlayer getTarget() {
        return target;
    }

    /**
     * A hittable player for a cast (telegraphed move), random per cast. Falls back to
     * {@link #requireTarget()} so a cast always has someone.
     */
    public ServerPlayer castTarget() {
        // Picked at random on every call. When nobody is hittable and the target is null too,
        // requireTarget throws.
        List<ServerPlayer> players = getHittablePlayers();
        if (players.isEmpty()) {
            return requireTarget();
        }
        return players.get(random.nextInt(players.size()));
    }

    public double distanceToTarget() {
        ServerPlayer chased = requireTarget();
        return flatDistanceToBoss(chased.m_20185_(), chased.m_20189_());
    }

    public double flatDistanceToBoss(double x, double z) {
        double dx = x - bossX();
        double dz = z - bossZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    public float yawTowards(double fromX, double fromZ, double toX, double toZ) {
        // Yaw 0 faces +Z. A target one block toward -X gives atan2(1, 0), which is +pi/2.
        return (float) Math.atan2(-(toX - fromX), toZ - fromZ);
    }

    public void faceTowards(double x, double z) {
        bossYaw = yawTowards(bossX(), bossZ(), x, z);
    }

    public void turnTowards(double x, double z, double maxTurn) {
        // Wrapping makes the turn take the short way. From 3.0 to -3.0 rad the raw -6.0 wraps to
        // about 0.28, under the 0.35 limit.
        double turn = wrapAngle(yawTowards(bossX(), bossZ(), x, z) - bossYaw);
        bossYaw += (float) Math.max(-maxTurn, Math.min(maxTurn, turn));
    }

    /**
     * Returns a value within -pi to pi for any finite input.
     */
    public static double wrapAngle(double angle) {
        double wrapped = angle;
        while (wrapped > Math.PI) {
            wrapped -= 2.0 * Math.PI;
        }
        while (wrapped < -Math.PI) {
            wrapped += 2.0 * Math.PI;
        }
        return wrapped;
    }

    public double bossX() {
        return boss.m_20185_();
    }

    public double bossZ() {
        return boss.m_20189_();
    }

    public double bossForwardX() {
        return FloorShape.forwardX(bossYaw);
    }

    public double bossForwardZ() {
        return FloorShape.forwardZ(bossYaw);
    }

    public void setBossYaw(float yaw) {
        this.bossYaw = yaw;
    }

    public Mob getMob() {
        return boss;
    }

    public BossArena getArena() {
        return arena;
    }

    public BossFloor getFloor() {
        return floor;
    }

    public RandomSource random() {
        return random;
    }

    // ----------------------------------------------------------------- BossFloorHost

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public Entity getBoss() {
        return boss;
    }

    @Override
    public float getBossYaw() {
        return bossYaw;
    }

    @Override
    public int getTick() {
        return tick;
    }

    @Override
    public double getFloorY() {
        return arena.floorY();
    }

    @Override
    public void playSound(FloorSoundCue cue, double x, double heightAboveFloor, double z) {
        level.m_6263_(null, x, arena.floorY() + heightAboveFloor, z, cue.getSoundEvent(), SoundSource.HOSTILE,
                cue.getVolume(), pitchOf(cue));
    }

    /** Pitch for a sound cue; flat by default. */
    protected float pitchOf(FloorSoundCue cue) {
        return 1.0f;
    }

    @Override
    public void send(Object message) {
        // Goes to every player in m_6907_, not only hittable ones.
        for (ServerPlayer player : level.m_6907_()) {
            ModNetwork.sendTo(message, player);
        }
    }
}
