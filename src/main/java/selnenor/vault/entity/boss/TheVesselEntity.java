/*
 * Runs a boss mob whose fight logic lives mostly in an attached VesselFight, while the entity
 * keeps synced visual state and the attacks started by its handlers. The server writes the dormant
 * flag, tether id, exposed/staggered flags and the animation name, speed, blend and serial into
 * synced data; the client reads them, and the GeckoLib controller reloads an animation only when
 * the serial changes. While a fight is attached, each lowering of health is turned into an exact
 * amount, clamped to a floor and reported to the fight. Player damage is also scaled by a Forge
 * event. Stagger-source effects are passed to the fight instead of being applied. After the
 * superclass tick, each server tick counts down cooldowns, ticks the lazily built dash, storm and
 * punish handlers, and lands melee hits.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.client.render.vessel.VesselFightEffects;
import selnenor.vault.entity.boss.fight.BossRangedFalloff;
import selnenor.vault.entity.boss.fight.BossStagger;
import selnenor.vault.entity.boss.fight.RangedFalloffBoss;
import selnenor.vault.entity.boss.fight.StaggerableBoss;
import selnenor.vault.entity.boss.vessel.VesselFight;
import selnenor.vault.entity.boss.vessel.VesselSoundCue;
import selnenor.vault.init.ModEffects;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.CombatEntry;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.PlayState;
import software.bernie.geckolib3.core.builder.AnimationBuilder;
import software.bernie.geckolib3.core.builder.ILoopType;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

/**
 * "The Vessel" boss. While dormant it does not move and cannot be hurt.
 */
@Mod.EventBusSubscriber
public class TheVesselEntity extends Monster implements StaggerableBoss, IAnimatable, RangedFalloffBoss {
    /**
     * Client-side copy of the dormant flag; on the server isDormant reads dormantServer instead,
     * and setDormant writes both.
     */
    private static final EntityDataAccessor<Boolean> DORMANT = SynchedEntityData.m_135353_(TheVesselEntity.class,
            EntityDataSerializers.f_135035_);
    /**
     * Tether target as an entity id, 0 until setTetherTargetId is called.
     */
    private static final EntityDataAccessor<Integer> TETHER_TARGET_ID = SynchedEntityData.m_135353_(TheVesselEntity.class,
            EntityDataSerializers.f_135028_);
    /**
     * The four animation entries are written together by playFightAnimation, and the client reads
     * name, speed and blend only at the moment it sees ANIMATION_SERIAL change.
     */
    private static final EntityDataAccessor<String> ANIMATION_NAME = SynchedEntityData.m_135353_(TheVesselEntity.class,
            EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> ANIMATION_SPEED = SynchedEntityData.m_135353_(TheVesselEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> ANIMATION_BLEND_TICKS = SynchedEntityData.m_135353_(TheVesselEntity.class,
            EntityDataSerializers.f_135028_);
    /**
     * Raised by one on every play request, so asking for the same name twice still restarts it on
     * the client.
     */
    private static final EntityDataAccessor<Integer> ANIMATION_SERIAL = SynchedEntityData.m_135353_(TheVesselEntity.class,
            EntityDataSerializers.f_135028_);
    /**
     * EXPOSED and STAGGERED are only written together, through setFightVisuals.
     */
    private static final EntityDataAccessor<Boolean> EXPOSED = SynchedEntityData.m_135353_(TheVesselEntity.class,
            EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> STAGGERED = SynchedEntityData.m_135353_(TheVesselEntity.class,
            EntityDataSerializers.f_135035_);
    /**
     * Absolute health floor during a fight, used when lowestHealthShare times max health comes out
     * smaller.
     */
    private static final float LOWEST_HEALTH = 1.0F;
    private static final double EXTRA_STEP_HEIGHT = 0.4D;
    private static final String IDLE_ANIMATION = "idle";
    /**
     * These names loop; any other name holds its last frame once it ends.
     */
    private static final Set<String> LOOPING_ANIMATIONS = Set.of("idle", "walk", "run");
    /**
     * Static cache shared by every vessel, filled lazily by animationFor and keyed by animation
     * name.
     */
    private static final Map<String, AnimationBuilder> ANIMATIONS = new HashMap<>();

    private final AnimationFactory factory = GeckoLibUtil.createFactory(this);
    /**
     * Dormant state as seen by the server, saved under "Dormant".
     */
    private boolean dormantServer;
    /** Retained legacy tick counter. Negative = legacy fight not started. */
    private int legacyFightElapsedTicks = -1;

    private static final float DAMAGE_SCALE_BASE = 1.2f; // Multiplied by itself each minute.
    private static final float DAMAGE_SCALE_BASE_AGGRESSIVE = 1.35f;
    // After how many minutes (amount of damage scale base multiplications) the aggressive base takes over
    private static final double DAMAGE_SCALE_THRESHOLD_MINUTES = 5;

    /** Fight controller driving this boss, if any. */
    @Nullable private VesselFight fight;
    /**
     * Last combat entry whose damage was taken as exact, so the same entry is never credited
     * twice.
     */
    @Nullable private CombatEntry lastAppliedCombatEntry;
    /**
     * Starts at -1 while the synced serial starts at 0, so the first controller call always loads
     * the idle animation.
     */
    private int seenAnimationSerial = -1;

    public TheVesselEntity(EntityType<TheVesselEntity> entityType, Level level) {
        super(entityType, level);
        // No experience drop.
        this.f_21364_ = 0;
    }

    /**
     * The chain ends by adding EXTRA_STEP_HEIGHT to Forge's step height addition attribute.
     */
    public static AttributeSupplier.Builder createAttributes() {
        // Very high base HP; prepareForGreedTier re-scales it.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 10_000_000.0D)
                .m_22268_(Attributes.f_22277_, 90.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22281_, 24.0D)
                .m_22268_(Attributes.f_22284_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(ForgeMod.STEP_HEIGHT_ADDITION.get(), EXTRA_STEP_HEIGHT);
    }

    // No AI goals.
    @Override
    protected void m_8099_() {
    }

    /**
     * Superclass entries are defined first, then each accessor gets its default: idle at speed 1
     * with no blend, serial 0, tether 0 and every flag false.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DORMANT, false);
        this.f_19804_.m_135372_(TETHER_TARGET_ID, 0);
        this.f_19804_.m_135372_(ANIMATION_NAME, IDLE_ANIMATION);
        this.f_19804_.m_135372_(ANIMATION_SPEED, 1.0F);
        this.f_19804_.m_135372_(ANIMATION_BLEND_TICKS, 0);
        this.f_19804_.m_135372_(ANIMATION_SERIAL, 0);
        this.f_19804_.m_135372_(EXPOSED, false);
        this.f_19804_.m_135372_(STAGGERED, false);
    }

    /** Sets max and current health to the given value. */
    public void prepareForGreedTier(double maxHealth) {
        // The health attribute may be missing; current health is still set below.
        AttributeInstance health = this.m_21051_(Attributes.f_22276_);
        if (health != null) {
            health.m_22100_(maxHealth);
        }
        // Calls the superclass setter directly, which skips this class's override, so a fight is
        // never credited with this change.
        super.m_21153_((float) maxHealth);
    }

    /** The fight behavior controller when the Greed vessel is active. */
    @Nullable
    public VesselFight getFight() {
        return this.fight;
    }

    /**
     * Once a fight is set, player damage, health loss, kills and stagger effects all go through
     * it; with null they fall back to the plain paths shown below.
     */
    public void setFight(@Nullable VesselFight fight) {
        this.fight = fight;
    }

    public int getTetherTargetId() {
        return this.f_19804_.m_135370_(TETHER_TARGET_ID);
    }

    public void setTetherTargetId(int id) {
        this.f_19804_.m_135381_(TETHER_TARGET_ID, id);
    }

    public boolean isExposedVisual() {
        return this.f_19804_.m_135370_(EXPOSED);
    }

    public boolean isStaggeredVisual() {
        return this.f_19804_.m_135370_(STAGGERED);
    }

    public void setFightVisuals(boolean exposed, boolean staggered) {
        this.f_19804_.m_135381_(EXPOSED, exposed);
        this.f_19804_.m_135381_(STAGGERED, staggered);
    }

    /** Bumping the serial tells the client controller to start the new animation. */
    public void playFightAnimation(String name, float speed, int blendTicks) {
        this.f_19804_.m_135381_(ANIMATION_NAME, name);
        this.f_19804_.m_135381_(ANIMATION_SPEED, speed);
        this.f_19804_.m_135381_(ANIMATION_BLEND_TICKS, blendTicks);
        // Read-then-write on the server; the new value only needs to differ from the one the
        // client last saw.
        this.f_19804_.m_135381_(ANIMATION_SERIAL, this.f_19804_.m_135370_(ANIMATION_SERIAL) + 1);
    }

    private float getLegacyDamageMultiplier() {
        // Twenty ticks a second, so 1200 ticks is one minute; a negative counter counts as zero
        // and gives a multiplier of 1. Fractional minutes give fractional powers, so the factor
        // grows a little every tick.
        double minutesElapsed = Math.max(0, this.legacyFightElapsedTicks) / (20.0D * 60.0D);
        if (minutesElapsed <= DAMAGE_SCALE_THRESHOLD_MINUTES) {
            // Example: 3600 ticks is 3 minutes, and 1.2 to the third power is 1.728.
            return (float) Math.pow(DAMAGE_SCALE_BASE, minutesElapsed);
        }
        // Example: 8400 ticks is 7 minutes, so 1.2 to the fifth power (2.48832) times 1.35 squared
        // (1.8225) gives about 4.535.
        double baseMultiplier = Math.pow(DAMAGE_SCALE_BASE, DAMAGE_SCALE_THRESHOLD_MINUTES);
        double extraMinutes = minutesElapsed - DAMAGE_SCALE_THRESHOLD_MINUTES;
        return (float) (baseMultiplier * Math.pow(DAMAGE_SCALE_BASE_AGGRESSIVE, extraMinutes));
    }

    public float getLegacyScaledDamage(float baseDamage) {
        return baseDamage * this.getLegacyDamageMultiplier();
    }

    /** Damage of the handler-driven attacks, scaled like the legacy fight. */
    public float getScaledDamage(float baseDamage) {
        // Uses the same curve as the legacy fight, driven by legacyFightElapsedTicks.
        return this.getLegacyScaledDamage(baseDamage);
    }

    // Handler-driven attacks (dash, lightning storm, runaway punish and plain melee). They run only
    // when something starts them; the vessel registers no goal that does.
    private static final double ATTACK_REACH = 3.0D;
    /**
     * A strike lasts 20 ticks, its hit lands when the counter has fallen to 10, and a 20-tick
     * cooldown follows.
     */
    private static final int MELEE_ATTACK_TICKS = 20;
    private static final int MELEE_HIT_TICK = 10;
    private static final int MELEE_COOLDOWN_TICKS = 20;
    /**
     * Set by startRunawayClap and counted down one per server tick.
     */
    private static final int TELEPORT_COOLDOWN_TICKS = 100;
    private static final String[] MELEE_ANIMATIONS = {"attack_combo", "attack_combo_2", "spin_attack"};

    /**
     * An empty string means no named attack is running.
     */
    private String currentAttack = "";
    private int meleeAttackTicks;
    private int meleeCooldown;
    private int teleportCooldown;
    @Nullable private ServerPlayer stunnedPlayer;
    @Nullable private VesselDashHandler dashHandler;
    @Nullable private VesselLightningStormHandler lightningStormHandler;
    @Nullable private RunawayPunishHandler runawayPunishHandler;

    /**
     * Each handler stays null until first asked for, so tickHandlerAttacks and isAttacking skip
     * handlers that never started.
     */
    private VesselDashHandler dashHandler() {
        if (this.dashHandler == null)
            this.dashHandler = new VesselDashHandler(this);
        return this.dashHandler;
    }

    private VesselLightningStormHandler lightningStormHandler() {
        if (this.lightningStormHandler == null)
            this.lightningStormHandler = new VesselLightningStormHandler(this);
        return this.lightningStormHandler;
    }

    private RunawayPunishHandler runawayPunishHandler() {
        if (this.runawayPunishHandler == null)
            this.runawayPunishHandler = new RunawayPunishHandler(this);
        return this.runawayPunishHandler;
    }

    /** Names the running attack and plays its animation; an empty name ends it and goes back to idle. */
    public void setCurrentAttack(String attack) {
        // Null is stored as an empty string so later isEmpty checks never see null.
        this.currentAttack = attack == null ? "" : attack;
        // A 2-tick blend at normal speed; an empty name plays idle.
        this.playFightAnimation(this.currentAttack.isEmpty() ? IDLE_ANIMATION : this.currentAttack, 1.0F, 2);
    }

    public String getCurrentAttack() {
        return this.currentAttack;
    }

    public boolean isAttacking() {
        // A null handler counts as inactive; any running counter, name or handler blocks new melee
        // and teleports.
        return !this.currentAttack.isEmpty() || this.meleeAttackTicks > 0
                || (this.dashHandler != null && this.dashHandler.isActive())
                || (this.lightningStormHandler != null && this.lightningStormHandler.isActive())
                || (this.runawayPunishHandler != null && this.runawayPunishHandler.isActive());
    }

    /** Turns body and head to the player at once. */
    public void faceTarget(@Nullable Player target) {
        if (target == null)
            return;
        double dx = target.m_20185_() - this.m_20185_();
        double dz = target.m_20189_() - this.m_20189_();
        // atan2 of dz and dx gives the angle from +X in degrees, minus 90 for the yaw; for a
        // player straight along +Z, atan2 is 90 degrees and the yaw is 0.
        float yaw = (float) (net.minecraft.util.Mth.m_14136_(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        // The yaw goes through both setters and straight into the three fields, so every rotation
        // value holds the same angle in this tick.
        this.m_146922_(yaw);
        this.m_5616_(yaw);
        this.f_20883_ = yaw;
        this.f_20884_ = yaw;
        this.f_19859_ = yaw;
    }

    public double getAttackReach() {
        return ATTACK_REACH;
    }

    public boolean canStartMeleeAttack() {
        return this.meleeCooldown <= 0 && !this.isAttacking();
    }

    public void startMeleeAttack() {
        // Picks one of the three strikes with equal chance.
        this.startSpecificMeleeAttack(MELEE_ANIMATIONS[this.f_19796_.nextInt(MELEE_ANIMATIONS.length)]);
    }

    /** Plays the named strike and hits what stands in reach halfway through it. */
    public void startSpecificMeleeAttack(String animation) {
        // The counter is set first; tickHandlerAttacks counts it down and ends the strike when it
        // reaches zero.
        this.meleeAttackTicks = MELEE_ATTACK_TICKS;
        // Turns to face the target only when it is a Player; the strike still starts otherwise.
        if (this.m_5448_() instanceof Player player)
            this.faceTarget(player);
        this.setCurrentAttack(animation);
    }

    public boolean canStartTeleport() {
        return this.teleportCooldown <= 0 && !this.isAttacking();
    }

    /** Claps, vanishes and comes back in front of a target that ran off; repeated running may be punished. */
    public void startRunawayClap() {
        // With no player target nothing happens and the cooldown is not set.
        if (!(this.m_5448_() instanceof Player player))
            return;
        this.teleportCooldown = TELEPORT_COOLDOWN_TICKS;
        // The effect plays at the old spot, the vessel moves, then the effect plays again at the
        // new spot.
        this.playVoidDisappearEffect(this.m_20182_());
        this.teleportInFrontOfPlayer(player, 2.5D);
        this.playVoidDisappearEffect(this.m_20182_());
        RunawayPunishHandler punish = this.runawayPunishHandler();
        punish.recordTeleport();
        // When the punish handler's start returns false, the clap falls back to an immediate
        // attack_combo strike.
        if (!punish.start())
            this.startSpecificMeleeAttack("attack_combo");
    }

    public boolean tryDashAttack() {
        return this.dashHandler().start();
    }

    public void forceSpellLightningStorm() {
        this.lightningStormHandler().forceStart();
    }

    /** Places the vessel the given distance in front of the player, along the player's horizontal look. */
    public void teleportInFrontOfPlayer(Player player, double distance) {
        Vec3 look = player.m_20154_();
        // Only the horizontal part of the look vector is kept, so pitch never moves the vessel up
        // or down.
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Looking straight up or down leaves a near-zero vector, and +Z is used instead; otherwise
        // it is normalized to length 1.
        flat = flat.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.m_82541_();
        // Keeps the player's Y, so a distance of 2.5 with a look along +X lands 2.5 blocks east at
        // the same height.
        this.m_6021_(player.m_20185_() + flat.f_82479_ * distance, player.m_20186_(),
                player.m_20189_() + flat.f_82481_ * distance);
        this.faceTarget(player);
    }

    public void playVoidDisappearEffect(Vec3 pos) {
        // Runs only on a server level; on the client the call does nothing. It sends 40 particles
        // spread around a point one block above pos.
        if (this.f_19853_ instanceof net.minecraft.server.level.ServerLevel level) {
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123789_, pos.f_82479_, pos.f_82480_ + 1.0D,
                    pos.f_82481_, 40, 0.5D, 1.0D, 0.5D, 0.1D);
            level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, net.minecraft.sounds.SoundEvents.f_11852_,
                    net.minecraft.sounds.SoundSource.HOSTILE, 1.0F, 0.6F);
        }
    }

    /** Holds the player in place until released. */
    public void stunPlayer(ServerPlayer player) {
        // Only one player is held at a time: any earlier one is released before the new one's flag
        // is set.
        this.releaseStunnedPlayer();
        this.stunnedPlayer = player;
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
    }

    public void releaseStunnedPlayer() {
        if (this.stunnedPlayer != null) {
            this.stunnedPlayer.m_20242_(false);
            // Undoing the hold also zeroes the released player's f_19789_ before the reference is
            // dropped.
            this.stunnedPlayer.f_19789_ = 0.0F;
            this.stunnedPlayer = null;
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Releases first so a held player does not keep the flag after the vessel is gone.
        this.releaseStunnedPlayer();
        super.m_142687_(reason);
    }

    /**
     * Server only, once per tick after the superclass tick: cooldowns, then the held-player check,
     * then each started handler's cooldown and tick, then the melee counter.
     */
    private void tickHandlerAttacks() {
        if (this.meleeCooldown > 0)
            this.meleeCooldown--;
        if (this.teleportCooldown > 0)
            this.teleportCooldown--;
        // A held player who no longer passes m_6084_ is released, so the reference does not
        // outlive them.
        if (this.stunnedPlayer != null && !this.stunnedPlayer.m_6084_())
            this.releaseStunnedPlayer();
        if (this.dashHandler != null) {
            this.dashHandler.tickCooldown();
            this.dashHandler.tick();
        }
        if (this.lightningStormHandler != null) {
            this.lightningStormHandler.tickCooldown();
            this.lightningStormHandler.tick();
        }
        if (this.runawayPunishHandler != null) {
            this.runawayPunishHandler.tickCooldown();
            this.runawayPunishHandler.tick();
        }
        if (this.meleeAttackTicks > 0) {
            this.meleeAttackTicks--;
            // The counter starts at 20 and the first tick makes it 19, so it equals 10 on the
            // tenth tick after the start.
            if (this.meleeAttackTicks == MELEE_ATTACK_TICKS - MELEE_HIT_TICK) {
                double reach = this.getAttackReach();
                // Search box is the vessel's bounds grown by the reach; players for whom m_5833_
                // or m_7500_ is true are filtered out.
                for (Player player : this.f_19853_.m_6443_(Player.class, this.m_142469_().m_82400_(reach),
                        p -> !p.m_5833_() && !p.m_7500_())) {
                    // Squared distance is compared with reach squared plus the player's m_20205_,
                    // for example 9 plus that value at a reach of 3.
                    if (this.m_20280_(player) <= reach * reach + player.m_20205_())
                        this.m_7327_(player);
                }
            }
            // On the last tick the cooldown starts and the animation goes back to idle.
            if (this.meleeAttackTicks == 0) {
                this.meleeCooldown = MELEE_COOLDOWN_TICKS;
                this.setCurrentAttack("");
            }
        }
    }

    public boolean isDormant() {
        // The server answers from its own field; clients read the synced flag.
        if (!this.f_19853_.f_46443_)
            return this.dormantServer;
        return this.f_19804_.m_135370_(DORMANT);
    }

    public void setDormant(boolean dormant) {
        this.dormantServer = dormant;
        this.f_19804_.m_135381_(DORMANT, dormant);
    }

    /**
     * FightElapsedTicks is only written once the counter has started, so loading without it
     * restores -1.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Dormant", this.dormantServer);
        if (this.legacyFightElapsedTicks >= 0)
            tag.m_128405_("FightElapsedTicks", this.legacyFightElapsedTicks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.legacyFightElapsedTicks = tag.m_128441_("FightElapsedTicks")
                ? tag.m_128451_("FightElapsedTicks") : -1;
        // A tag without Dormant keeps the current value; setDormant also updates the synced flag
        // for clients.
        if (tag.m_128441_("Dormant"))
            this.setDormant(tag.m_128471_("Dormant"));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // After the superclass tick, f_20883_ takes the current yaw and f_20884_ takes f_19859_.
        this.f_20883_ = this.m_146908_();
        this.f_20884_ = this.f_19859_;

        if (this.f_19853_.f_46443_) {
            VesselFightEffects.vesselTick(this);
        } else if (this.legacyFightElapsedTicks >= 0 && !this.isDormant()) {
            this.legacyFightElapsedTicks++;
        }
        if (!this.f_19853_.f_46443_)
            this.tickHandlerAttacks();
    }

    @Override
    public void m_8107_() {
        // While dormant, f_20891_ is zeroed and the superclass call is skipped entirely.
        if (this.isDormant()) {
            this.f_20891_ = 0;
            return;
        }
        // Cancel horizontal motion so the vessel never slides sideways; vertical
        // motion passes through untouched.
        Vec3 motion = this.m_20184_();
        if (motion.f_82479_ != 0.0D || motion.f_82481_ != 0.0D)
            this.m_20334_(0.0D, motion.f_82480_, 0.0D);
        super.m_8107_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Dormant: untouchable.
        if (this.isDormant())
            return false;
        // Only the void, or players while the fight accepts damage, can hurt it.
        if (source == DamageSource.f_19317_)
            return super.m_6469_(source, amount);
        // A player-caused source needs both an attached fight and its canTakeDamage; since the
        // dormant check comes first, even the void does nothing while dormant.
        if (source.m_7639_() instanceof Player && this.fight != null && this.fight.canTakeDamage())
            return super.m_6469_(source, amount);
        return false;
    }

    /** Outgoing player damage is scaled on the event so it applies to every weapon. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void applyFightDamageMultiplier(LivingDamageEvent event) {
        // Static Forge listener; HIGHEST priority runs it before lower-priority listeners see the
        // amount. Vessels without a fight are left alone.
        if (!(event.getEntityLiving() instanceof TheVesselEntity vessel) || vessel.fight == null)
            return;
        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof Player))
            return;
        // Example: 10 damage with a fight multiplier of 1.5 reaches the vessel as 15.
        event.setAmount(event.getAmount() * vessel.fight.damageMultiplier());
        // Record the attacker with the fight.
        vessel.fight.noteAttacker(attacker.m_142081_());
    }

    @Override
    @Nullable
    public BossRangedFalloff getRangedFalloff() {
        // No falloff rules apply without a fight.
        return this.fight == null ? null : this.fight.getRules().getRangedFalloff();
    }

    /** Health loss during a fight is tracked exactly by the fight object. */
    @Override
    public void m_21153_(float health) {
        // Clients and fightless vessels set health directly.
        if (this.f_19853_.f_46443_ || this.fight == null) {
            super.m_21153_(health);
            return;
        }
        // The entity keeps its float health for rendering and vanilla code, while the fight
        // keeps the exact double value.
        double damage = this.exactDamageOfHealthChange(this.m_21223_(), health);
        // Healing or no change passes straight through, and the fight's exact health is left as it
        // was.
        if (damage <= 0.0D) {
            super.m_21153_(health);
            return;
        }

        double maxHealth = this.m_21233_();
        // The loss is taken from the fight's exact double health, not from the float value.
        double healthBefore = this.fight.getExactHealth();
        double requestedHealth = healthBefore - damage;
        double lowestHealth = Math.max(LOWEST_HEALTH,
                this.fight.lowestHealthShare() * maxHealth);
        // Example: max 1000, exact health 300, share 0.25 gives a floor of 250; a 100 hit asks for
        // 200 but stops at 250, 50 is credited, and onHealthLost gets 0.3, 0.25 and 0.2.
        double healthAfter = Math.max(requestedHealth, lowestHealth);
        super.m_21153_((float) healthAfter);
        this.fight.setExactHealth(healthAfter);
        this.fight.creditDamageToAttacker(healthBefore - healthAfter);
        this.fight.onHealthLost(healthBefore / maxHealth, healthAfter / maxHealth,
                requestedHealth / maxHealth);
    }

    /** Uses the latest unconsumed combat entry's damage when it matches this health change,
     *  otherwise the plain health difference. */
    private double exactDamageOfHealthChange(float healthBefore, float requestedHealth) {
        // Near 10,000,000 a float step is 1.0, so a small hit can barely move float health, and
        // the difference of two floats loses its size.
        CombatEntry entry = this.m_21231_().m_146698_();
        // Both stored health values must match this change exactly, and the entry must not be the
        // one already used.
        if (entry != null && entry != this.lastAppliedCombatEntry
                && entry.m_146685_() == healthBefore && entry.m_146686_() == requestedHealth) {
            // Marks the entry as used, so a later change with the same values falls back to the
            // plain difference.
            this.lastAppliedCombatEntry = entry;
            return entry.m_19264_();
        }
        return (double) healthBefore - requestedHealth;
    }

    /** Death is owned by the fight; vanilla death never runs. */
    @Override
    public void m_6667_(DamageSource source) {
    }

    /** Kill is handed to the fight. */
    @Override
    public void m_6074_() {
        // With no fight attached this does nothing at all.
        if (this.fight != null)
            this.fight.forceKill();
    }

    // Stagger effects are not applied; they are passed to the fight instead.
    @Override
    public boolean m_147207_(MobEffectInstance effect, @Nullable Entity source) {
        // BossStagger maps the effect type to a stagger source; a non-null result is passed to the
        // fight and the effect is refused, even when no fight is attached.
        BossStagger.Source staggerSource = BossStagger.sourceOfEffect(effect.m_19544_());
        if (staggerSource != null) {
            if (this.fight != null)
                this.fight.onStaggerSource(staggerSource);
            return false;
        }
        return super.m_147207_(effect, source);
    }

    @Override
    public void onStaggerSource(BossStagger.Source source) {
        if (this.fight != null)
            this.fight.onStaggerSource(source);
    }

    @Override
    public double getStaggerBarShare() {
        // Zero when no fight is attached.
        return this.fight == null ? 0.0D : this.fight.getStagger().barShare();
    }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        MobEffect type = effect.m_19544_();
        // Only these effects can be applied.
        return type == ModEffects.GROW || type == ModEffects.SHRINK
                || type == ModEffects.VULNERABLE
                || type == MobEffects.f_19614_
                || type == ModEffects.NOVA_DOT;
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public void m_20254_(int seconds) {
    }

    @Override
    public boolean m_6060_() {
        return false;
    }

    @Override
    public boolean m_5825_() {
        return true;
    }

    /**
     * True for every source except the void and player-caused ones, which are the only two routes
     * m_6469_ passes to the superclass.
     */
    @Override
    public boolean m_6673_(DamageSource source) {
        if (source == DamageSource.f_19317_)
            return false;
        if (source.m_7639_() instanceof Player)
            return false;
        return true;
    }

    /**
     * Warning-and-taunt line sent as an actionbar message.
     */
    public static void sendBossWarning(ServerPlayer player, String taunt, String consequence) {
        // A space follows the taunt so the two coloured parts read as one line: the taunt in light
        // purple, the consequence in dark purple.
        MutableComponent warning = new TextComponent(taunt + " ")
                .m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE)
                .m_7220_(new TextComponent(consequence).m_130940_(net.minecraft.ChatFormatting.DARK_PURPLE));
        player.m_5661_(warning, true);
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_7998_(Entity entity, boolean force) {
        return false;
    }

    @Override
    public boolean m_6128_() {
        return true;
    }

    /**
     * On peaceful difficulty m_146870_ is called; otherwise f_20891_ is zeroed, as in the dormant
     * branch of m_8107_.
     */
    public void m_6043_() {
        if (this.f_19853_.m_46791_() == Difficulty.PEACEFUL) {
            this.m_146870_();
        } else {
            this.f_20891_ = 0;
        }
    }

    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public AABB m_6921_() {
        // Wider culling bounds horizontally.
        return super.m_6921_().m_82377_(2.0D, 0.0D, 2.0D);
    }

    public int m_8085_() {
        return 30;
    }

    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Nullable
    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return VesselSoundCue.HURT.getSoundEvent();
    }

    @Nullable
    @Override
    protected SoundEvent m_5592_() {
        return null;
    }

    @Override
    public void registerControllers(AnimationData data) {
        // The transition starts at 0 and is replaced from ANIMATION_BLEND_TICKS whenever the
        // serial changes.
        data.addAnimationController(new AnimationController<>(this, "FightController", 0.0f,
                this::fightAnimationController));
    }

    private PlayState fightAnimationController(AnimationEvent<TheVesselEntity> event) {
        AnimationController<TheVesselEntity> controller = event.getController();
        int serial = this.f_19804_.m_135370_(ANIMATION_SERIAL);
        // Acts only on a new serial, so steady frames keep the running animation instead of
        // reloading it each frame.
        if (serial != this.seenAnimationSerial) {
            this.seenAnimationSerial = serial;
            // Blend length is set and a reload is marked before the animation is set, so replaying
            // the current name still restarts with the requested blend.
            controller.transitionLengthTicks = this.f_19804_.m_135370_(ANIMATION_BLEND_TICKS);
            controller.markNeedsReload();
            controller.setAnimation(animationFor(this.f_19804_.m_135370_(ANIMATION_NAME)));
            controller.setAnimationSpeed(this.f_19804_.m_135370_(ANIMATION_SPEED));
        }
        return PlayState.CONTINUE;
    }

    private static AnimationBuilder animationFor(String name) {
        // Builds each name's animation once and reuses it, looping for idle, walk and run and
        // holding the last frame for the rest.
        return ANIMATIONS.computeIfAbsent(name, animationName -> new AnimationBuilder().addAnimation(animationName,
                LOOPING_ANIMATIONS.contains(animationName) ? ILoopType.EDefaultLoopTypes.LOOP
                        : ILoopType.EDefaultLoopTypes.HOLD_ON_LAST_FRAME));
    }

    @Override
    public AnimationFactory getFactory() {
        return this.factory;
    }
}
