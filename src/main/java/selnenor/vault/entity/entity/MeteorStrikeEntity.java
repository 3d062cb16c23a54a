/*
 * Schedules a meteor strike at a floor point and plays out its whole timeline on the server, keyed
 * to the entity's age. start copies the resolved Payload onto the entity and syncs radius, fuse,
 * cage end and scorch flag for the client visuals. Each server tick checks the cage, then the fall
 * sound, then impact at age == fuse, then the shower and scorch steps after it, and finally
 * discards once getLastTick is reached. Impact fills showerPoints, which the later shower ticks
 * read. cagedMobIds persists across ticks for as long as the cage holds.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.client.particles.MeteorLook;
import selnenor.vault.effect.Burning;
import selnenor.vault.gear.etching.EmberOrbit;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.util.damage.AreaBurstDamage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * A meteor strike on a floor spot: after the fuse the meteor lands and damages mobs in its radius,
 * then optionally scorches the ground, drops a shard shower and holds mobs inside a cage.
 * Nothing is saved; the strike discards itself once its last effect is over.
 */
public class MeteorStrikeEntity extends Entity {

    /** Ticks before impact at which the fall sound starts. */
    public static final int FALL_TICKS = 16;
    /** How long scorched ground keeps burning after impact (4s). */
    public static final int SCORCHED_EARTH_TICKS = 80;

    /**
     * Re-ignition runs every 10 ticks and each ignition lasts 20, so a mob that stays in the ring
     * burns with no gap; 80 / 10 gives 8 refreshes after impact.
     */
    private static final int SCORCH_REFRESH_TICKS = 10;
    private static final int SCORCH_FIRE_TICKS = 20;

    // ---- Drop-the-Hammer shard shower --------------------------------------------------------
    private static final int SHOWER_METEORS = 3;
    /** Ticks after the main impact before the first shard lands. */
    private static final int FIRST_SHOWER_DELAY_TICKS = 6;
    /** Ticks between successive shards. */
    private static final int SHOWER_SPACING_TICKS = 6;
    /** Scatter range for shards, as a share of the engulf radius. */
    private static final double SHOWER_SPREAD_SHARE = 0.85;
    /** A shard's own reach, as a share of the engulf radius. */
    private static final float SHOWER_RADIUS_SHARE = 0.45F;

    // ---- Gravitas cage (Held in Orbit) -------------------------------------------------------
    /** Cage wall sits this many blocks inside the engulf ring. */
    private static final double CAGE_WALL_INSET = 0.4;
    /** Vertical half-extent of the box searched for caged mobs. */
    private static final double CAGE_HEIGHT = 4.0;

    // ---- sounds ------------------------------------------------------------------------------
    private static final float IMPACT_SOUND_VOLUME = 1.6F;
    private static final float IMPACT_SOUND_PITCH = 0.65F;
    private static final float FALL_SOUND_VOLUME = 1.2F;
    private static final float FALL_SOUND_PITCH = 0.5F;
    private static final float SHOWER_SOUND_VOLUME = 0.8F;
    private static final float SHOWER_SOUND_PITCH = 1.1F;

    /**
     * These four values are written once by start and synced to clients for the visuals, while the
     * payload itself stays on the server.
     */
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(MeteorStrikeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> FUSE_TICKS =
            SynchedEntityData.m_135353_(MeteorStrikeEntity.class, EntityDataSerializers.f_135028_);
    /** Entity age until which the Gravitas cage holds; {@code 0} = no cage. */
    private static final EntityDataAccessor<Integer> CAGE_TICKS =
            SynchedEntityData.m_135353_(MeteorStrikeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> SCORCHED =
            SynchedEntityData.m_135353_(MeteorStrikeEntity.class, EntityDataSerializers.f_135035_);

    /** The resolved cast the whole timeline reads from. Server-only. */
    public record Payload(float damage, float radius, int fuseTicks, EtchingHitShare hitShare,
                          float scorchedShareEachSecond, float showerShare, int cageTicksAfterImpact) {}

    /**
     * Both are set only by start and never saved, so a strike loaded from disk or created any
     * other way has a null payload and discards itself on its first server tick.
     */
    private UUID ownerId;
    private Payload payload;
    // server-only: tick state, never wire/NBT
    private final Set<Integer> cagedMobIds = new HashSet<>();
    /**
     * Filled once at impact with SHOWER_METEORS points, or left empty when the shower share is
     * zero; tickAfterImpact picks its entry from the ticks since impact.
     */
    private final List<Vec3> showerPoints = new ArrayList<>();

    public MeteorStrikeEntity(EntityType<? extends MeteorStrikeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The fuse counts against the entity's age, so impact happens when the age equals fuseTicks.
     * The cage end is stored as an absolute age: fuse 30 with 40 cage ticks stores 70, and zero
     * cage ticks stores 0, so the age check in tick never passes.
     */
    public static void start(ServerPlayer owner, Vec3 floorCentre, Payload payload) {
        MeteorStrikeEntity strike = new MeteorStrikeEntity(ModEntities.METEOR_STRIKE, owner.f_19853_);
        strike.ownerId = owner.m_142081_();
        strike.payload = payload;
        strike.m_6034_(floorCentre.f_82479_, floorCentre.f_82480_, floorCentre.f_82481_);
        strike.f_19804_.m_135381_(RADIUS, payload.radius());
        strike.f_19804_.m_135381_(FUSE_TICKS, payload.fuseTicks());
        strike.f_19804_.m_135381_(CAGE_TICKS, payload.cageTicksAfterImpact() > 0 ? payload.fuseTicks() + payload.cageTicksAfterImpact() : 0);
        strike.f_19804_.m_135381_(SCORCHED, payload.scorchedShareEachSecond() > 0F);
        owner.f_19853_.m_7967_(strike);
    }

    public float getRadius() {
        return this.f_19804_.m_135370_(RADIUS);
    }

    public int getFuseTicks() {
        return this.f_19804_.m_135370_(FUSE_TICKS);
    }

    /** Tick (entity age) until which the cage holds; {@code 0} = no cage. */
    public int getCageUntilTick() {
        return this.f_19804_.m_135370_(CAGE_TICKS);
    }

    public boolean isScorched() {
        return this.f_19804_.m_135370_(SCORCHED);
    }

    /** The latest age this entity lives to — the later of burn, shower, and the cage. */
    public int getLastTick() {
        // With fuse 30 and scorching on, burn ends at 110 and the shower window at 30 + 6 + 3 * 6
        // = 54, and a cage ending at 70 loses to 110. The shower window counts even when no shower
        // was rolled.
        int burnUntil = isScorched() ? getFuseTicks() + SCORCHED_EARTH_TICKS : getFuseTicks();
        int showerUntil = getFuseTicks() + FIRST_SHOWER_DELAY_TICKS + SHOWER_METEORS * SHOWER_SPACING_TICKS;
        return Math.max(Math.max(burnUntil, showerUntil), getCageUntilTick());
    }

    // ---- entity plumbing ----------------------------------------------------------------

    @Override
    protected void m_8097_() {
        // These defaults hold until start overwrites them, which is why fuseProgress divides by at
        // least 1.
        this.f_19804_.m_135372_(RADIUS, 0F);
        this.f_19804_.m_135372_(FUSE_TICKS, 0);
        this.f_19804_.m_135372_(CAGE_TICKS, 0);
        this.f_19804_.m_135372_(SCORCHED, false);
    }

    // ---- tick ---------------------------------------------------------------------------
    @Override
    public void m_8119_() {
        super.m_8119_();
        // Clients only run the visuals; all damage, sounds and timing happen on the server.
        if (this.f_19853_.f_46443_) {
            MeteorLook.tick(this);
            return;
        }
        // The owner must be online in this same level. If they leave or change level, or the
        // payload is missing, the strike ends at once and deals no further effects.
        if (this.payload == null || !(this.owner() instanceof ServerPlayer owner)) {
            this.m_146870_();
            return;
        }
        int fuse = getFuseTicks();
        // The cage can hold from the strike's first tick, before impact, until its stored end age.
        if (this.f_19797_ < getCageUntilTick()) {
            holdCagedMobs();
        }
        // the fall sound starts FALL_TICKS before impact
        if (this.f_19797_ == fuse - FALL_TICKS) {
            // With a fuse under FALL_TICKS the target age is negative, so this sound never plays.
            this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    ModSounds.METEOR_FALL, SoundSource.PLAYERS, FALL_SOUND_VOLUME, FALL_SOUND_PITCH);
        }
        // Order matters here. Impact fills showerPoints before any later tick reads them, and the
        // discard check runs last so the final tick's effects still happen.
        if (this.f_19797_ == fuse) impact(owner);
        if (this.f_19797_ > fuse) tickAfterImpact(owner, this.f_19797_ - fuse);
        if (this.f_19797_ >= getLastTick()) this.m_146870_();
    }

    private void impact(ServerPlayer owner) {
        Vec3 centre = this.m_20182_();
        float radius = getRadius();
        DamageSource source = DamageSource.m_19344_(owner);
        // Each mob in the radius takes the payload's full damage through the hit share that
        // EmberOrbit.meteorHitShare picks for this owner and mob.
        AreaBurstDamage.damageMobsAround(this.f_19853_, centre, radius, source,
                mob -> EmberOrbit.meteorHitShare(owner, mob, this.payload.hitShare())
                        .hurt(mob, source, this.payload.damage()));
        // mines in the ring detonate with the impact
        ChaosMineEntity.detonateMinesAround(owner, this.f_19853_, centre, radius);
        ModNetwork.sendTrackingAndSelf(new NovaParticleMessage(NovaParticleMessage.Kind.METEOR_IMPACT, centre, radius), owner);
        this.f_19853_.m_6263_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_,
                ModSounds.METEOR_IMPACT, SoundSource.PLAYERS, IMPACT_SOUND_VOLUME, IMPACT_SOUND_PITCH);
        this.f_19853_.m_6263_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_,
                ModSounds.METEOR_IMPACT_FIRE, SoundSource.PLAYERS, IMPACT_SOUND_VOLUME, IMPACT_SOUND_PITCH);
        if (this.payload.showerShare() > 0F) {
            for (int i = 0; i < SHOWER_METEORS; i++) {
                // Taking the square root of a uniform roll spreads the points evenly over the
                // disc's area instead of crowding the centre. With radius 6 they land up to 6 *
                // 0.85 = 5.1 blocks out, at the impact height.
                double angle = this.f_19796_.nextDouble() * Math.PI * 2;
                double reach = radius * SHOWER_SPREAD_SHARE * Math.sqrt(this.f_19796_.nextDouble());
                this.showerPoints.add(centre.m_82520_(Math.cos(angle) * reach, 0, Math.sin(angle) * reach));
            }
        }
    }

    private void tickAfterImpact(ServerPlayer owner, int ticksSinceImpact) {
        // Drop-the-Hammer: the shards land one after another at their scattered points
        int showerIndex = ticksSinceImpact - FIRST_SHOWER_DELAY_TICKS;
        if (showerIndex >= 0 && showerIndex % SHOWER_SPACING_TICKS == 0
                && showerIndex / SHOWER_SPACING_TICKS < this.showerPoints.size()) {
            landShowerMeteor(owner, this.showerPoints.get(showerIndex / SHOWER_SPACING_TICKS));
        }
        // scorched ground re-ignites mobs in the ring every SCORCH_REFRESH_TICKS
        if (isScorched() && ticksSinceImpact <= SCORCHED_EARTH_TICKS
                && ticksSinceImpact % SCORCH_REFRESH_TICKS == 0) {
            // Burn strength per second is a share of the main damage, for example 20 * 0.1 = 2.
            // The mob list is rebuilt at each refresh, so mobs that walk into the ring later are
            // ignited too.
            float burnEverySecond = this.payload.damage() * this.payload.scorchedShareEachSecond();
            for (Mob mob : AreaBurstDamage.mobsAround(this.f_19853_, this.m_20182_(), getRadius(),
                    DamageSource.m_19344_(owner))) {
                Burning.ignite(mob, owner, burnEverySecond, SCORCH_FIRE_TICKS);
            }
        }
    }

    private void landShowerMeteor(ServerPlayer owner, Vec3 point) {
        // With radius 6, damage 20 and shower share 0.5, a shard reaches 2.7 blocks and deals 10
        // to each mob inside through the ECHO hit share, whatever hit share the main impact used.
        float showerRadius = getRadius() * SHOWER_RADIUS_SHARE;
        float showerDamage = this.payload.damage() * this.payload.showerShare();
        DamageSource source = DamageSource.m_19344_(owner);
        AreaBurstDamage.damageMobsAround(this.f_19853_, point, showerRadius, source,
                mob -> EtchingHitShare.ECHO.hurt(mob, source, showerDamage));
        ModNetwork.sendTrackingAndSelf(new NovaParticleMessage(NovaParticleMessage.Kind.METEOR_SHARD, point, showerRadius), owner);
        this.f_19853_.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                ModSounds.METEOR_SHOWER, SoundSource.PLAYERS, SHOWER_SOUND_VOLUME, SHOWER_SOUND_PITCH);
    }

    /** Gravitas: mobs that enter the engulf ring while the cage holds are kept inside its wall. */
    private void holdCagedMobs() {
        double radius = getRadius();
        Vec3 centre = this.m_20182_();
        // The box reaches 2 blocks past the ring and CAGE_HEIGHT up and down. A caged mob already
        // more than radius + 2 away horizontally is no longer found, so it is not pulled back.
        AABB reach = new AABB(centre, centre).m_82377_(radius + 2, CAGE_HEIGHT, radius + 2);
        // Ids in cagedMobIds are never removed during the strike, so a mob that once stood inside
        // stays caged after leaving the ring, until the cage age passes.
        for (Mob mob : this.f_19853_.m_6443_(Mob.class, reach, Entity::m_6084_)) {
            double dx = mob.m_20185_() - centre.f_82479_;
            double dz = mob.m_20189_() - centre.f_82481_;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // any mob seen inside the ring stays caged until the cage ends
            if (horizontal <= radius) this.cagedMobIds.add(mob.m_142049_());
            double wall = radius - CAGE_WALL_INSET;
            // A caged mob past the wall is moved onto it along its own direction from the centre,
            // keeping its height. With radius 6, a mob at 6.5 is scaled by 5.6 / 6.5 and lands at
            // 5.6. The horizontal > 0 check avoids dividing by zero for a mob exactly at the
            // centre.
            if (this.cagedMobIds.contains(mob.m_142049_()) && horizontal > wall && horizontal > 0) {
                double pullBack = wall / horizontal;
                mob.m_6021_(centre.f_82479_ + dx * pullBack, mob.m_20186_(), centre.f_82481_ + dz * pullBack);
                Vec3 motion = mob.m_20184_();
                // outward is the motion's component along the unit vector from centre to mob; only
                // that part is removed, so sideways and vertical motion remain.
                double outward = (motion.f_82479_ * dx + motion.f_82481_ * dz) / horizontal;
                if (outward > 0) { // cancel the component still carrying them over the rim
                    mob.m_20334_(motion.f_82479_ - dx / horizontal * outward,
                            motion.f_82480_,
                            motion.f_82481_ - dz / horizontal * outward);
                }
            }
        }
    }

    private Entity owner() {
        // Returns null on the client or with no owner id; otherwise it looks the UUID up among
        // this server level's players.
        return this.ownerId != null && this.f_19853_ instanceof ServerLevel server
                ? server.m_46003_(this.ownerId) : null;
    }

    /** Linear 0→1 fall progress for the client's meteor render. */
    public float fuseProgress(float partialTicks) {
        // A fuse of 40 at age 10 with partial tick 0.5 gives 10.5 / 40 = 0.2625, and the value
        // stays clamped at 1 after impact. The max with 1 keeps a zero fuse from dividing by zero.
        return Mth.m_14036_((this.f_19797_ + partialTicks) / Math.max(1, getFuseTicks()), 0F, 1F);
    }

    // ---- engine contract ----------------------------------------------------------------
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
    protected void m_7378_(CompoundTag tag) {
        // nothing to persist — an in-flight meteor does not survive a reload
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // nothing to persist
    }

    @Override
    public Packet<?> m_5654_() {
        // Forge's spawn packet makes the client create this entity; the synced values then arrive
        // through the entity data.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
