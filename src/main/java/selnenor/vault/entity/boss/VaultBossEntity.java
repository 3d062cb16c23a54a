/*
 * Runs a boss that gathers traits by type and drives three rune abilities from its own ticking.
 * addTrait and readTraits fill the traits map. m_8119_ advances the shield and wave-blast timers
 * on the server and updates the boss bar, while m_6469_ and m_6475_ check the shield and revive
 * state. The save and load methods carry the traits, the stages and the revive count. Clients get
 * traits and stages by network messages to trackers when addTrait or setStages runs, and to each
 * player who starts tracking the boss.
 */
package selnenor.vault.entity.boss;

import selnenor.vault.entity.VaultBoss;
import selnenor.vault.entity.boss.goal.GolemDoubleHandRangedAttackGoal;
import selnenor.vault.entity.boss.goal.GroundSlamGoal;
import selnenor.vault.entity.boss.goal.NovaAttackGoal;
import selnenor.vault.entity.boss.goal.RetaliationGoal;
import selnenor.vault.entity.boss.trait.ITrait;
import selnenor.vault.entity.boss.trait.ModifierType;
import selnenor.vault.entity.boss.trait.RuneReviveTrait;
import selnenor.vault.entity.boss.trait.RuneShieldTrait;
import selnenor.vault.entity.boss.trait.RuneWaveBlastTrait;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundBossStagesMessage;
import selnenor.vault.network.message.ClientboundBossSyncTraitsMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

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
 * A vault boss with a boss bar, fight stages and traits. Traits (attack goals and the rune
 * abilities) are kept by type; a trait of a type the boss already has stacks onto it instead. The
 * traits are saved with the boss and synched to clients, which draw them above it.
 *
 * The rune abilities: a shield (every cooldown, shortened by haste, a ring of shield entities
 * orbits the boss for its duration and the boss takes no damage while one of them lives), a
 * revive (a killing blow leaves it at a share of its health and briefly invulnerable, as many
 * times as the trait allows) and a wave blast (every cooldown it hurts and throws back the players
 * within the radius).
 */
public abstract class VaultBossEntity extends VaultBossBaseEntity implements IAnimatable, VaultBoss {

    /**
     * readTraits rebuilds saved traits by type key through this map. Goal traits are built around
     * this boss; the rune traits take no arguments. A saved type missing here is dropped on load.
     * Map.of throws at class initialisation if two TYPE constants are equal.
     */
    private static final Map<String, Function<VaultBossEntity, ITrait>> TRAIT_FACTORIES = Map.of(
            RetaliationGoal.TYPE, RetaliationGoal::new,
            GroundSlamGoal.TYPE, GroundSlamGoal::new,
            NovaAttackGoal.TYPE, NovaAttackGoal::new,
            GolemDoubleHandRangedAttackGoal.TYPE, GolemDoubleHandRangedAttackGoal::new,
            RuneShieldTrait.TYPE, boss -> new RuneShieldTrait(),
            RuneReviveTrait.TYPE, boss -> new RuneReviveTrait(),
            RuneWaveBlastTrait.TYPE, boss -> new RuneWaveBlastTrait());
    /**
     * Shields spawned per ring, spaced evenly: with 4 their angles are 0, π/2, π and 3π/2 radians.
     */
    private static final int SHIELD_COUNT = 4;

    private final AnimationFactory factory = GeckoLibUtil.createFactory(this);
    private final ServerBossEvent bossInfo;
    /**
     * Holds one trait per type key; the insertion order decides the order writeTraits writes them
     * in.
     */
    private final Map<String, ITrait> traits = new LinkedHashMap<>();
    private int stage;
    private int totalStages;

    @Nullable
    private RuneShieldTrait shieldTrait;
    /**
     * Ids of the shield entities spawned for the current ring. The set is cleared when a ring
     * expires or a new one starts, and isShielded prunes dead or missing entities from it.
     */
    private final Set<UUID> activeShields = new HashSet<>();
    /**
     * Ticks left before the next ring may spawn. It starts at 0, so the first ring comes as soon
     * as the boss has a target.
     */
    private int shieldCooldown;
    /**
     * Ticks the current ring still lasts; any value above 0 means a ring is up.
     */
    private int shieldTicksLeft;
    @Nullable
    private RuneReviveTrait reviveTrait;
    /**
     * Revivals already spent; saved with the boss so a reload does not restore them.
     */
    private int revivesUsed;
    @Nullable
    private RuneWaveBlastTrait waveBlastTrait;
    private int waveBlastCooldown;

    protected VaultBossEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
        // The bar takes the name as it is at construction; m_6593_ and m_7378_ keep its title in
        // step afterwards.
        this.bossInfo = new ServerBossEvent(this.m_5446_(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 200.0D)
                .m_22268_(Attributes.f_22281_, 10.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22284_, 10.0D);
    }

    @Override
    public ServerBossEvent getServerBossInfo() {
        return this.bossInfo;
    }

    // ---- Stages -------------------------------------------------------------------

    public void setStages(int stage, int totalStages) {
        this.stage = stage;
        this.totalStages = totalStages;
        // The values are stored either way, but the message is only sent when the level's f_46443_
        // is false.
        if (!this.f_19853_.f_46443_) {
            ModNetwork.sendTracking(new ClientboundBossStagesMessage(this.m_142049_(), stage, totalStages), this);
        }
    }

    public int getStage() {
        return this.stage;
    }

    public int getTotalStages() {
        return this.totalStages;
    }

    // ---- Traits -------------------------------------------------------------------

    /** Adds a trait, or stacks it onto the trait of the same type the boss already has. */
    public void addTrait(ITrait trait, ModifierType modifierType) {
        ITrait existing = this.traits.get(trait.getType());
        // A trait whose type is already held is not stored or applied itself. The existing one
        // absorbs it through addStack; for example, a ranged goal raises its haste count.
        if (existing != null) {
            existing.addStack(trait, modifierType, this);
        } else {
            this.traits.put(trait.getType(), trait);
            trait.apply(this);
        }
        // Synced in both branches so clients also see stack changes.
        this.syncTraits();
    }

    public Collection<ITrait> getTraits() {
        return Collections.unmodifiableCollection(this.traits.values());
    }

    public CompoundTag writeTraits() {
        CompoundTag tag = new CompoundTag();
        this.traits.forEach((type, trait) -> tag.m_128365_(type, trait.serializeNBT()));
        return tag;
    }

    /** Replaces the traits with those in the tag; unknown types are skipped. */
    public void readTraits(CompoundTag tag) {
        // Clearing first means traits absent from the tag are gone after the call.
        this.traits.clear();
        for (String type : tag.m_128431_()) {
            Function<VaultBossEntity, ITrait> factory = TRAIT_FACTORIES.get(type);
            if (factory == null) {
                continue;
            }
            ITrait trait = factory.apply(this);
            trait.deserializeNBT(tag.m_128469_(type), this);
            this.traits.put(type, trait);
            // apply runs only when f_46443_ is false, so deserialising on the other side adds no
            // goals.
            if (!this.f_19853_.f_46443_) {
                trait.apply(this);
            }
        }
    }

    private void syncTraits() {
        if (!this.f_19853_.f_46443_) {
            ModNetwork.sendTracking(new ClientboundBossSyncTraitsMessage(this.m_142049_(), this.writeTraits()), this);
        }
    }

    // ---- Rune abilities -------------------------------------------------------------

    public void enableRuneShieldAbility(RuneShieldTrait trait) {
        this.shieldTrait = trait;
        // The min keeps a cooldown already under way and clips a longer one to the new length;
        // from the initial 0 it stays 0.
        this.shieldCooldown = Math.min(this.shieldCooldown, this.shieldCooldownTicks());
    }

    public void enableRuneReviveAbility(RuneReviveTrait trait) {
        this.reviveTrait = trait;
    }

    public void enableRuneWaveBlastAbility(RuneWaveBlastTrait trait) {
        this.waveBlastTrait = trait;
        this.waveBlastCooldown = Math.min(this.waveBlastCooldown, this.waveBlastCooldownTicks());
    }

    /** Whether the shield entity with this id belongs to the boss's current shield. */
    public boolean isRuneShieldActive(UUID shieldId) {
        return this.shieldTicksLeft > 0 && this.activeShields.contains(shieldId);
    }

    private int shieldCooldownTicks() {
        if (this.shieldTrait == null) {
            return 0;
        }
        // Each haste stack cuts the base cooldown by the trait's per-stack share, never below a
        // tenth. Base 200 with 3 stacks at 0.2 gives factor 0.4 and 80 ticks; 6 stacks would give
        // -0.2, raised to 0.1, so 20 ticks.
        double factor = Math.max(0.1D, 1.0D - this.shieldTrait.getAbilityHasteStacks() * this.shieldTrait.getCooldownReductionPerHaste());
        return (int) Math.round(this.shieldTrait.getCooldownTicks() * factor);
    }

    private int waveBlastCooldownTicks() {
        if (this.waveBlastTrait == null) {
            return 0;
        }
        // Same haste formula as the shield cooldown, using the wave-blast trait's values.
        double factor = Math.max(0.1D, 1.0D - this.waveBlastTrait.getAbilityHasteStacks() * this.waveBlastTrait.getCooldownReductionPerHaste());
        return (int) Math.round(this.waveBlastTrait.getCooldownTicks() * factor);
    }

    private void tickRuneShield() {
        if (this.shieldTrait == null) {
            return;
        }
        // A running ring only counts down. When it ends, the ids are dropped, the cooldown
        // restarts and the bar returns to purple. The return stops the cooldown from also counting
        // on that tick.
        if (this.shieldTicksLeft > 0) {
            this.shieldTicksLeft--;
            if (this.shieldTicksLeft == 0) {
                this.activeShields.clear();
                this.shieldCooldown = this.shieldCooldownTicks();
                this.bossInfo.m_6451_(BossEvent.BossBarColor.PURPLE);
            }
            return;
        }
        // The cooldown counts down with or without a target; once at 0 it holds there until
        // m_5448_ returns a target.
        if (this.shieldCooldown > 0) {
            this.shieldCooldown--;
            return;
        }
        if (this.m_5448_() == null) {
            return;
        }
        // Ids of any earlier ring are dropped so that only the new entities keep the boss
        // shielded.
        this.activeShields.clear();
        float radius = this.shieldTrait.getParticleRadius();
        for (int i = 0; i < SHIELD_COUNT; i++) {
            // Each shield gets its own angle around the boss, the trait's radius, and half of
            // m_20206_ as its height offset.
            RuneBossShieldEntity shield = new RuneBossShieldEntity(this.f_19853_, this, (float) (i * 2.0D * Math.PI / SHIELD_COUNT), radius, this.m_20206_() * 0.5F);
            this.activeShields.add(shield.m_142081_());
            this.f_19853_.m_7967_(shield);
        }
        this.shieldTicksLeft = this.shieldTrait.getDurationTicks();
        // The bar shows the trait's colour for as long as the ring lasts.
        this.bossInfo.m_6451_(this.shieldTrait.getColor());
    }

    private boolean isShielded() {
        // Outside a ServerLevel the entities can't be looked up, so the boss counts as unshielded.
        if (this.shieldTicksLeft <= 0 || !(this.f_19853_ instanceof net.minecraft.server.level.ServerLevel level)) {
            return false;
        }
        // Pruning has a lasting effect. Once all four shields are gone, the boss takes damage
        // again for the rest of the ring's duration, and no new ring spawns until that duration
        // and the cooldown have passed.
        this.activeShields.removeIf(id -> {
            var shield = level.m_8791_(id);
            return shield == null || !shield.m_6084_();
        });
        return !this.activeShields.isEmpty();
    }

    private void tickWaveBlast() {
        // Unlike the shield cooldown, this one only advances while the boss has a target.
        if (this.waveBlastTrait == null || this.m_5448_() == null) {
            return;
        }
        if (this.waveBlastCooldown > 0) {
            this.waveBlastCooldown--;
            return;
        }
        // The cooldown resets before the blast, so it restarts even when no player is hit.
        this.waveBlastCooldown = this.waveBlastCooldownTicks();
        float radius = this.waveBlastTrait.getRadius();
        // Damage is the f_22281_ attribute value times the trait multiplier, e.g. 10 × 1.5 = 15.
        float damage = (float) (this.m_21133_(Attributes.f_22281_) * this.waveBlastTrait.getDamageMultiplier());
        // The box query is widened by the radius on every side. The squared-distance test below
        // trims it to a sphere, so a player in a box corner is skipped.
        List<Player> players = new ArrayList<>(this.f_19853_.m_45976_(Player.class, this.m_142469_().m_82400_(radius)));
        for (Player player : players) {
            if (player.m_7500_() || player.m_5833_() || player.m_20280_(this) > radius * radius) {
                continue;
            }
            // Knockback follows only a hit the player accepted. It points horizontally from the
            // boss to the player and is scaled to the trait's strength, with a fixed upward 0.4 in
            // place of the vertical part.
            if (player.m_6469_(DamageSource.m_19370_(this), damage)) {
                Vec3 push = player.m_20182_().m_82546_(this.m_20182_()).m_82541_().m_82490_(this.waveBlastTrait.getKnockbackStrength());
                player.m_5997_(push.f_82479_, 0.4D, push.f_82481_);
            }
        }
    }

    // ---- Entity hooks ------------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The abilities and the bar run only when f_46443_ is false. The bar's progress is
        // m_21223_ / m_21233_, so 50 of 200 gives 0.25.
        if (!this.f_19853_.f_46443_) {
            this.tickRuneShield();
            this.tickWaveBlast();
            this.bossInfo.m_142711_(this.m_21223_() / this.m_21233_());
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // While shielded, the call returns false for every source except DamageSource.f_19317_;
        // isShielded also prunes dead shields on each call.
        if (!this.f_19853_.f_46443_ && this.isShielded() && source != DamageSource.f_19317_) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    protected void m_6475_(DamageSource source, float amount) {
        // The revive check runs after super has applied the damage, so it sees the resulting
        // health.
        super.m_6475_(source, amount);
        if (this.reviveTrait != null && this.revivesUsed < this.reviveTrait.getReviveCount()
                && source != DamageSource.f_19317_ && this.m_21223_() <= 0.0F) {
            this.revivesUsed++;
            // Health becomes that share of the maximum but at least 1: 200 × 0.25 = 50, and a
            // share of 0 still leaves 1. f_19802_ is only ever raised here.
            this.m_21153_(Math.max(1.0F, this.m_21233_() * this.reviveTrait.getHealthPercent()));
            this.f_19802_ = Math.max(this.f_19802_, this.reviveTrait.getInvulnerabilityTicks());
        }
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        this.bossInfo.m_6543_(player);
        // A player who starts tracking late gets the current traits directly, and the stages only
        // once totalStages is above 0.
        ModNetwork.sendTo(new ClientboundBossSyncTraitsMessage(this.m_142049_(), this.writeTraits()), player);
        if (this.totalStages > 0) {
            ModNetwork.sendTo(new ClientboundBossStagesMessage(this.m_142049_(), this.stage, this.totalStages), player);
        }
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bossInfo.m_6539_(player);
    }

    @Override
    public void m_6593_(@Nullable net.minecraft.network.chat.Component name) {
        super.m_6593_(name);
        this.bossInfo.m_6456_(this.m_5446_());
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Ring, cooldown and shield-id state is not written, so after a load it holds only what
        // readTraits and the apply calls leave.
        tag.m_128365_("Traits", this.writeTraits());
        tag.m_128405_("Stage", this.stage);
        tag.m_128405_("TotalStages", this.totalStages);
        tag.m_128405_("RevivesUsed", this.revivesUsed);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.readTraits(tag.m_128469_("Traits"));
        this.stage = tag.m_128451_("Stage");
        this.totalStages = tag.m_128451_("TotalStages");
        this.revivesUsed = tag.m_128451_("RevivesUsed");
        if (this.m_8077_()) {
            this.bossInfo.m_6456_(this.m_5446_());
        }
    }

    // ---- Animation -----------------------------------------------------------------

    /** Plays the active attack move while there is one, else walks or idles. */
    private <E extends IAnimatable> PlayState predicate(AnimationEvent<E> event) {
        var move = this.getActiveAttackMove();
        if (move.isPresent()) {
            // The synched move string is passed as the animation name and played once.
            event.getController().setAnimation(new AnimationBuilder().addAnimation(move.get(), ILoopType.EDefaultLoopTypes.PLAY_ONCE));
        } else if (event.isMoving()) {
            event.getController().setAnimation(new AnimationBuilder().addAnimation("walk", ILoopType.EDefaultLoopTypes.LOOP));
        } else {
            event.getController().setAnimation(new AnimationBuilder().addAnimation("idle", ILoopType.EDefaultLoopTypes.LOOP));
        }
        return PlayState.CONTINUE;
    }

    @Override
    public void registerControllers(AnimationData data) {
        // A single controller with a 4-tick transition drives every animation through predicate.
        data.addAnimationController(new AnimationController(this, "controller", 4.0F, this::predicate));
    }

    @Override
    public AnimationFactory getFactory() {
        return this.factory;
    }
}
