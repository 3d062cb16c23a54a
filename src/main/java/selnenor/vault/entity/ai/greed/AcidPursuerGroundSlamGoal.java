/*
 * Drives a leap attack: the pursuer jumps toward its target, drops onto it, and after a delay
 * applies a strike to everything the floor reports inside a circle. Starting the goal launches the
 * jump and places a mark telegraph that follows the target. Each tick then hands off to one
 * handler per Phase, going ASCENDING, DESCENDING, optionally HANGING, then SLAMMING. On landing
 * the mark is swapped for a strike telegraph, and the radius, damage multiplier and centre are
 * copied into fields so later ticks use the landing values. The climb counts goal ticks in ticks,
 * while slam timing uses world game time from landedAtGameTime.
 */
package selnenor.vault.entity.ai.greed;

import selnenor.vault.entity.ai.GoalTask;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.entity.greed.GreedMobFloor;
import selnenor.vault.entity.entity.greed.acid.AcidPursuerEntity;
import selnenor.vault.init.ModEffects;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class AcidPursuerGroundSlamGoal extends GoalTask<AcidPursuerEntity> {
    /**
     * Set after each slam's recovery and decremented once per start check, so it counts checks
     * rather than game time.
     */
    private static final int BASE_COOLDOWN = 50;
    private static final int ASCEND_TICKS = 10;

    // Slam pacing is measured in world game time since landing (getWorld().m_46467_())
    private static final int SLAM_RECOVERY_GAME_TICKS = 40;
    /**
     * Without an enraged hang the strike lands 22 game ticks after landing and recovery ends at
     * 40; enraged adds 6 to both, giving 28 and 46.
     */
    private static final int SLAM_DROP_GAME_TICKS = 22;
    private static final int ENRAGED_EXTRA_HANG_GAME_TICKS = 6;
    private static final int MARK_FOLLOW_MAX_GAME_TICKS = 60;

    private static final float BASE_SLAM_RADIUS = 4f;
    private static final float ENRAGED_SLAM_RADIUS = 5.5f;

    private static final float SLAM_PUFF_PIXELS_PER_BLOCK = 10f;
    private static final float SLAM_DEBRIS_PER_SQUARE_BLOCK = 0.6f;

    private int cooldown;
    private int ticks;
    private Vec3 targetPos;
    private long landedAtGameTime;
    private int hangGameTicks;

    private static final double MIN_RANGE_SQR = 4.0;
    /**
     * Start window of 2 to 20 blocks, compared as squared distances.
     */
    private static final double MAX_RANGE_SQR = 20 * 20;

    /**
     * Radius, multiplier and centre are frozen at landing so the strike shape, its damage and the
     * particles all use the same values even if the enrage state changes before the hit.
     */
    private float slamRadius;
    private float slamDamageMultiplier;
    private Vec3 slamCenter = Vec3.f_82478_;
    @Nullable
    private FloorTelegraph mark;
    /**
     * Planted on landing and set to null once applied, so performSlam runs at most once per leap.
     */
    @Nullable
    private FloorTelegraph strike;

    private Phase phase;

    public AcidPursuerGroundSlamGoal(AcidPursuerEntity entity) {
        super(entity);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    /**
     * Fails while cooldown is above zero, spending one unit per check, during the entrance,
     * without a target, or unless m_20096_ holds; otherwise the target must be 2 to 20 blocks
     * away.
     */
    @Override
    public boolean m_8036_() {
        if (this.cooldown > 0) {
            --this.cooldown;
            return false;
        } else if (getEntity().isMakingEntrance()) {
            return false;
        } else {
            LivingEntity target = this.getEntity().m_5448_();
            if (target != null && this.getEntity().m_20096_()) {
                double distanceSqr = this.getEntity().m_20280_(target);
                return distanceSqr >= MIN_RANGE_SQR && distanceSqr <= MAX_RANGE_SQR;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean m_8045_() {
        return this.getEntity().isAttacking() && this.getEntity().m_6084_();
    }

    /**
     * Resets per-leap state so nothing carries over from a previous slam; with no target,
     * targetPos is the pursuer's own position, so horizontal speed is 0 and the hop is straight
     * up.
     */
    @Override
    public void m_8056_() {
        this.phase = Phase.ASCENDING;
        this.ticks = 0;
        this.mark = null;
        this.strike = null;

        LivingEntity target = this.getEntity().m_5448_();
        this.targetPos = target != null ? target.m_20182_() : this.getEntity().m_20182_();

        if (target != null) {
            // Warning mark that follows the target during the leap; it deals no damage itself
            this.mark = this.getEntity().floor()
                    .telegraph(FloorShape.circle(target.m_20185_(), target.m_20189_(), this.currentRadius()))
                    .style(FloorTelegraph.Style.MARK)
                    .followPlayerFor(target, MARK_FOLLOW_MAX_GAME_TICKS)
                    .impactIn(MARK_FOLLOW_MAX_GAME_TICKS)
                    .add();
        }

        this.getEntity().setAttackState((byte) 1);
        Vec3 direction = this.targetPos.m_82546_(this.getEntity().m_20182_());
        double horizontalDist = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        // Closer targets get a shorter horizontal pop
        double speed = Math.min(1.2, horizontalDist * 0.08);
        // Horizontal speed is 8% of the horizontal distance, capped at 1.2: a target 10 blocks
        // away gives 0.8, and anything beyond 15 blocks gives 1.2.
        direction = new Vec3(direction.f_82479_, 0, direction.f_82481_).m_82541_().m_82490_(speed);

        this.getEntity().m_21563_().m_24946_(this.targetPos.f_82479_, this.targetPos.f_82480_, this.targetPos.f_82481_);
        this.getEntity().m_20334_(direction.f_82479_, 0.85, direction.f_82481_);
    }

    @Override
    public void m_8037_() {
        switch (this.phase) {
            case ASCENDING:
                tickAscend();
                break;
            case DESCENDING:
                tickDescend();
                break;
            case HANGING:
                tickHang();
                break;
            case SLAMMING:
                tickSlam();
                break;
        }
    }

    /**
     * For goal ticks 1 to 9 adds 0.06 upward speed and re-reads the target's position; on tick 10
     * it switches to DESCENDING with 0.6 horizontal speed toward the last known position and -1.2
     * vertical.
     */
    private void tickAscend() {
        ++this.ticks;
        if (this.ticks < ASCEND_TICKS) {
            Vec3 movement = this.getEntity().m_20184_();
            this.getEntity().m_20334_(movement.f_82479_, movement.f_82480_ + 0.06, movement.f_82481_);

            LivingEntity target = this.getEntity().m_5448_();
            if (target != null) {
                this.targetPos = target.m_20182_();
            }
        } else {
            this.phase = Phase.DESCENDING;
            Vec3 direction = this.targetPos.m_82546_(this.getEntity().m_20182_());
            direction = new Vec3(direction.f_82479_, 0, direction.f_82481_).m_82541_().m_82490_(0.6);
            this.getEntity().m_20334_(direction.f_82479_, -1.2, direction.f_82481_);
        }
    }

    /**
     * With a target, horizontal velocity is halved plus 0.3 toward it, and vertical speed gains
     * 0.1 downward but never falls below 0.8 downward, e.g. -1.2 becomes -1.3. The landing check
     * runs even without a target.
     */
    private void tickDescend() {
        // Track the target in flight while dropping
        LivingEntity target = this.getEntity().m_5448_();
        if (target != null) {
            this.targetPos = target.m_20182_();

            Vec3 direction = this.targetPos.m_82546_(this.getEntity().m_20182_());
            Vec3 horizontal = new Vec3(direction.f_82479_, 0, direction.f_82481_).m_82541_().m_82490_(0.3);
            Vec3 current = this.getEntity().m_20184_();
            this.getEntity().m_20334_(current.f_82479_ * 0.5 + horizontal.f_82479_, Math.min(current.f_82480_ - 0.1, -0.8), current.f_82481_ * 0.5 + horizontal.f_82481_);
        }

        if (this.getEntity().m_20096_()) {
            plantSlam();
        }
    }

    private float currentRadius() {
        return this.getEntity().isEnraged() ? ENRAGED_SLAM_RADIUS : BASE_SLAM_RADIUS;
    }

    /**
     * Zeroes horizontal motion, then replaces the flight mark with a strike lasting hang plus drop
     * ticks, so the telegraph ends on the same game tick at which tickSlam applies it.
     */
    private void plantSlam() {
        AcidPursuerEntity pursuer = this.getEntity();
        GreedMobFloor floor = pursuer.floor();
        Vec3 movement = pursuer.m_20184_();
        pursuer.m_20334_(0, movement.f_82480_, 0);

        // The mark (if any) covers the flight that has now ended -- the strike below is the
        // real damage zone
        if (this.mark != null) {
            floor.cancel(this.mark);
            this.mark = null;
        }

        boolean enraged = pursuer.isEnraged();
        this.slamRadius = currentRadius();
        this.slamDamageMultiplier = pursuer.getDamageMultiplier();
        this.slamCenter = pursuer.m_20182_();
        this.hangGameTicks = enraged ? ENRAGED_EXTRA_HANG_GAME_TICKS : 0;
        this.landedAtGameTime = this.getWorld().m_46467_();

        FloorDamage shown = enraged ? FloorDamage.mech(this.slamDamageMultiplier) : FloorDamage.hit(this.slamDamageMultiplier);
        // Taxmen use the mark style instead of the danger style
        FloorTelegraph.Style style = pursuer.isTaxman() ? FloorTelegraph.Style.MARK : FloorTelegraph.Style.DANGER;
        this.strike = floor.strike(FloorShape.circle(this.slamCenter.f_82479_, this.slamCenter.f_82481_, this.slamRadius), style, shown, this.hangGameTicks + SLAM_DROP_GAME_TICKS);

        this.phase = Phase.HANGING;
        // With no hang, HANGING is skipped within this same tick; otherwise tickHang switches once
        // 6 game ticks have passed.
        if (this.hangGameTicks == 0) {
            startSlamming();
        }
    }

    private long gameTicksSinceLanding() {
        return this.getWorld().m_46467_() - this.landedAtGameTime;
    }

    private void tickHang() {
        if (gameTicksSinceLanding() >= this.hangGameTicks) {
            startSlamming();
        }
    }

    private void startSlamming() {
        this.phase = Phase.SLAMMING;
        this.getEntity().setAttackState((byte) 2);
    }

    /**
     * Both thresholds count from the same landing time. The strike is applied at hang+22, and at
     * hang+40 the attack state returns to 0 and cooldown becomes 50 minus the reduction, e.g. a
     * reduction of 10 leaves 40 checks.
     */
    private void tickSlam() {
        long sinceLanding = gameTicksSinceLanding();

        if (this.strike != null && sinceLanding >= this.hangGameTicks + SLAM_DROP_GAME_TICKS) {
            performSlam(this.strike);
            this.strike = null;
        }

        if (sinceLanding >= this.hangGameTicks + SLAM_RECOVERY_GAME_TICKS) {
            this.getEntity().setAttackState((byte) 0);
            this.cooldown = BASE_COOLDOWN - this.getEntity().getCooldownReduction();
        }
    }

    /**
     * Acts only on a server level; damage is the attribute value times the multiplier captured at
     * landing, applied to each entity the floor returns for this strike.
     */
    private void performSlam(FloorTelegraph landingStrike) {
        if (!(this.getWorld() instanceof ServerLevel level)) return;

        float damage = (float) this.getEntity().m_21133_(Attributes.f_22281_) * this.slamDamageMultiplier;

        for (LivingEntity target : this.getEntity().floor().land(landingStrike, this.slamCenter.f_82480_, 1.0F)) {
            target.m_6469_(DamageSource.m_19370_(this.getEntity()), damage);
            target.m_7292_(new MobEffectInstance(ModEffects.SLOWNESS, 40, 1, false, false, true));

            double dx = target.m_20185_() - this.slamCenter.f_82479_;
            double dz = target.m_20189_() - this.slamCenter.f_82481_;
            // A target within 0.01 blocks of the centre would give a zero direction, so a random
            // offset of at most 0.005 per axis is used instead.
            if (dx * dx + dz * dz < 0.0001) {
                dx = (level.f_46441_.nextDouble() - 0.5) * 0.01;
                dz = (level.f_46441_.nextDouble() - 0.5) * 0.01;
            }
            target.m_147240_(1.2f, -dx, -dz);
        }

        spawnAcidSlamParticles(level, this.slamCenter, this.slamRadius);
    }

    /**
     * Sends one ground puff with 10 units per block of radius (40 at radius 4, 55 at 5.5),
     * scatters round(r² × 0.6) debris points (10 and 18), then plays one sound at a pitch from 0.4
     * to 0.6.
     */
    private void spawnAcidSlamParticles(ServerLevel level, Vec3 pos, float radius) {
        AcidPursuerEntity pursuer = this.getEntity();

        pursuer.sendGroundPuff(pos, radius, Math.round(radius * SLAM_PUFF_PIXELS_PER_BLOCK));

        // Block debris at random points within the radius, spawned on top of the first solid block below
        int count = Math.round(radius * radius * SLAM_DEBRIS_PER_SQUARE_BLOCK);
        for (int i = 0; i < count; ++i) {
            double distance = level.f_46441_.nextDouble() * (double) radius;
            double angle = level.f_46441_.nextDouble() * (Math.PI * 2.0D);
            double x = pos.f_82479_ + distance * Math.cos(angle);
            double z = pos.f_82481_ + distance * Math.sin(angle);

            BlockPos blockPos = new BlockPos(x, pos.f_82480_ - 1.0D, z);
            // Walks down from one block below the centre's height while the block is empty;
            // reaching the level's minimum height means nothing was found, and that point is
            // skipped.
            while (blockPos.m_123342_() > level.m_141937_() && level.m_46859_(blockPos)) {
                blockPos = blockPos.m_7495_();
            }
            if (blockPos.m_123342_() <= level.m_141937_()) continue;

            BlockState blockState = level.m_8055_(blockPos);
            if (blockState.m_60795_()) continue;

            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, blockState), x, blockPos.m_123342_() + 1.05D, z, 3, 0.15D, 0.05D, 0.15D, 0.08D);
        }

        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11913_, SoundSource.HOSTILE, 0.6F, 0.4F + level.f_46441_.nextFloat() * 0.2F);
    }

    /**
     * Resets the attack state and cancels any mark or strike still pending on the floor, so an
     * interrupted leap leaves neither behind.
     */
    @Override
    public void m_8041_() {
        this.getEntity().setAttackState((byte) 0);
        this.ticks = 0;
        GreedMobFloor floor = this.getEntity().floor();
        if (this.mark != null) {
            floor.cancel(this.mark);
            this.mark = null;
        }
        if (this.strike != null) {
            floor.cancel(this.strike);
            this.strike = null;
        }
    }

    /**
     * HANGING is used only when enraged; SLAMMING stays set until the goal starts again.
     */
    private enum Phase {
        ASCENDING,
        DESCENDING,
        HANGING,
        SLAMMING;

        private Phase() {
        }
    }
}
