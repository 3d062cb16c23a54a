/*
 * Serves as the BossFloorHost for one Greed mob. The mob's tick drives it, and it reports the
 * mob's level, yaw, feet height and its own tick count to the BossFloor. Callers author telegraphs
 * with strike or telegraph, may retarget or lock them, and then land them to get the entities
 * caught inside. Host callbacks restrict players to those within 64 blocks, scale floor damage
 * from the player's max health or the mob's attack damage, and play sounds relative to the mob's
 * feet.
 */
package selnenor.vault.entity.entity.greed;

import selnenor.vault.entity.boss.floor.BossFloor;
import selnenor.vault.entity.boss.floor.BossFloorHost;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorSoundCue;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.rune.RuneBossSoundCue;
import selnenor.vault.init.ModNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Floor telegraphs for a single Greed mob, hosted on a {@link BossFloor}.
 *
 * <p>Unlike a boss floor, a telegraph here does not hit on its own: {@link #land} shows the landing and
 * returns the entities caught inside the shape, leaving the damage to the caller.
 */
public final class GreedMobFloor implements BossFloorHost {

    /** Players within this range of the mob are targeted and receive floor messages. */
    private static final double NEARBY_RANGE = 64.0;

    /** How far below the floor a target's feet may be and still be hit. */
    private static final double REACH_BELOW_FLOOR = 1.5;

    /** How far above the floor a target's feet may be and still be hit. */
    private static final double REACH_ABOVE_FLOOR = 3.0;

    /** Height above the floor the line-of-sight check starts from. */
    private static final double SIGHT_HEIGHT_ABOVE_FLOOR = 1.2;

    /** Height above the mob's feet the lock sound plays at. */
    private static final double LOCK_SOUND_HEIGHT = 0.2;

    private final GreedEntity mob;
    private final ServerLevel level;
    private final BossFloor floor;
    /**
     * Counts only calls to tick, starting at zero when the floor is built, and is reported to the
     * BossFloor through getTick.
     */
    private int tick;

    GreedMobFloor(GreedEntity mob, ServerLevel level) {
        this.mob = mob;
        this.level = level;
        // The BossFloor receives this object as its host, so all of its level, damage, sound and
        // network calls come back here.
        this.floor = new BossFloor(this);
    }

    /** Driven from the mob's own tick. */
    void tick() {
        // The counter is advanced before the telegraphs tick, so they see the current tick through
        // getTick.
        this.tick++;
        this.floor.tickTelegraphs();
    }

    // ---- Authoring ------------------------------------------------------------------------------

    /** The builder for telegraphs that need more than {@link #strike}. */
    public BossFloor.TelegraphBuilder telegraph(FloorShape shape) {
        return this.floor.telegraph(shape);
    }

    /** Adds a telegraph, plays the lock sound, and returns the telegraph so it can be retargeted, cancelled, or locked. */
    public FloorTelegraph strike(FloorShape shape, FloorTelegraph.Style style, FloorDamage damage, int impactInTicks) {
        FloorTelegraph telegraph = this.floor.telegraph(shape)
                .style(style)
                .damage(damage)
                .impactIn(impactInTicks)
                .add();

        // The lock sound plays at the shape's centre, 0.2 blocks above the mob's feet rather than
        // above the shape's own floor.
        this.playSound(this.getLockSound(), shape.x(), LOCK_SOUND_HEIGHT, shape.z());
        return telegraph;
    }

    public void retarget(FloorTelegraph telegraph, FloorShape shape) {
        this.floor.retarget(telegraph, shape);
    }

    /** Locks a telegraph where it stands and plays the lock sound. */
    public void lock(FloorTelegraph telegraph) {
        this.floor.lock(telegraph);
        this.playSound(this.getLockSound(), telegraph.getShape().x(), LOCK_SOUND_HEIGHT, telegraph.getShape().z());
    }

    public void cancel(FloorTelegraph telegraph) {
        this.floor.cancel(telegraph);
    }

    /** Cancels every live telegraph without firing it. */
    void cancelAll() {
        // Used on death. Removal calls clear instead.
        this.floor.cancelAllLiveTelegraphs();
    }

    void clear() {
        this.floor.clearAll();
    }

    // ---- Landing --------------------------------------------------------------------------------

    /** Shows a telegraph as landed at full strength without testing for targets. */
    public void showLanded(FloorTelegraph telegraph) {
        // Only the landing visual at full strength; nothing is tested or hit.
        this.floor.resolveWithoutHit(telegraph, 1.0F);
    }

    /** Shows the telegraph landing and returns the entities caught inside its shape. */
    public List<LivingEntity> land(FloorTelegraph telegraph, double floorY, float strength) {
        // Resolving without a hit means the BossFloor applies no damage. The returned list is all
        // the caller gets.
        this.floor.resolveWithoutHit(telegraph, strength);
        return this.targetsInside(telegraph.getShape(), floorY);
    }

    /** Hittable entities inside the shape, within vertical reach of the floor and in line of sight. */
    public List<LivingEntity> targetsInside(FloorShape shape, double floorY) {
        double reach = shape.boundingRadius();
        // A cheap box pass before the exact shape test. For example, a shape of radius 3 centred
        // at x 10, z 20 with floor 64 gives a box of x 7–13, y 62.5–67 and z 17–23.
        AABB area = new AABB(shape.x() - reach, floorY - REACH_BELOW_FLOOR, shape.z() - reach, shape.x() + reach, floorY + REACH_ABOVE_FLOOR, shape.z() + reach);
        return this.level.m_6443_(LivingEntity.class, area, target -> this.isHittable(target)
                && shape.contains(target.m_20185_(), target.m_20189_())
                && this.reaches(shape, floorY, target));
    }

    private boolean isHittable(LivingEntity target) {
        // Creative and spectator players are excluded, and the mob's own ally and liveness checks
        // apply to everyone.
        return !(target instanceof Player player && (player.m_7500_() || player.m_5833_())) && this.mob.canHitTarget(target);
    }

    /** Whether the target is within vertical reach and no colliding block lies between the shape's center and the target. */
    private boolean reaches(FloorShape shape, double floorY, LivingEntity target) {
        double feetAboveFloor = target.m_20186_() - floorY;
        // For example, feet at 66 over floor 64 sit 2 above and pass, while feet at 68 sit 4 above
        // and fail.
        if (feetAboveFloor < -REACH_BELOW_FLOOR || feetAboveFloor > REACH_ABOVE_FLOOR) {
            return false;
        }

        Vec3 from = new Vec3(shape.x(), floorY + SIGHT_HEIGHT_ABOVE_FLOOR, shape.z());
        Vec3 to = new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_());
        // The sight line runs from 1.2 above the shape's centre to the target's mid-height. Any
        // colliding block on it blocks the hit, while fluids do not.
        return this.level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.mob)).m_6662_() == HitResult.Type.MISS;
    }

    // ---- BossFloorHost --------------------------------------------------------------------------

    @Override
    public ServerLevel getLevel() {
        return this.level;
    }

    @Override
    public Entity getBoss() {
        return this.mob;
    }

    @Override
    public float getBossYaw() {
        // The mob's yaw is in degrees, and the host reports it in radians.
        return (float) Math.toRadians(this.mob.m_146908_());
    }

    @Override
    public int getTick() {
        return this.tick;
    }

    @Override
    public double getFloorY() {
        // The floor height follows the mob's feet, so it moves with the mob.
        return this.mob.m_20186_();
    }

    @Override
    public List<ServerPlayer> getHittablePlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : this.level.m_6907_()) {
            // Compares squared distance, 64 × 64 = 4096, to avoid a square root.
            if (player.m_6084_() && this.isHittable(player) && player.m_20280_(this.mob) <= NEARBY_RANGE * NEARBY_RANGE) {
                players.add(player);
            }
        }

        return players;
    }

    @Override
    public void damagePlayer(ServerPlayer player, FloorDamage damage, String source) {
        // For FLAT, the amount is a percentage of the player's max health: 25 on 20 health deals
        // 5. Otherwise it multiplies the mob's attack damage: 1.5 × 3 deals 4.5.
        float amount = (float) (damage.kind() == FloorDamage.Kind.FLAT
                ? damage.amount() / 100.0 * player.m_21233_()
                : damage.amount() * this.mob.m_21133_(Attributes.f_22281_));

        // The damage is attributed to the mob.
        if (amount > 0.0F && player.m_6084_()) {
            player.m_6469_(DamageSource.m_19370_(this.mob), amount);
        }
    }

    @Override
    public FloorSoundCue getLockSound() {
        return RuneBossSoundCue.LOCK;
    }

    @Override
    public FloorSoundCue getImpactSound() {
        return RuneBossSoundCue.IMPACT;
    }

    @Override
    public void playSound(FloorSoundCue cue, double x, double heightAboveFloor, double z) {
        // Only rune cues carry their own pitch. Any other cue plays at 1.0.
        float pitch = cue instanceof RuneBossSoundCue runeCue ? runeCue.getPitch() : 1.0F;
        this.level.m_6263_(null, x, this.mob.m_20186_() + heightAboveFloor, z, cue.getSoundEvent(), SoundSource.HOSTILE, cue.getVolume(), pitch);
    }

    @Override
    public void send(Object message) {
        for (ServerPlayer player : this.level.m_6907_()) {
            // Reaches every player within 64 blocks, including creative, spectator and dead ones,
            // unlike getHittablePlayers.
            if (player.m_20280_(this.mob) <= NEARBY_RANGE * NEARBY_RANGE) {
                ModNetwork.sendTo(message, player);
            }
        }
    }
}
