/*
 * Implements a thrown mine that falls under gravity and drag, settles, arms, and bursts in an area
 * after a short fuse. Owner mines are thrown by a player through launch; chest-trap mines come
 * from launchTrap or launchFromMob and have no owner. Each server tick moves the synced state from
 * settling to armed to triggered. triggerAfter is the only way into the triggered state, and burst
 * or fizzle removes the mine. Owner mines chain: a burst or detonateMinesAround triggers the
 * owner's other mines in range after a random delay, and launch caps how many mines each owner
 * keeps live.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.client.particles.ChaosCubeLook;
import selnenor.vault.entity.ILandmineIgnore;
import selnenor.vault.entity.VaultCreeperExplosion;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.util.damage.AreaBurstDamage;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class ChaosMineEntity extends Entity {

    /** In flight or freshly landed; cannot be sprung yet. */
    public static final int STATE_SETTLING = 0;
    /** Settled; a qualifying entity stepping on it starts the fuse. */
    public static final int STATE_ARMED = 1;
    /** Fuse running; bursts when the timer runs out. */
    public static final int STATE_TRIGGERED = 2;

    /**
     * Synced so the client, which only drives visuals, sees the current state; values are the
     * STATE_ constants.
     */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.m_135353_(ChaosMineEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Set only by launchTrap and launchFromMob; it selects the fuse, the expiry rule, who can set
     * the mine off and the burst damage path.
     */
    private static final EntityDataAccessor<Boolean> CHEST_TRAP =
            SynchedEntityData.m_135353_(ChaosMineEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Tick count at which a chest-trap mine triggers itself; owner mines ignore it and expire at
     * LIFE_TICKS instead.
     */
    private int trapFuseTicks = 100;

    /** An unsprung owner mine expires after this many ticks. */
    private static final int LIFE_TICKS = 240;
    /** Ticks after landing before a mine can be sprung. */
    private static final int ARM_TICKS_AFTER_LANDING = 10;
    /**
     * Delay from triggering to bursting, both when stepped on and when a chest-trap fuse runs out.
     */
    private static final int STEP_FUSE_TICKS = 5;

    /** Random delay for chain reactions. */
    private static final int CHAIN_MIN_DELAY_TICKS = 3;
    /**
     * Used as nextInt(CHAIN_EXTRA_DELAY_TICKS + 1) on top of the minimum, so chain delays run from
     * 3 to 10 ticks inclusive.
     */
    private static final int CHAIN_EXTRA_DELAY_TICKS = 7;

    /**
     * The step check runs only on ticks divisible by this value.
     */
    private static final int TRIGGER_CHECK_INTERVAL_TICKS = 2;
    /**
     * Half-width of the step box, which makes it 0.9 blocks across and centred on the mine.
     */
    private static final double TRIGGER_HORIZONTAL_REACH = 0.45;
    private static final double TRIGGER_HEIGHT = 1.0;

    /** Gravity and drag per tick, used for flight and to aim the lob at a landing spot. */
    private static final double GRAVITY_PER_TICK = 0.04;
    private static final double AIR_DRAG = 0.98;

    /** Past this many live mines, the owner's oldest untriggered mine fizzles. */
    private static final int MAX_LIVE_MINES_PER_OWNER = 40;
    /**
     * Half-size of the box searched around the owner when counting mines for the cap, so mines
     * farther away are not counted.
     */
    private static final double OWNER_MINE_SEARCH_RADIUS = 48.0;

    private static final float TRIGGER_SOUND_VOLUME = 0.45F;
    private static final float TRIGGER_SOUND_PITCH = 1.9F;
    private static final float BURST_SOUND_VOLUME = 0.55F;
    private static final float BURST_SOUND_PITCH = 1.45F;
    private static final float FIZZLE_SOUND_VOLUME = 0.25F;

    /**
     * Null for chest-trap mines, so they never match an owner search and never chain.
     */
    private UUID ownerId;
    /**
     * Groups the mines of one throw, so detonateOlderMinesAround can spare the mines just thrown.
     */
    private UUID throwId;
    @Nullable
    private LivingEntity thrower;

    private float burstDamage;
    private float burstRadius;

    /**
     * First tick the mine was seen on the ground; -1 until then and never reset, so arming counts
     * from the first landing.
     */
    private int landedAtTick = -1;
    /**
     * Set by triggerAfter together with the triggered state, so it is never read while still -1.
     */
    private int burstAtTick = -1;

    public ChaosMineEntity(EntityType<? extends ChaosMineEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Server side. Throws one mine for {@code owner}, fizzling their oldest mine first if they
     * are at the cap.
     */
    static ChaosMineEntity launch(
            ServerPlayer owner, UUID throwId, float burstDamage, float burstRadius, Vec3 from, Vec3 velocity) {
        ChaosMineEntity mine = new ChaosMineEntity(ModEntities.CHAOS_MINE, owner.f_19853_);
        mine.ownerId = owner.m_142081_();
        mine.throwId = throwId;
        mine.burstDamage = burstDamage;
        mine.burstRadius = burstRadius;
        mine.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        mine.m_20256_(velocity);
        // The cap check runs before the new mine joins the level. With 40 live mines found, one
        // untriggered mine fizzles before the 41st is added; with 39 found, the new one makes 40
        // and nothing fizzles.
        fizzleOldestBeyondCap(owner);
        owner.f_19853_.m_7967_(mine);
        return mine;
    }

    static void launchTrap(
            ServerLevel level, float damage, float radius, int fuseTicks, Vec3 from, Vec3 velocity) {
        ChaosMineEntity mine = new ChaosMineEntity(ModEntities.CHAOS_MINE, level);
        mine.f_19804_.m_135381_(CHEST_TRAP, true);
        mine.burstDamage = damage;
        mine.burstRadius = radius;
        // Mines thrown this way get a fuse of at least 20 ticks; a request for 5 becomes 20.
        mine.trapFuseTicks = Math.max(20, fuseTicks);
        mine.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        mine.m_20256_(velocity);
        level.m_7967_(mine);
    }

    /** Throws a chest-trap mine from a mob's hand, naming it as the damage killer. */
    public static void launchFromMob(
            net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.entity.LivingEntity thrower,
            float damage,
            float radius,
            int fuseTicks,
            net.minecraft.world.phys.Vec3 from,
            net.minecraft.world.phys.Vec3 velocity) {
        ChaosMineEntity mine = new ChaosMineEntity(ModEntities.CHAOS_MINE, level);
        mine.f_19804_.m_135381_(CHEST_TRAP, true);
        // The thrower is held only in memory and is named as the damage source for players hit in
        // burst.
        mine.thrower = thrower;
        mine.burstDamage = damage;
        mine.burstRadius = radius;
        mine.trapFuseTicks = fuseTicks;
        mine.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        mine.m_20256_(velocity);
        level.m_7967_(mine);
    }

    /** Gravity-compensated lob toward a landing spot. */
    public static Vec3 lobVelocity(Vec3 from, Vec3 to, int flightTicks) {
        double drag = AIR_DRAG;
        // Sum of drag^k for k = 1..flightTicks, the distance one unit of start speed covers when
        // drag is applied before each move. flightTicks must be at least 1, because at zero this
        // is zero and every component divides by it.
        double horizontalFraction = drag * (1.0 - Math.pow(drag, flightTicks)) / (1.0 - drag);
        // Downward distance that gravity adds over the flight, added back to the vertical target.
        // With flightTicks 1, horizontalFraction is 0.98 and this is 0.04 * 49 * 0.02 = 0.0392.
        // The start speed becomes (dy + 0.0392) / 0.98, and one tick of moveUntilSettled, (v -
        // 0.04) * 0.98, gives exactly dy.
        double gravityCompensation =
                GRAVITY_PER_TICK * drag / (1.0 - drag) * (flightTicks - horizontalFraction);
        return new Vec3(
                (to.f_82479_ - from.f_82479_) / horizontalFraction,
                (to.f_82480_ - from.f_82480_ + gravityCompensation) / horizontalFraction,
                (to.f_82481_ - from.f_82481_) / horizontalFraction);
    }

    public boolean isChestTrap() {
        return f_19804_.m_135370_(CHEST_TRAP);
    }

    /** Detonates all of the owner's own mines near {@code center}. */
    static void detonateMinesAround(ServerPlayer owner, Level level, Vec3 center, float radius) {
        detonateMinesAround(owner, level, center, radius, mine -> true);
    }

    /**
     * Detonates the owner's own mines near {@code center}, except those from the throw
     * {@code exceptThrowId}.
     */
    static void detonateOlderMinesAround(ServerPlayer owner, Level level, Vec3 center, float radius, UUID exceptThrowId) {
        detonateMinesAround(
                owner, level, center, radius, mine -> !exceptThrowId.equals(mine.throwId));
    }

    private static void detonateMinesAround(
            ServerPlayer owner, Level level, Vec3 center, float radius, Predicate<ChaosMineEntity> detonates) {
        // The box query is followed by an exact distance check, which makes the region a sphere.
        // With radius 3, a mine at offset (2.5, 0, 2.5) lies inside the box but is about 3.54
        // away, so it is skipped.
        for (ChaosMineEntity mine : ownMinesAround(level, owner.m_142081_(), center, radius)) {
            // Already-running fuses are left alone.
            if (detonates.test(mine) && mine.m_20182_().m_82554_(center) <= radius) {
                mine.triggerAfter(chainDelayTicks(level));
            }
        }
    }

    private static void fizzleOldestBeyondCap(ServerPlayer owner) {
        List<ChaosMineEntity> ownMines =
                ownMinesAround(owner.f_19853_, owner.m_142081_(), owner.m_20182_(), OWNER_MINE_SEARCH_RADIUS);
        if (ownMines.size() < MAX_LIVE_MINES_PER_OWNER) {
            return;
        }
        // Among untriggered mines, the one with the highest tick count fizzles. Triggered mines
        // are never picked, so if every mine found is triggered, nothing fizzles and the count can
        // pass the cap.
        ownMines.stream()
                .filter(mine -> mine.getState() != STATE_TRIGGERED)
                .max(Comparator.comparingInt(mine -> mine.f_19797_))
                .ifPresent(ChaosMineEntity::fizzle);
    }

    private static List<ChaosMineEntity> ownMinesAround(Level level, UUID ownerId, Vec3 center, double radius) {
        // Keeps only mines passing m_6084_ whose ownerId equals the given one; a mine with a null
        // ownerId never matches.
        return level.m_6443_(
                ChaosMineEntity.class,
                new AABB(center, center).m_82400_(radius),
                mine -> mine.m_6084_() && ownerId.equals(mine.ownerId));
    }

    private static int chainDelayTicks(Level level) {
        return CHAIN_MIN_DELAY_TICKS + level.f_46441_.nextInt(CHAIN_EXTRA_DELAY_TICKS + 1);
    }

    public int getState() {
        return f_19804_.m_135370_(STATE);
    }

    public float getBurstRadius() {
        return burstRadius;
    }

    @Override
    protected void m_8097_() {
        // Every mine starts settling and not a chest trap; the trap launchers flip CHEST_TRAP
        // after construction.
        this.f_19804_.m_135372_(STATE, STATE_SETTLING);
        this.f_19804_.m_135372_(CHEST_TRAP, false);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Movement runs before the side check, so client and server both apply the same gravity
        // and drag each tick.
        moveUntilSettled();

        if (this.f_19853_.f_46443_) {
            // The client side only drives the visuals.
            ChaosCubeLook.tick(this);
            return;
        }

        // Chest traps trigger themselves once the tick counter reaches trapFuseTicks and never
        // expire through LIFE_TICKS. triggerAfter ignores repeat calls, so this firing again on
        // later ticks changes nothing.
        if (this.isChestTrap() && this.f_19797_ >= this.trapFuseTicks && this.getState() != STATE_TRIGGERED) {
            this.triggerAfter(STEP_FUSE_TICKS);
        }
        // An owner mine still untriggered at LIFE_TICKS fizzles without damage; a triggered one is
        // left to burst.
        if (!this.isChestTrap() && this.f_19797_ >= LIFE_TICKS && this.getState() != STATE_TRIGGERED) {
            this.fizzle();
            return;
        }

        if (this.m_20096_() && this.landedAtTick < 0) {
            this.landedAtTick = this.f_19797_;
        }

        int state = this.getState();
        // The else-if chain moves a mine at most one state per tick. A mine triggered earlier in
        // this tick reads as triggered here, but its burstAtTick is in the future, so it cannot
        // burst on the same tick. Arming needs 10 ticks after landing, for example landing at tick
        // 30 arms at tick 40.
        if (state == STATE_SETTLING
                && this.landedAtTick >= 0
                && this.f_19797_ - this.landedAtTick >= ARM_TICKS_AFTER_LANDING) {
            this.f_19804_.m_135381_(STATE, STATE_ARMED);
        } else if (state == STATE_ARMED
                && this.f_19797_ % TRIGGER_CHECK_INTERVAL_TICKS == 0
                && this.isSteppedOn()) {
            this.triggerAfter(STEP_FUSE_TICKS);
        } else if (state == STATE_TRIGGERED && this.f_19797_ >= this.burstAtTick) {
            this.burst();
        }
    }

    /** Falls under gravity with drag until resting on a surface. */
    private void moveUntilSettled() {
        // Once on the ground all motion is dropped, so a landed mine stays where it is.
        if (this.m_20096_()) {
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        // Gravity is added before drag, the same order that lobVelocity's formula assumes.
        Vec3 motion = this.m_20184_().m_82520_(0.0, -GRAVITY_PER_TICK, 0.0).m_82490_(AIR_DRAG);
        this.m_20256_(motion);
        this.m_6478_(MoverType.SELF, motion);
    }

    private boolean isSteppedOn() {
        // The box spans from the mine's own height up 1 block and 0.45 blocks to each side; any
        // qualifying entity whose box meets it counts.
        AABB stepZone = new AABB(
                this.m_20185_() - TRIGGER_HORIZONTAL_REACH,
                this.m_20186_(),
                this.m_20189_() - TRIGGER_HORIZONTAL_REACH,
                this.m_20185_() + TRIGGER_HORIZONTAL_REACH,
                this.m_20186_() + TRIGGER_HEIGHT,
                this.m_20189_() + TRIGGER_HORIZONTAL_REACH);
        return !this.f_19853_.m_6443_(LivingEntity.class, stepZone, this::setsOffMine).isEmpty();
    }

    /**
     * Players set off any mine, except creative players on chest traps; owner mines also react
     * to mobs that are neither pets nor landmine-ignored.
     */
    private boolean setsOffMine(LivingEntity entity) {
        // Entities failing m_6084_ or passing m_5833_ never set a mine off.
        if (!entity.m_6084_() || entity.m_5833_()) {
            return false;
        }
        if (entity instanceof Player player) {
            // Players always set off owner mines, including the owner's own; on chest traps, only
            // players for whom m_7500_ is false do.
            return !this.isChestTrap() || !player.m_7500_();
        }
        if (this.isChestTrap()) {
            return false;
        }
        if (entity instanceof ILandmineIgnore ignored && ignored.isLandmineIgnored()) {
            return false;
        }
        // Owner mines also react to Mob instances that are not PetEntity, and to no other
        // non-player living entity.
        return entity instanceof Mob && !(entity instanceof PetEntity);
    }

    private void triggerAfter(int delayTicks) {
        // The early return keeps the first delay: a second trigger neither pushes burstAtTick
        // later nor replays the sound. It also does nothing once m_146910_ is true.
        if (this.getState() == STATE_TRIGGERED || this.m_146910_()) {
            return;
        }
        this.f_19804_.m_135381_(STATE, STATE_TRIGGERED);
        this.burstAtTick = this.f_19797_ + delayTicks;
        this.f_19853_.m_6263_(
                null,
                this.m_20185_(), this.m_20186_(), this.m_20189_(),
                ModSounds.CHAOS_MINE_TRIGGER,
                SoundSource.PLAYERS,
                TRIGGER_SOUND_VOLUME, TRIGGER_SOUND_PITCH);
    }

    private void burst() {
        Vec3 center = this.m_20182_();
        if (this.isChestTrap() && this.f_19853_ instanceof net.minecraft.server.level.ServerLevel server) {
            // With a thrower, the damage names the thrower and the filter limits hits to players;
            // without one, a plain "explosion" source with m_19375_ applied is used and no filter
            // is passed.
            if (this.thrower != null) {
                selnenor.vault.entity.VaultCreeperExplosion.damageVisibleEntitiesWithFalloff(
                        server, this, this.burstRadius, this.burstDamage,
                        net.minecraft.world.damagesource.DamageSource.m_19373_(this.thrower),
                        entity -> entity instanceof net.minecraft.world.entity.player.Player);
            } else {
                selnenor.vault.entity.VaultCreeperExplosion.damageVisibleEntitiesWithFalloff(
                        server, this, this.burstRadius, this.burstDamage,
                        new net.minecraft.world.damagesource.DamageSource("explosion").m_19375_());
            }
            selnenor.vault.init.ModNetwork.sendTracking(
                    new selnenor.vault.network.message.NovaParticleMessage(
                            selnenor.vault.network.message.NovaParticleMessage.Kind.TRAP_MINE_BURST, center, this.burstRadius), this);
        } else {
            // Owner mines deal damage, send particles and chain only while ownerOnline finds the
            // owner in this level; otherwise the burst only plays its sound and removes the mine.
            if (this.ownerOnline() instanceof ServerPlayer owner) {
                DamageSource explosion = DamageSource.m_19373_(owner);
                // Each mob hit goes through EtchingHitShare.ECHO.hurt with the full burstDamage.
                AreaBurstDamage.damageMobsAround(
                        this.f_19853_,
                        center,
                        this.burstRadius,
                        explosion,
                        target -> EtchingHitShare.ECHO.hurt(target, explosion, this.burstDamage));

                ModNetwork.sendTrackingAndSelf(
                        new NovaParticleMessage(NovaParticleMessage.Kind.CHAOS_MINE_BURST, center, this.burstRadius),
                        owner);

                // Chaining uses this mine's radius and the same sphere check. This mine is already
                // triggered, and triggerAfter skips mines whose fuse is running, so chain waves
                // cannot loop back.
                for (ChaosMineEntity neighbour :
                        ownMinesAround(this.f_19853_, this.ownerId, center, this.burstRadius)) {
                    if (neighbour != this && neighbour.m_20182_().m_82554_(center) <= this.burstRadius) {
                        neighbour.triggerAfter(chainDelayTicks(this.f_19853_));
                    }
                }
            }
        }

        this.f_19853_.m_6263_(
                null,
                center.f_82479_, center.f_82480_, center.f_82481_,
                ModSounds.CHAOS_MINE_BURST,
                SoundSource.PLAYERS,
                BURST_SOUND_VOLUME, BURST_SOUND_PITCH + this.f_19796_.nextFloat() * 0.2F);
        // Every path through burst reaches this removal.
        this.m_146870_();
    }

    /** Expiry and cap-fizzle share this. */
    private void fizzle() {
        this.f_19853_.m_6263_(
                null,
                this.m_20185_(), this.m_20186_(), this.m_20189_(),
                ModSounds.CHAOS_MINE_FIZZLE,
                SoundSource.PLAYERS,
                FIZZLE_SOUND_VOLUME, 1.6F);
        this.m_146870_();
    }

    private Entity ownerOnline() {
        // Returns null on the client or for ownerless chest-trap mines; otherwise m_46003_ looks
        // the owner up by UUID in this server level.
        return this.ownerId != null && this.f_19853_ instanceof ServerLevel server
                ? server.m_46003_(this.ownerId)
                : null;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag compound) {
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
    }

    @Override
    public Packet<?> m_5654_() {
        // Forge's NetworkHooks builds the spawn packet that lets clients create this entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
