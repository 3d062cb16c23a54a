/*
 * Abstract base for the Greed mobs. It keeps a keyholder flag that is synced to clients and saved
 * to NBT, and runs a one-shot delayed action called a tell, counted down only on the server. It
 * lazily owns a server-only GreedMobFloor, which the entity tick drives, death cancels and removal
 * clears. It also spawns client-side ambient motes and sets up shared goals, alliances and
 * attributes. Subclasses supply the faction and animation controllers and may replace the
 * targeting goals.
 */
package selnenor.vault.entity.entity.greed;

import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.client.particles.VaultParticleDensity;
import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.entity.boss.rune.RuneBossSoundCue;
import selnenor.vault.network.message.GreedPixelBurstMessage;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsTargetGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.IAnimationTickable;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

public abstract class GreedEntity extends Monster implements IAnimatable, IAnimationTickable, IModifierImmunity {

    /** Pixels in the burst a strike throws up. */
    private static final int STRIKE_PUFF_PIXEL_COUNT = 16;

    /** How far ahead of the mob, as a share of the strike's reach, the strike's burst is centred. */
    private static final double STRIKE_PUFF_REACH_SHARE = 0.6;

    /** Ticks between ambient body motes. */
    private static final int AMBIENT_MOTE_INTERVAL_TICKS = 5;

    /** Maximum random height added to an ambient mote's start point. */
    private static final double AMBIENT_MOTE_MAX_START_HEIGHT = 0.35;

    /**
     * Synced entity data, so clients see the keyholder state as well as the server; the default of
     * false is registered in m_8097_.
     */
    private static final EntityDataAccessor<Boolean> KEYHOLDER = SynchedEntityData.m_135353_(
        GreedEntity.class,
        EntityDataSerializers.f_135035_
    );
    private static final String KEYHOLDER_TAG = "GreedKeyholder";
    /**
     * A fixed modifier id lets applyKeyholderHealth see that the bonus is already present, so
     * repeated calls never stack it.
     */
    private static final UUID KEYHOLDER_HEALTH_ID = UUID.fromString("6a0f5c2e-9b3d-4f7a-8e21-3c4d5b6a7f80");

    /** Extra max health for the keyholder, as a share of the total (doubles it). */
    private static final double KEYHOLDER_EXTRA_HEALTH_SHARE = 1.0;

    /** Pixels in the gathering ring shown when a tell starts. */
    private static final int TELL_RING_PIXEL_COUNT = 18;

    /** Radius of the gathering ring, in blocks. */
    private static final float TELL_RING_RADIUS = 1.4F;

    /** Height above the feet the tell sound plays at. */
    private static final double TELL_SOUND_HEIGHT = 1.2;

    /** Height above the feet of the low clear-path ray: shin-high. */
    private static final double CLEAR_PATH_LOW_HEIGHT = 0.65;

    /** Height of the high clear-path ray, as a share of the hitbox height. */
    private static final double CLEAR_PATH_HIGH_SHARE = 0.80;

    /**
     * One animation factory per mob, handed to GeckoLib through getFactory.
     */
    protected final AnimationFactory factory = GeckoLibUtil.createFactory(this);

    /**
     * Null until floor() first builds it on the server, and reset to null on removal, so it is
     * never set on a client.
     */
    @Nullable
    private GreedMobFloor floor;
    /**
     * Countdown for the pending tell. Any value above zero means a tell is running, and zero means
     * idle.
     */
    private int tellTicksLeft;
    /**
     * Action to run when the countdown reaches zero. It is cleared when it fires or is cancelled.
     */
    @Nullable
    private Runnable afterTell;

    protected GreedEntity(EntityType<? extends GreedEntity> type, Level level) {
        super((EntityType<? extends Monster>) type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Every mob starts as a non-keyholder until makeKeyholder is called or saved data says
        // otherwise.
        this.f_19804_.m_135372_(KEYHOLDER, false);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The tag is written only for keyholders. When the tag is missing on load, the flag reads
        // back as false.
        if (this.isKeyholder()) {
            tag.m_128379_(KEYHOLDER_TAG, true);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Loading restores only the flag, not the health bonus or full heal done by
        // applyKeyholderHealth.
        this.f_19804_.m_135381_(KEYHOLDER, tag.m_128471_(KEYHOLDER_TAG));
    }

    public boolean isKeyholder() {
        return this.f_19804_.m_135370_(KEYHOLDER);
    }

    /** Marks this mob as the keyholder. */
    public void makeKeyholder() {
        // Changes only the flag. The health bonus needs a separate call to applyKeyholderHealth.
        this.f_19804_.m_135381_(KEYHOLDER, true);
    }

    /** Adds the keyholder health bonus once and heals the mob to full. */
    public void applyKeyholderHealth() {
        AttributeInstance maxHealth = this.m_21051_(Attributes.f_22276_);
        // MULTIPLY_TOTAL with 1.0 doubles max health. For example, a base of 20 becomes 20 × (1 +
        // 1.0) = 40.
        if (maxHealth != null && maxHealth.m_22111_(KEYHOLDER_HEALTH_ID) == null) {
            maxHealth.m_22125_(new AttributeModifier(
                KEYHOLDER_HEALTH_ID,
                "Keyholder",
                KEYHOLDER_EXTRA_HEALTH_SHARE,
                AttributeModifier.Operation.MULTIPLY_TOTAL
            ));
        }
        // Runs even when the bonus was already present, so each call heals the mob back to full.
        this.m_21153_(this.m_21233_());
    }

    /** Which Greed faction this mob belongs to. */
    public abstract GreedNatives.Faction getFaction();

    protected boolean isAcidFaction() {
        return this.getFaction() == GreedNatives.Faction.ACID;
    }

    /** Whether this mob's pixel bursts use the acid palette. */
    protected boolean usesAcidPixels() {
        return this.isAcidFaction();
    }

    /**
     * Sends a small floor burst ahead of the mob along its flat facing, or at its feet when it faces
     * straight up or down.
     */
    protected void sendStrikePuff(double reach, float radius) {
        Vec3 facing = this.m_20154_();
        Vec3 flatFacing = new Vec3(facing.f_82479_, 0.0, facing.f_82481_);
        // A near-zero flat length means the mob faces almost straight up or down, and normalising
        // it would be unstable, so the burst falls at the feet. Otherwise a reach of 5 puts the
        // burst 3 blocks ahead.
        Vec3 offset = flatFacing.m_82556_() < 1.0e-4 ? Vec3.f_82478_ : flatFacing.m_82541_().m_82490_(reach * STRIKE_PUFF_REACH_SHARE);
        this.sendGroundPuff(this.m_20182_().m_82549_(offset), radius, STRIKE_PUFF_PIXEL_COUNT);
    }

    /** Sends a pixel burst at the given floor point; server side only. */
    public void sendGroundPuff(Vec3 floorCenter, float radius, int pixelCount) {
        // On a client this does nothing, so callers may invoke it from shared code.
        if (this.f_19853_ instanceof ServerLevel server) {
            GreedPixelBurstMessage.sendGroundPuff(server, floorCenter, this.usesAcidPixels(), pixelCount, radius);
        }
    }

    /**
     * The floor telegraph layer for this mob, built lazily on first use. Only available on the server.
     */
    public GreedMobFloor floor() {
        // Callers must check the side first. Asking on a client throws instead of returning null.
        if (!(this.f_19853_ instanceof ServerLevel server)) {
            throw new IllegalStateException("Greed mob floor telegraphs only exist on the server, asked by " + this.m_6095_().getRegistryName());
        }

        // Built once and reused until the mob is removed, so all of this mob's telegraphs share
        // one BossFloor.
        if (this.floor == null) {
            this.floor = new GreedMobFloor(this, server);
        }

        return this.floor;
    }

    /**
     * Starts a tell: shows a gathering ring and plays the tell sound, then runs the action after the
     * given number of ticks if the mob is still alive.
     */
    protected void startAfterTell(int tellTicks, Runnable action) {
        // A new tell overwrites any pending one, and the earlier action is dropped without
        // running.
        this.tellTicksLeft = tellTicks;
        this.afterTell = action;

        // The countdown is set on both sides, but the ring and sound come only from the server,
        // which sends them to clients.
        if (this.f_19853_ instanceof ServerLevel server) {
            GreedPixelBurstMessage.sendGatheringRing(server, this.m_20182_(), this.usesAcidPixels(), TELL_RING_PIXEL_COUNT, TELL_RING_RADIUS);

            RuneBossSoundCue tell = RuneBossSoundCue.BLADE_HISS;
            server.m_6263_(null, this.m_20185_(), this.m_20186_() + TELL_SOUND_HEIGHT, this.m_20189_(), tell.getSoundEvent(), SoundSource.HOSTILE, tell.getVolume(), tell.getPitch());
        }
    }

    /**
     * How far ahead, along the given flat horizontal direction, the mob can move before terrain stops
     * it, capped at maxDistance.
     *
     * <p>Rays are cast at shin height and high up the hitbox; the shorter result wins. The half-width is
     * added to the ray length and subtracted from the hit distance, so the result is where the middle of
     * the body can stand.
     */
    public double clearDistanceAhead(Vec3 flatDirection, double maxDistance) {
        double halfWidth = this.m_20205_() / 2.0;
        double clear = this.clearDistanceAt(CLEAR_PATH_LOW_HEIGHT, flatDirection, maxDistance, halfWidth);
        // Both rays run ahead, and the nearer obstacle wins. For example, if the low ray clears 3
        // blocks and the high ray 5, the result is 3.
        return Math.min(clear, this.clearDistanceAt(this.m_20206_() * CLEAR_PATH_HIGH_SHARE, flatDirection, maxDistance, halfWidth));
    }

    private double clearDistanceAt(double height, Vec3 flatDirection, double maxDistance, double halfWidth) {
        Vec3 from = this.m_20182_().m_82520_(0.0, height, 0.0);
        // The ray is lengthened by the half-width so a wall just past maxDistance still limits the
        // body's front edge. For example, with maxDistance 4 and half-width 0.3, the ray is 4.3
        // long.
        Vec3 to = from.m_82549_(flatDirection.m_82490_(maxDistance + halfWidth));
        // Fluids are ignored; only colliding blocks stop the path.
        HitResult hit = this.f_19853_.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            // With no hit, the full requested distance is returned, never more.
            return maxDistance;
        }
        // A hit 2.3 blocks out gives 2.0. A hit closer than the half-width clamps to 0, and the
        // result never exceeds maxDistance.
        return Math.max(0.0, Math.min(maxDistance, hit.m_82450_().m_82554_(from) - halfWidth));
    }

    public boolean isTelling() {
        return this.tellTicksLeft > 0;
    }

    /** Drops a pending tell without acting on it. */
    protected void cancelTell() {
        this.tellTicksLeft = 0;
        this.afterTell = null;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        // Counts down only on the server. The above-zero guard keeps the counter from going
        // negative, so a tell started with zero or fewer ticks never fires. A tell of 10 runs on
        // the tenth AI step.
        if (!this.f_19853_.f_46443_ && this.tellTicksLeft > 0 && --this.tellTicksLeft == 0) {
            Runnable action = this.afterTell;
            // The action is cleared before it runs, so it may start a follow-up tell without that
            // new action being wiped afterwards.
            this.afterTell = null;

            // A mob that died during the countdown drops the action.
            if (action != null && this.m_6084_()) {
                action.run();
            }
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // A local copy of the field. The floor only exists on the server, so clients skip its
        // tick.
        GreedMobFloor mobFloor = this.floor;
        if (mobFloor != null) {
            mobFloor.tick();
        }

        // The per-entity offset staggers motes so mobs do not pulse together. A live mob tries
        // once every 5 ticks, and the density roll can still skip that try.
        if (this.m_6084_() && (this.f_19797_ + this.m_142049_()) % AMBIENT_MOTE_INTERVAL_TICKS == 0
            && VaultParticleDensity.rollMobAmbientParticle(this.f_19853_)) {
            // The mote method itself checks for a client level before spawning anything.
            this.spawnAmbientMote();
        }
    }

    @Override
    public void m_6667_(DamageSource damageSource) {
        super.m_6667_(damageSource);
        // A mob that dies mid-tell must not act on it.
        this.cancelTell();

        GreedMobFloor mobFloor = this.floor;
        if (mobFloor != null) {
            // Death cancels the live telegraphs, but the floor object is kept until the mob is
            // removed.
            mobFloor.cancelAll();
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // The floor is cleared and dropped before the base removal, so a later floor() call would
        // build a fresh one.
        GreedMobFloor mobFloor = this.floor;
        if (mobFloor != null) {
            mobFloor.clear();
            this.floor = null;
        }

        super.m_142687_(reason);
    }

    @OnlyIn(Dist.CLIENT)
    private void spawnAmbientMote() {
        // Motes appear only on a client, for visible mobs, with the particle setting at ALL.
        if (this.f_19853_ instanceof ClientLevel clientLevel && !this.m_20145_() && Minecraft.m_91087_().f_91066_.f_92073_ == ParticleStatus.ALL) {
            double halfWidth = this.m_20205_() / 2.0;
            double x = this.m_20185_() + (this.f_19796_.nextDouble() * 2.0 - 1.0) * halfWidth;
            double z = this.m_20189_() + (this.f_19796_.nextDouble() * 2.0 - 1.0) * halfWidth;
            // For a half-width of 0.3, the mote starts within ±0.3 of the centre horizontally and
            // 0.05 to 0.4 blocks above the feet.
            double y = this.m_20186_() + 0.05 + this.f_19796_.nextDouble() * AMBIENT_MOTE_MAX_START_HEIGHT;
            GreedDripParticle.spawnRisingMote(clientLevel, x, y, z, this.usesAcidPixels());
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Shared defaults. Subclasses that reuse this builder get 20 max health, which becomes 40
        // for a keyholder.
        return m_33035_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22281_, 3.0)
                .m_22268_(Attributes.f_22277_, 16.0);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win when goals compete, so moving towards the target takes precedence over
        // looking around.
        this.f_21345_.m_25352_(2, new MoveTowardsTargetGoal(this, 1.0, 32.0F));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Targeting goals are added last, through a hook that subclasses can override.
        this.addBehaviourGoals();
    }

    /** Targeting goals: retaliate when hurt, otherwise go for the nearest visible player. */
    protected void addBehaviourGoals() {
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // Every Greed mob is allied with every other whatever its faction, so canHitTarget and
        // floor hits always skip them.
        if (entity == this) {
            return true;
        }

        if (entity instanceof GreedEntity) {
            return true;
        }

        return super.m_7307_(entity);
    }

    /** Whether this mob may hit the given entity: alive, not itself and not an ally. */
    protected boolean canHitTarget(LivingEntity entity) {
        // Fails for itself, for dead entities and for allies, including every other Greed mob.
        return entity != this && entity.m_6084_() && !this.m_7307_(entity);
    }

    public AnimationFactory getFactory() {
        return this.factory;
    }

    /**
     * Tick count exposed for GeckoLib's animation ticking.
     */
    public int tickTimer() {
        return this.f_19797_;
    }

    public abstract void registerControllers(AnimationData data);

    /**
     * Immunity is fixed, and set requests are ignored.
     */
    @Override
    public void setImmunity(ModifierPredicate immunity) {
    }

    @Override
    public ModifierPredicate getImmunity() {
        // Always returns the TRUE predicate, whichever immunity was requested.
        return ModifierPredicate.TRUE;
    }
}
