/*
 * Runs one server-side boss fight against a single boss entity. The caller passes the fight tick
 * to tick(...) on every tick. tick(...) first syncs the arena players into per-player VesselTarget
 * entries. It then advances the boss logic (phase threshold, stagger, transition, running attack,
 * attack queue, or choose/chase), then the floor, adds, hoard, passives and enrage, and writes the
 * boss pose last. Incoming damage only records state through noteAttacker, creditDamageToAttacker
 * and onHealthLost; the phase change it causes happens inside the next tickBoss. VesselFloor,
 * BossFloor, VesselHoard, BossStagger, VesselEchoes and VesselAdds are each built around this
 * instance and share its target, attack and timing state. The fight ends either in onBossKilled,
 * which stores a KillResult, or in onEveryoneFallen.
 */
package selnenor.vault.entity.boss.vessel;

import selnenor.vault.config.greed.VesselFightConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.boss.TheVesselEntity;
import selnenor.vault.entity.boss.fight.BossArena;
import selnenor.vault.entity.boss.fight.BossStagger;
import selnenor.vault.entity.boss.fight.BossStaggerRules;
import selnenor.vault.entity.boss.floor.BossFloor;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorSoundCue;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundBannerCardMessage;
import selnenor.vault.network.message.ClientboundVesselEffectMessage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Serves as the BossStagger.Host. The stagger component reads the tick and canBeStaggered from
 * here, and calls back onStaggerGained, onStaggered and onStaggerEnding.
 */
public class VesselFight implements BossStagger.Host {
   public static final int TICKS_PER_SECOND = 20;
   private static final double STAGGER_ANIMATION_SPEED_FACTOR = 0.6;
   private static final double DODGE_ANIMATION_SECONDS = 0.5;
   private static final int STAGGER_BLEND_TICKS = 3;
   private static final int RECOVER_BLEND_TICKS = 6;
   /**
    * The same 28.5 radius also sets the starting voidRadius, sizes the BossArena, and is the
    * ceiling used in voidRadiusAt.
    */
   public static final double ARENA_WALL_RADIUS = 28.5;
   private static final double BOSS_REACH = 3.2;
   private static final double BOSS_TURN_PER_TICK = 0.35;
   private static final double FILLER_REACH_MARGIN = 0.4;
   private static final double RANGED_FILLER_BEYOND_KITE_DISTANCE = 2.0;
   private static final double CHASE_OVERSHOOT = 0.1;
   private static final double TELEPORT_KEEP_FROM_VOID = 1.5;
   private static final double STEP_KEEP_FROM_VOID = 1.2;
   private static final int TRANSITION_WITHOUT_SET_PIECE_TICKS = 20;
   private static final double PHASE_GATE_HEALTH_MARGIN = 0.004;
   private static final double PHASE_FLOOR_EPSILON = 1.0E-9;
   private static final double MIN_GUARDED_DAMAGE_SHARE = 0.05;
   private static final int ENRAGE_SHRINK_TICKS = 200;
   private static final int KILL_SCREEN_EXTRA_TICKS = 30;
   private static final double KILL_BURST_DISTANCE_SCALE = 1.2;
   private static final double KILL_BURST_LIFE_SECONDS = 20.0;
   private static final double EMPTY_VESSEL_HEALTH_SHARE = 0.05;
   private static final int EMPTY_VESSEL_MOTES_PER_SECOND = 2;
   private static final double EMPTY_VESSEL_MOTE_LIFE_SECONDS = 4.0;
   private static final double RIFT_FORWARD_OFFSET = 1.2;
   private static final float RIFT_LENGTH = 3.2F;
   private static final float RIFT_WIDTH = 0.9F;
   private static final double RIFT_DAMAGE_PER_SECOND = 10.0;
   private static final int RIFT_TICKS = 100;
   private static final String RIFT_SOURCE = "Void Rift";
   private static final int DEFAULT_BLEND_TICKS = 5;
   private static final int RECORDED_BANNER_DARKEN = 4210752;
   private static final int TELEPORT_FALLBACK_STEPS = 5;
   private static final double STANDING_SEARCH_UP_BLOCKS = 4.0;
   private static final double STANDING_SEARCH_DOWN_BLOCKS = 4.0;
   private static final double STANDING_SEARCH_STEP = 0.5;
   private static final int BAG_SHUFFLE_ATTEMPTS = 40;
   private static final double HOLD_EXPOSED_ANIMATION_SPEED = 0.5;
   private static final int HOLD_EXPOSED_BLEND_TICKS = 3;
   private static final double OPENING_KEEPER_RING_RADIUS = 5.0;
   private static final String LAST_CALL_ATTACK_ID = "last_call";
   private final ServerLevel level;
   private final TheVesselEntity boss;
   private final VesselFightConfig config;
   private final int greedTier;
   private final double centreX;
   private final double centreZ;
   private final double floorY;
   private final BossArena arena;
   /**
    * Seeded from the clock, so attack picks, random focus and shuffles differ from run to run.
    */
   private final RandomSource random = JavaRandom.ofNanoTime();
   /**
    * Built during field initialization, before the constructor body runs, so the BossFloor created
    * on the constructor's first line can wrap it.
    */
   private final VesselFloor vesselFloor = new VesselFloor(this);
   private final BossFloor floor;
   private final VesselHoard hoard;
   private final BossStagger stagger;
   private final VesselEchoes echoes;
   private final VesselAdds adds;
   /**
    * Keyed by player UUID. Insertion order keeps iteration stable, so when distances tie,
    * focusClosestTarget keeps the earliest-added player because its comparison is strict.
    */
   private final Map<UUID, VesselTarget> targets;
   /**
    * Starts as a detached VesselTarget that is not in the map. The containsValue check in
    * syncTargets therefore replaces it with a real player on the first tick.
    */
   private VesselTarget target;
   /**
    * Set by noteAttacker and consumed, then cleared, by the next creditDamageToAttacker call.
    */
   @Nullable
   private UUID pendingAttackerId;
   /**
    * Copied from the caller on every tick rather than counted here, so a resumed fight continues
    * from its stored tick.
    */
   private int tick;
   private int nextId;
   private float bossYaw;
   private String animationName;
   private int phaseIndex;
   private int phaseStartTick;
   private int rotationIndex;
   /**
    * Holds the rest of the current shuffled rotation; it is refilled only when empty and cleared
    * when a phase starts.
    */
   private final Deque<String> rotationBag;
   private String lastRotationAttack;
   private int nextRotationTick;
   private int nextRangedTick;
   /**
    * Until this tick, chooseOrChase only turns toward the target and idles. Queued chain attacks
    * are not held back by it.
    */
   private int calmUntilTick;
   /**
    * Counts consecutive ticks the target has spent beyond kite distance; any closer tick resets it
    * to zero.
    */
   private int farTicks;
   /**
    * The attack currently running, or null when the boss is free to choose.
    */
   @Nullable
   private VesselAttackRun<?> attack;
   private final Deque<VesselFight.QueuedAttack> attackQueue;
   /**
    * Non-null while moving between phases; while set, the boss does nothing but tick the
    * transition.
    */
   @Nullable
   private VesselFight.Transition transition;
   private boolean invulnerable;
   private boolean sealed;
   private boolean lastCallDone;
   private boolean phaseStartPassivesDue;
   private boolean awakeningTitleDue;
   private boolean hidden;
   private boolean guarded;
   /**
    * A value of -1 means never exposed; isExposed compares the current tick against this end tick.
    */
   private int exposedUntilTick;
   private String castName;
   private int castStartTick;
   private int castEndTick;
   private boolean tetherActive;
   /**
    * Damage taken while tethered, measured as a share of max health, with the guarded reduction
    * removed. The tether breaks once this reaches tetherBreakShare.
    */
   private double tetherDebt;
   private double tetherBreakShare;
   /**
    * Recomputed every tick by tickEnrage; teleports and steps keep the boss inside it.
    */
   private double voidRadius;
   /**
    * A value of -1 means no consume phase has been entered yet; once set, it is never reset except
    * by debugEnterPhase(0).
    */
   private int consumeFromTick;
   private int enrageStartTick;
   /**
    * Set once the boss dies; after that, tick only runs the telegraphs, the hoard and the pose.
    */
   @Nullable
   private VesselFight.KillResult killResult;
   private int killScreenTick;
   private boolean playerDied;
   /**
    * Raised by onHealthLost during damage handling and consumed at the start of the next tickBoss.
    */
   private boolean phaseThresholdReached;
   /**
    * Health kept as a double, so fractional damage is not lost to the entity's float;
    * getExactHealth resyncs it when the entity value differs.
    */
   private double exactHealth;
   private static final double SHARE_ROUNDING = 10000.0;
   private static final double BAR_ROUNDING = 100.0;

   public VesselFight(
      ServerLevel level, TheVesselEntity boss, VesselFightConfig config, int greedTier, Vec3 arenaCentreOnFloor, int phaseIndex, int fightTick
   ) {
      this.floor = new BossFloor(this.vesselFloor);
      this.hoard = new VesselHoard(this);
      this.stagger = new BossStagger(this);
      this.echoes = new VesselEchoes(this);
      this.adds = new VesselAdds(this);
      this.targets = new LinkedHashMap<>();
      this.target = new VesselTarget(this);
      this.nextId = 1;
      this.animationName = "idle";
      this.rotationBag = new ArrayDeque<>();
      this.lastRotationAttack = "";
      this.attackQueue = new ArrayDeque<>();
      this.exposedUntilTick = -1;
      this.castName = "";
      this.voidRadius = 28.5;
      this.consumeFromTick = -1;
      this.enrageStartTick = -1;
      this.killScreenTick = -1;
      this.level = level;
      this.boss = boss;
      this.config = config;
      this.greedTier = greedTier;
      this.centreX = arenaCentreOnFloor.f_82479_;
      this.centreZ = arenaCentreOnFloor.f_82481_;
      this.floorY = arenaCentreOnFloor.f_82480_;
      this.arena = new BossArena(this.centreX, this.centreZ, this.floorY, 28.5);
      this.tick = fightTick;
      this.exactHealth = boss.m_21223_();
      this.bossYaw = (float)Math.toRadians(boss.m_146908_());
      // Clamps a stored phase into range. For example, 7 with three phases becomes 2, and -1
      // becomes 0.
      int resumedPhase = Math.max(0, Math.min(phaseIndex, config.getPhases().size() - 1));
      // Runs after tick, adds and targets are assigned, because enterPhase reads them to schedule
      // first attacks and set guarded.
      this.enterPhase(resumedPhase);
      boolean freshFight = fightTick == 0;
      // enterPhase always marks phase-start passives as due. This overrides that flag, so a
      // resumed fight (non-zero fightTick) does not respawn opening keepers.
      this.phaseStartPassivesDue = freshFight;
      // The awakening banner is shown only at the start of a fresh fight, and only when the config
      // has an active awakening.
      this.awakeningTitleDue = freshFight && config.getActiveAwakening() != null;
   }

   public ServerLevel getLevel() {
      return this.level;
   }

   public TheVesselEntity getBoss() {
      return this.boss;
   }

   public VesselFightConfig getConfig() {
      return this.config;
   }

   public VesselFightConfig.Fight getRules() {
      return this.config.getFight();
   }

   public BossFloor getFloor() {
      return this.floor;
   }

   public VesselFloor getVesselFloor() {
      return this.vesselFloor;
   }

   public VesselHoard getHoard() {
      return this.hoard;
   }

   public BossStagger getStagger() {
      return this.stagger;
   }

   VesselEchoes getEchoes() {
      return this.echoes;
   }

   public VesselAdds getAdds() {
      return this.adds;
   }

   public VesselTarget getTarget() {
      return this.target;
   }

   public Collection<VesselTarget> getTargets() {
      return this.targets.values();
   }

   /**
    * Builds a new list each call from the targets whose isPresent is true, in map order.
    */
   public List<VesselTarget> getPresentTargets() {
      List<VesselTarget> present = new ArrayList<>();

      for (VesselTarget each : this.targets.values()) {
         if (each.isPresent()) {
            present.add(each);
         }
      }

      return present;
   }

   @Nullable
   public VesselTarget getTargetOf(UUID playerId) {
      return this.targets.get(playerId);
   }

   /**
    * Returns at least 1 even before any player has been seen, so callers dividing by party size
    * never divide by zero.
    */
   public int getPartySize() {
      return Math.max(1, this.targets.size());
   }

   /**
    * Entries are never removed. A player who leaves is only marked not in the arena, so their
    * damage and stacks survive a rejoin. The focus moves to the closest target when the current
    * one is absent or was never in the map.
    */
   private void syncTargets(List<ServerPlayer> players) {
      Set<UUID> inArena = new HashSet<>();

      for (ServerPlayer player : players) {
         inArena.add(player.m_142081_());
         this.targets.computeIfAbsent(player.m_142081_(), playerId -> new VesselTarget(this)).setPlayer(player);
      }

      this.targets.forEach((playerId, each) -> each.setInArena(inArena.contains(playerId)));
      if (!this.target.isPresent() || !this.targets.containsValue(this.target)) {
         this.focusClosestTarget();
      }
   }

   /**
    * If no target is present, the previous focus is kept rather than cleared.
    */
   private void focusClosestTarget() {
      VesselTarget closest = null;
      double closestDistance = Double.MAX_VALUE;

      for (VesselTarget each : this.targets.values()) {
         if (each.isPresent()) {
            double distance = this.flatDistanceToBoss(each.x(), each.z());
            if (distance < closestDistance) {
               closestDistance = distance;
               closest = each;
            }
         }
      }

      if (closest != null) {
         this.target = closest;
      }
   }

   /**
    * With zero or one present target the focus is unchanged. The random pick may return the player
    * already focused.
    */
   private void focusRandomTarget() {
      List<VesselTarget> present = this.getPresentTargets();
      if (present.size() > 1) {
         this.target = present.get(this.random.nextInt(present.size()));
      }
   }

   public void noteAttacker(UUID playerId) {
      this.pendingAttackerId = playerId;
   }

   /**
    * Pairs with noteAttacker. The pending id is cleared even when nothing is credited, so a later
    * hit cannot be credited to a stale attacker.
    */
   public void creditDamageToAttacker(double damage) {
      VesselTarget attacker = this.pendingAttackerId == null ? null : this.targets.get(this.pendingAttackerId);
      this.pendingAttackerId = null;
      if (attacker != null && damage > 0.0) {
         attacker.addDamageDealt(damage);
      }
   }

   public int getStaggerCount() {
      return this.stagger.getCount();
   }

   @Override
   public int getTick() {
      return this.tick;
   }

   /**
    * Converts fight ticks at 20 per second; tick 130 gives 6.5 seconds.
    */
   public double getSeconds() {
      return this.tick / 20.0;
   }

   public double getCentreX() {
      return this.centreX;
   }

   public double getCentreZ() {
      return this.centreZ;
   }

   public double getFloorY() {
      return this.floorY;
   }

   public BossArena getArena() {
      return this.arena;
   }

   public double getVoidRadius() {
      return this.voidRadius;
   }

   public boolean isCurtainUp() {
      // killTick is -1 until the kill, and BossArena uses it to decide how far the curtain is
      // raised.
      return BossArena.curtainRaisedShare(this.tick, this.killTick()) >= 1.0;
   }

   public boolean isEnraged() {
      return this.enrageStartTick != -1;
   }

   public double rawDamage(FloorDamage damage) {
      return this.getRules().getRawDamage(damage, this.greedTier);
   }

   private int killTick() {
      return this.killResult == null ? -1 : this.killResult.killTicks();
   }

   public int getGreedTier() {
      return this.greedTier;
   }

   /**
    * Post-increment, so ids handed out start at 1 and rise by one per call.
    */
   int nextId() {
      return this.nextId++;
   }

   public double randomUnit() {
      return this.random.nextDouble();
   }

   /**
    * Uniform in [min, max). For example, random(2, 6) with a draw of 0.25 gives 3.
    */
   public double random(double min, double max) {
      return min + (max - min) * this.random.nextDouble();
   }

   public int randomIndex(int size) {
      return this.random.nextInt(size);
   }

   public VesselFightConfig.Phase getPhase() {
      return this.config.getPhases().get(this.phaseIndex);
   }

   public int getPhaseIndex() {
      return this.phaseIndex;
   }

   public String attackName(String attackId) {
      return this.config.getAttackName(attackId);
   }

   public double bossX() {
      return this.boss.m_20185_();
   }

   public double bossZ() {
      return this.boss.m_20189_();
   }

   public float getBossYaw() {
      return this.bossYaw;
   }

   public void setBossYaw(float yaw) {
      this.bossYaw = yaw;
   }

   public double bossForwardX() {
      return FloorShape.forwardX(this.bossYaw);
   }

   public double bossForwardZ() {
      return FloorShape.forwardZ(this.bossYaw);
   }

   /**
    * Yaw in radians, using the same convention as FloorShape.forwardX/forwardZ. A target straight
    * along +z gives 0, and a target along +x gives -π/2.
    */
   public float yawTowards(double fromX, double fromZ, double toX, double toZ) {
      return (float)Math.atan2(-(toX - fromX), toZ - fromZ);
   }

   public float yawToPlayer() {
      return this.yawTowards(this.bossX(), this.bossZ(), this.target.x(), this.target.z());
   }

   public double distanceToPlayer() {
      return this.flatDistanceToBoss(this.target.x(), this.target.z());
   }

   private double flatDistanceToBoss(double x, double z) {
      double dx = x - this.bossX();
      double dz = z - this.bossZ();
      return Math.sqrt(dx * dx + dz * dz);
   }

   public void faceBossToPlayer() {
      this.bossYaw = this.yawToPlayer();
   }

   /**
    * Turns by the shortest way around, limited to maxTurn. With bossYaw 3.0 and a desired yaw of
    * -3.0, the raw difference of -6.0 wraps to about 0.283, so the boss turns +0.283 instead of
    * nearly a full circle.
    */
   public void turnBossTowardsPlayer(double maxTurn) {
      double turn = wrapAngle(this.yawToPlayer() - this.bossYaw);
      this.bossYaw = this.bossYaw + (float)Math.max(-maxTurn, Math.min(maxTurn, turn));
   }

   /**
    * Shifts by whole turns into [-π, π]; for example, 7.0 becomes about 0.717.
    */
   public static double wrapAngle(double angle) {
      double wrapped = angle;

      while (wrapped > Math.PI) {
         wrapped -= Math.PI * 2;
      }

      while (wrapped < -Math.PI) {
         wrapped += Math.PI * 2;
      }

      return wrapped;
   }

   /**
    * Returns the point `back` blocks behind the boss along its current facing.
    */
   public double[] bossFeetOffset(double back) {
      return new double[]{this.bossX() - this.bossForwardX() * back, this.bossZ() - this.bossForwardZ() * back};
   }

   public void playAnimation(String name, double speed) {
      this.playAnimation(name, speed, 0);
   }

   /**
    * Records the name so chaseStep, holdCalm and finishAttack can skip replaying an animation that
    * is already running.
    */
   public void playAnimation(String name, double speed, int blendTicks) {
      this.animationName = name;
      this.boss.playFightAnimation(name, (float)speed, blendTicks);
   }

   /**
    * The HUD draws the cast bar from these start and end ticks; finishAttack and cancelAttack
    * clear the name.
    */
   public void setCast(String name, int ticks) {
      this.castName = name;
      this.castStartTick = this.tick;
      this.castEndTick = this.tick + ticks;
   }

   public boolean isExposed() {
      return this.tick < this.exposedUntilTick;
   }

   /**
    * Only extends exposure, never shortens it. With exposure until 150 at tick 100, setExposed(20)
    * leaves it at 150.
    */
   public void setExposed(int ticks) {
      this.exposedUntilTick = Math.max(this.exposedUntilTick, this.tick + ticks);
   }

   public void setHidden(boolean hiddenNow) {
      this.hidden = hiddenNow;
      this.boss.m_6842_(hiddenNow);
   }

   /**
    * Resets the debt on every start. When the focused target has no player, the entity is given
    * tether id 0, the same value stopTether uses.
    */
   public void startTether(double breakShareOfHealth) {
      this.tetherActive = true;
      this.tetherDebt = 0.0;
      this.tetherBreakShare = breakShareOfHealth;
      ServerPlayer player = this.target.getPlayer();
      this.boss.setTetherTargetId(player == null ? 0 : player.m_142049_());
   }

   public void stopTether() {
      this.tetherActive = false;
      this.boss.setTetherTargetId(0);
   }

   public boolean isTetherBroken() {
      return this.tetherActive && this.tetherDebt >= this.tetherBreakShare;
   }

   /**
    * Heals up to the current phase's starting share and never lowers health. For example, with a
    * phase from 0.6 of 1000 and current 550, healing 0.1 gives min(600, 650) = 600.
    */
   public void healBoss(double shareOfMaxHealth) {
      float top = (float)(this.getPhase().getHealthShareFrom() * this.boss.m_21233_());
      float healed = Math.min(top, this.boss.m_21223_() + (float)(shareOfMaxHealth * this.boss.m_21233_()));
      if (healed > this.boss.m_21223_()) {
         this.boss.m_21153_(healed);
      }
   }

   /**
    * First pulls the destination to 1.5 blocks inside the void radius; a request 30 from centre
    * with radius 28.5 lands at 27 on the same line. It then tries points at 100, 80, 60, 40 and 20
    * percent of the way from the start. If none has room the boss stays put, but the yaw and blink
    * effect are still applied.
    */
   public void teleportBoss(double x, double z, float yaw) {
      double fromX = this.bossX();
      double fromZ = this.bossZ();
      double offsetX = x - this.centreX;
      double offsetZ = z - this.centreZ;
      double fromCentre = Math.sqrt(offsetX * offsetX + offsetZ * offsetZ);
      double allowed = Math.max(0.0, this.voidRadius - 1.5);
      double targetX = x;
      double targetZ = z;
      if (fromCentre > allowed && fromCentre > 0.0) {
         targetX = this.centreX + offsetX / fromCentre * allowed;
         targetZ = this.centreZ + offsetZ / fromCentre * allowed;
      }

      for (int step = 0; step < 5; step++) {
         double share = 1.0 - step / 5.0;
         double tryX = fromX + (targetX - fromX) * share;
         double tryZ = fromZ + (targetZ - fromZ) * share;
         double standingY = this.findStandingY(tryX, tryZ);
         if (!Double.isNaN(standingY)) {
            this.boss.m_6021_(tryX, standingY, tryZ);
            break;
         }
      }

      this.bossYaw = yaw;
      this.send(new ClientboundVesselEffectMessage(ClientboundVesselEffectMessage.Kind.BLINK, fromX, this.floorY, fromZ, this.bossX(), this.bossZ(), 0.0F, 0.0F, 0));
   }

   /**
    * Searches in 0.5-block steps up to 4 blocks, checking above before below at each offset, so
    * the order is floor, +0.5, -0.5, +1 and so on. It returns NaN when no height fits.
    */
   private double findStandingY(double x, double z) {
      for (double offset = 0.0; offset <= Math.max(4.0, 4.0); offset += 0.5) {
         if (offset <= 4.0 && this.isFreeToStand(x, this.floorY + offset, z)) {
            return this.floorY + offset;
         }

         if (offset > 0.0 && offset <= 4.0 && this.isFreeToStand(x, this.floorY - offset, z)) {
            return this.floorY - offset;
         }
      }

      return Double.NaN;
   }

   /**
    * Places the boss's own bounding box at the candidate spot and asks the level whether that box
    * is free.
    */
   private boolean isFreeToStand(double x, double y, double z) {
      AABB box = this.boss.m_6972_(this.boss.m_20089_()).m_20384_(x, y, z);
      return this.level.m_45756_(this.boss, box);
   }

   /**
    * Returns false without moving when the step would leave the allowed area, so callers can pick
    * another move.
    */
   public boolean stepBoss(double dx, double dz) {
      if (!this.staysInsideFightArea(dx, dz)) {
         return false;
      } else {
         this.boss.m_6478_(MoverType.SELF, new Vec3(dx, 0.0, dz));
         return true;
      }
   }

   /**
    * A step is allowed if it ends 1.2 inside the void radius or simply ends closer to the centre,
    * so a boss caught outside by a shrinking void can still walk back in. With radius 10, from 9.5
    * a step to 9.0 passes and a step to 9.7 fails.
    */
   private boolean staysInsideFightArea(double dx, double dz) {
      double fromX = this.bossX() - this.centreX;
      double fromZ = this.bossZ() - this.centreZ;
      double nextFromCentre = Math.sqrt((fromX + dx) * (fromX + dx) + (fromZ + dz) * (fromZ + dz));
      return nextFromCentre < this.voidRadius - 1.2 || nextFromCentre < Math.sqrt(fromX * fromX + fromZ * fromZ);
   }

   /**
    * The point lies past the player on the line from the boss through the player, so the boss ends
    * up on the far side.
    */
   public double[] pointBehindPlayer(double distance) {
      float towardsPlayer = this.yawTowards(this.bossX(), this.bossZ(), this.target.x(), this.target.z());
      return new double[]{this.target.x() + FloorShape.forwardX(towardsPlayer) * distance, this.target.z() + FloorShape.forwardZ(towardsPlayer) * distance};
   }

   /**
    * Uses the player's own facing rather than the boss direction.
    */
   public double[] pointInFrontOfPlayer(double distance) {
      float look = this.target.yaw();
      return new double[]{this.target.x() + FloorShape.forwardX(look) * distance, this.target.z() + FloorShape.forwardZ(look) * distance};
   }

   /**
    * Only a miss during a phase with the rifts passive leaves a rift. It is a 3.2 by 0.9 line
    * starting 1.2 ahead of the struck shape along the swing yaw, lasting 100 ticks at 10 damage
    * per second.
    */
   public void maybeRift(FloorShape struck, float yaw, boolean hit) {
      if (!hit && this.getPhase().hasPassive("rifts")) {
         double x = struck.x() + FloorShape.forwardX(yaw) * 1.2;
         double z = struck.z() + FloorShape.forwardZ(yaw) * 1.2;
         this.floor
            .addHazard(FloorShape.line(x, z, yaw, 3.2F, 0.9F), FloorTelegraph.Style.RIFT, 100, FloorDamage.mech(10.0), "Void Rift");
         this.playSound(VesselSoundCue.RIFT, x, 0.3, z);
      }
   }

   /**
    * Sends to every player the level lists, not only to tracked targets.
    */
   public void send(Object message) {
      for (ServerPlayer player : this.level.m_6907_()) {
         ModNetwork.sendTo(message, player);
      }
   }

   public void playSound(VesselSoundCue cue) {
      this.playSound(cue, this.bossX(), 2.0, this.bossZ());
   }

   /**
    * Heights are given relative to the arena floor, not in world Y.
    */
   public void playSound(FloorSoundCue cue, double x, double heightAboveFloor, double z) {
      this.level.m_6263_(null, x, this.floorY + heightAboveFloor, z, cue.getSoundEvent(), SoundSource.HOSTILE, cue.getVolume(), 1.0F);
   }

   public void effect(ClientboundVesselEffectMessage.Kind kind, double x, double heightAboveFloor, double z, float value) {
      this.send(new ClientboundVesselEffectMessage(kind, x, this.floorY + heightAboveFloor, z, 0.0, 0.0, value, 0.0F, this.getPhase().getColor()));
   }

   public void banner(String title, int rgb, String line) {
      // The darkened colour is passed alongside the original colour for the banner card.
      this.send(new ClientboundBannerCardMessage(title, darken(rgb), rgb, new TextComponent(line), TextComponent.f_131282_));
   }

   /**
    * During a transition the banner names and colours the phase being entered, not the one being
    * left.
    */
   public void bannerForNextPhase(String transitionName) {
      VesselFightConfig.Phase next = this.transition == null
         ? this.getPhase()
         : this.config.getPhases().get(this.transition.toPhaseIndex());
      this.banner(transitionName, next.getColor(), next.getName());
   }

   public void desaturate(int ticks) {
      this.send(
         new ClientboundVesselEffectMessage(
            ClientboundVesselEffectMessage.Kind.DESATURATE, this.bossX(), this.floorY, this.bossZ(), 0.0, 0.0, 0.0F, 0.0F, ticks
         )
      );
   }

   /**
    * Lowers each channel by 64 and clamps at zero; for example, 0x80FF20 becomes 0x40BF00.
    */
   private static int darken(int rgb) {
      int red = Math.max(0, (rgb >> 16 & 0xFF) - 64);
      int green = Math.max(0, (rgb >> 8 & 0xFF) - 64);
      int blue = Math.max(0, (rgb & 0xFF) - 64);
      return red << 16 | green << 8 | blue;
   }

   /**
    * The order below matters. Targets and player hazards update before the boss acts. Due
    * phase-start work runs before tickBoss, so keepers and banners appear before a new phase's
    * first move. The pose is written last, so the yaw set during this tick is the one the entity
    * gets.
    */
   public void tick(List<ServerPlayer> players, int fightTick) {
      this.tick = fightTick;
      this.syncTargets(players);
      // After every player has fallen, nothing advances, so floor and attacks freeze.
      if (!this.playerDied) {
         // After the kill, only telegraphs, the hoard burst and the pose keep running, until
         // isKillScreenDue.
         if (this.killResult != null) {
            this.floor.tickTelegraphs();
            this.hoard.tick();
            this.applyBossPose();
         } else {
            for (VesselTarget each : this.targets.values()) {
               each.tick();
            }

            // Refocusing only while idle keeps a running attack or transition aimed at the same
            // player.
            if (this.attack == null && this.transition == null) {
               this.focusClosestTarget();
            }

            this.vesselFloor.tickPlayerHazards();
            this.runDuePhaseStart();
            this.tickBoss();
            this.vesselFloor.tickRoutines();
            this.echoes.tick();
            this.floor.tickTelegraphs();
            this.floor.tickWaves();
            this.floor.tickHazards();
            this.vesselFloor.tickPulls();
            this.tickAdds();
            this.hoard.tick();
            this.tickPassives();
            this.tickEnrage();
            this.applyBossPose();
         }
      }
   }

   /**
    * Converts the radian yaw to degrees and writes the same value through three entity setters,
    * then pushes the exposed and staggered visuals.
    */
   private void applyBossPose() {
      float yawDegrees = (float)Math.toDegrees(this.bossYaw);
      this.boss.m_146922_(yawDegrees);
      this.boss.m_5616_(yawDegrees);
      this.boss.m_5618_(yawDegrees);
      this.boss.setFightVisuals(this.isExposed(), this.stagger.isStaggered());
   }

   /**
    * Priority: a pending phase threshold first, then a transition, then nothing while staggered,
    * then the running attack, the queue, and finally choosing or chasing.
    */
   private void tickBoss() {
      if (this.phaseThresholdReached) {
         this.phaseThresholdReached = false;
         this.onPhaseThreshold();
         // The threshold may have killed the boss, and then no stagger or attack logic must run.
         if (this.killResult != null) {
            return;
         }
      }

      this.stagger.tick();
      if (this.transition != null) {
         this.tickTransition();
      } else if (!this.stagger.isStaggered()) {
         if (this.attack != null) {
            this.tickRunningAttack(this.attack);
         } else if (!this.attackQueue.isEmpty()) {
            // Queued attacks start as chained, so they never chain again and are not recorded for
            // echoes.
            VesselFight.QueuedAttack queued = this.attackQueue.removeFirst();
            this.startAttack(queued.attackId(), true, queued.holdExposedTicks());
         } else {
            this.chooseOrChase();
         }
      }
   }

   /**
    * The run is ticked for elapsed 0 through its length, then held exposed. With length 40 and
    * hold 20, exposure starts at elapsed 40 for 20 ticks and the attack finishes at elapsed 60.
    */
   private void tickRunningAttack(VesselAttackRun<?> running) {
      int elapsed = this.tick - running.getStartTick();
      if (elapsed <= running.getLength()) {
         running.tick(this, elapsed);
      }

      // run.tick may have cancelled or replaced the attack, so the hold and finish steps apply
      // only if this run is still current.
      if (this.attack == running) {
         if (elapsed == running.getLength() && running.getHoldExposedTicks() > 0 && !running.isFinished()) {
            this.setExposed(running.getHoldExposedTicks());
            this.playAnimation("dodge", 0.5, 3);
         }

         if (elapsed >= running.getLength() + running.getHoldExposedTicks() || running.isFinished()) {
            this.finishAttack();
         }
      }
   }

   /**
    * Each flag is consumed once. Keepers wait until no transition is running, so a phase entered
    * through a transition spawns them on the next tick.
    */
   private void runDuePhaseStart() {
      if (this.awakeningTitleDue) {
         this.awakeningTitleDue = false;
         VesselFightConfig.Awakening awakening = this.config.getActiveAwakening();
         if (awakening != null) {
            this.banner(awakening.getName(), awakening.getColor(), "Awakening " + awakening.getNumeral());
         }
      }

      if (this.phaseStartPassivesDue && this.transition == null) {
         this.phaseStartPassivesDue = false;
         if (this.getPhase().hasPassive("keepers") && this.getRules().getOpeningKeepers() > 0) {
            // Offset a quarter turn from the line to the target, so the keeper ring is angled
            // relative to the focused player.
            double towardsTarget = Math.atan2(this.target.z() - this.bossZ(), this.target.x() - this.bossX());
            this.adds
               .spawnRing(
                  VesselAdds.Faction.HOARDKEEPERS,
                  this.getRules().getOpeningKeepers(),
                  this.bossX(),
                  this.bossZ(),
                  5.0,
                  towardsTarget + Math.PI / 2
               );
            // Damage is reduced only if at least one keeper actually spawned alive.
            this.guarded = this.adds.anyAlive();
         }
      }
   }

   /**
    * Each branch ends the boss's decision for this tick, so at most one attack starts per call.
    */
   private void chooseOrChase() {
      if (this.isBossOutsideTheCurtain()) {
         // Teleporting to its own position lets teleportBoss's clamp and standing search move a
         // boss outside the curtain back inward.
         this.teleportBoss(this.bossX(), this.bossZ(), this.yawToPlayer());
      } else if (this.tick < this.calmUntilTick) {
         this.holdCalm();
      } else {
         VesselFightConfig.Phase phase = this.getPhase();
         VesselFightConfig.Fight rules = this.getRules();
         double distance = this.distanceToPlayer();
         // With kiteSeconds 3, the gap closer fires once farTicks exceeds 60, which is the 61st
         // consecutive far tick.
         this.farTicks = distance > rules.getKiteDistance() ? this.farTicks + 1 : 0;
         if (this.farTicks > rules.getKiteSeconds() * 20.0 && phase.getGapCloser() != null) {
            this.farTicks = 0;
            this.startAttack(phase.getGapCloser());
         } else if (this.tick >= this.nextRotationTick && !phase.getRotation().isEmpty() && !this.vesselFloor.isRoutineRunning()) {
            this.nextRotationTick = this.tick + phase.getRotationGapTicks();
            this.focusRandomTarget();
            this.startAttack(this.nextRotationAttack());
         } else if (distance <= 3.6 && !phase.getFillers().isEmpty()) {
            this.startAttack(phase.getFillers().get(this.random.nextInt(phase.getFillers().size())));
         } else {
            List<String> rangedFillers = phase.getRangedFillers();
            // Ranged fillers need a target between the minimum distance and 2 blocks beyond kite
            // distance, plus their own cooldown. Otherwise the boss keeps chasing.
            if (!rangedFillers.isEmpty()
               && distance >= rules.getRangedFillerMinDistance()
               && distance <= rules.getKiteDistance() + 2.0
               && this.tick >= this.nextRangedTick) {
               this.nextRangedTick = this.tick + rules.getRangedFillerGapTicks();
               this.focusRandomTarget();
               this.startAttack(rangedFillers.get(this.random.nextInt(rangedFillers.size())));
            } else {
               this.chaseStep();
            }
         }
      }
   }

   /**
    * In fixed order, attacks cycle by index; with [a, b, c] and index 4, b is picked. Otherwise
    * the first pick of each phase is always rotation[0], and later picks come from shuffled bags
    * refilled when empty.
    */
   private String nextRotationAttack() {
      List<String> rotation = this.getPhase().getRotation();
      if (this.getRules().isFixedRotationOrder()) {
         return rotation.get(this.rotationIndex++ % rotation.size());
      } else if (this.rotationIndex == 0) {
         this.rotationIndex++;
         this.rotationBag.clear();
         this.lastRotationAttack = rotation.get(0);
         return rotation.get(0);
      } else {
         if (this.rotationBag.isEmpty()) {
            this.rotationBag.addAll(this.shuffledBagWithoutRepeats(rotation));
         }

         String attackId = this.rotationBag.removeFirst();
         this.lastRotationAttack = attackId;
         this.rotationIndex++;
         return attackId;
      }
   }

   /**
    * Runs a Fisher-Yates shuffle up to 40 times, looking for a bag with no back-to-back repeat. If
    * every try repeats, for example when the rotation has one entry, the last shuffle is used
    * anyway.
    */
   private List<String> shuffledBagWithoutRepeats(List<String> rotation) {
      List<String> bag = new ArrayList<>(rotation);

      for (int attempt = 0; attempt < 40; attempt++) {
         bag = new ArrayList<>(rotation);

         for (int index = bag.size() - 1; index > 0; index--) {
            int swap = this.random.nextInt(index + 1);
            String held = bag.get(index);
            bag.set(index, bag.get(swap));
            bag.set(swap, held);
         }

         if (!this.hasBackToBackRepeat(bag)) {
            break;
         }
      }

      return bag;
   }

   /**
    * The first entry is compared with the last attack drawn, so no repeat appears across a bag
    * boundary either.
    */
   private boolean hasBackToBackRepeat(List<String> bag) {
      for (int index = 0; index < bag.size(); index++) {
         String previous = index == 0 ? this.lastRotationAttack : bag.get(index - 1);
         if (bag.get(index).equals(previous)) {
            return true;
         }
      }

      return false;
   }

   /**
    * The boss turns at most 0.35 per tick but moves along the full direction to the player. The
    * step is capped at one tick of speed or the distance to 0.1 inside reach. At distance 3.25
    * with speed 6, the step is min(0.15, 0.3) = 0.15.
    */
   private void chaseStep() {
      float desiredYaw = this.yawToPlayer();
      this.turnBossTowardsPlayer(0.35);
      double distance = this.distanceToPlayer();
      if (distance > 3.2) {
         double step = Math.min(distance - 3.2 + 0.1, this.getRules().getBossSpeedBlocksPerSecond() / 20.0);
         double stepX = FloorShape.forwardX(desiredYaw) * step;
         double stepZ = FloorShape.forwardZ(desiredYaw) * step;
         if (this.staysInsideFightArea(stepX, stepZ)) {
            this.boss.m_6478_(MoverType.SELF, new Vec3(stepX, 0.0, stepZ));
            if (!"run".equals(this.animationName)) {
               this.playAnimation("run", 1.0, 5);
            }

            return;
         }
      }

      // This is reached when the boss is already within reach or the step was refused at the void
      // edge.
      if (!"idle".equals(this.animationName)) {
         this.playAnimation("idle", 1.0, 5);
      }
   }

   private boolean isBossOutsideTheCurtain() {
      return this.arena.isOutside(this.bossX(), this.bossZ());
   }

   private void holdCalm() {
      this.turnBossTowardsPlayer(0.35);
      if (!"idle".equals(this.animationName)) {
         this.playAnimation("idle", 1.0, 5);
      }
   }

   public void startAttack(String attackId) {
      this.startAttack(attackId, false, 0);
   }

   /**
    * If an unchained attack has a chain follow-up, its exposed window is taken out of its params
    * and stored on the run. finishAttack later gives the tail a hold of head exposure minus the
    * tail's own exposure; 40 and 15 give 25.
    */
   private void startAttack(String attackId, boolean chained, int holdExposedTicks) {
      VesselAttack<?> definition = VesselAttacks.require(attackId);
      VesselAttackParams params = this.config.getAttackParams(attackId);
      String chainTo = chained ? null : this.getRules().getChainAfter(attackId);
      int chainHeadExposedTicks = chainTo != null && params.has("exposed") ? Math.max(0, params.ticks("exposed")) : 0;
      if (chainHeadExposedTicks > 0) {
         params = params.withValue("exposed", 0.0);
      }

      VesselAttackRun<?> run = new VesselAttackRun<>(definition, params, this.tick, chained, holdExposedTicks, chainTo, chainHeadExposedTicks);
      // Assigned before run.start, so start-time code already sees this run as the current attack.
      this.attack = run;
      // Only unchained, echoable attacks in a phase with the echo passive are recorded, for the
      // length of the run.
      if (this.getPhase().hasPassive("echo") && definition.isEchoable() && !chained) {
         this.echoes.startRecording(run.getLength());
      }

      run.start(this);
   }

   public void queueAttack(String attackId, int holdExposedTicks) {
      this.attackQueue.addLast(new VesselFight.QueuedAttack(attackId, holdExposedTicks));
   }

   private boolean isAnythingRunning() {
      return this.attack != null || !this.attackQueue.isEmpty() || this.vesselFloor.isRoutineRunning();
   }

   /**
    * Skips when any of the guard conditions fails, or when the gap closer is already the running
    * attack. Otherwise it cancels whatever is running and starts the gap closer at once.
    */
   public void forceGapCloser() {
      String gapCloser = this.getPhase().getGapCloser();
      if (gapCloser != null && this.transition == null && this.killResult == null && !this.stagger.isStaggered()) {
         if (!this.sealed && this.attackQueue.isEmpty() && !this.vesselFloor.isRoutineRunning()) {
            if (this.attack != null && gapCloser.equals(this.attack.getAttack().getId())) {
               return;
            }

            if (this.isAnythingRunning()) {
               this.cancelAttack();
            }

            this.startAttack(gapCloser);
         }
      }
   }

   /**
    * finish(false) runs before the chain tail is queued. No tail is queued after a kill. The calm
    * window begins now, but the queued tail still starts next tick because tickBoss drains the
    * queue before chooseOrChase.
    */
   private void finishAttack() {
      VesselAttackRun<?> finished = this.attack;
      if (finished != null) {
         finished.finish(this, false);
         String chainTo = finished.getChainTo();
         if (chainTo != null && this.killResult == null) {
            VesselAttackParams tail = this.config.getAttackParams(chainTo);
            int tailExposedTicks = tail.has("exposed") ? tail.ticks("exposed") : 0;
            this.queueAttack(chainTo, Math.max(0, finished.getChainHeadExposedTicks() - tailExposedTicks));
         }
      }

      this.echoes.stopRecording();
      this.attack = null;
      this.castName = "";
      this.calmUntilTick = this.tick + this.getRules().getCalmTicksBetweenAttacks();
      if (!"idle".equals(this.animationName)) {
         this.playAnimation("idle", 1.0, 5);
      }
   }

   /**
    * The attack field is cleared before finish(this, true) runs, so code reached from that call
    * sees no running attack. Everything the attack could have left behind is then torn down,
    * including routines, echoes, telegraphs, pulls and the tether.
    */
   public void cancelAttack() {
      VesselAttackRun<?> cancelled = this.attack;
      this.attack = null;
      if (cancelled != null) {
         cancelled.finish(this, true);
      }

      this.attackQueue.clear();
      this.vesselFloor.endRoutines();
      this.castName = "";
      this.echoes.clear();
      this.floor.cancelAllLiveTelegraphs();
      this.vesselFloor.endPulls();
      this.stopTether();
      this.dropEveryoneToFloor();
   }

   /**
    * Past the last phase this is the kill. Otherwise the boss becomes invulnerable and loses
    * exposure, then either pauses for 20 ticks or plays the next phase's transition attack.
    */
   private void onPhaseThreshold() {
      int nextIndex = this.phaseIndex + 1;
      if (nextIndex >= this.config.getPhases().size()) {
         this.onBossKilled();
      } else {
         if (this.isAnythingRunning()) {
            this.cancelAttack();
         }

         this.invulnerable = true;
         this.exposedUntilTick = -1;
         String transitionId = this.config.getPhases().get(nextIndex).getTransitionIn();
         if (transitionId == null) {
            this.transition = new VesselFight.Transition(nextIndex, this.tick, null, 20);
         } else {
            VesselAttackRun<?> run = new VesselAttackRun<>(VesselAttacks.require(transitionId), this.config.getAttackParams(transitionId), this.tick);
            this.transition = new VesselFight.Transition(nextIndex, this.tick, run, run.getLength());
            run.start(this);
         }
      }
   }

   /**
    * The transition run is ticked every tick, including the final one, before finishing.
    * enterPhase then clears the transition and restores vulnerability.
    */
   private void tickTransition() {
      VesselFight.Transition current = this.transition;
      if (current != null) {
         int elapsed = this.tick - current.startTick();
         if (current.run() != null) {
            current.run().tick(this, elapsed);
         }

         if (elapsed >= current.length()) {
            if (current.run() != null) {
               current.run().finish(this, false);
            }

            this.enterPhase(current.toPhaseIndex());
         }
      }
   }

   /**
    * The first rotation and ranged attacks wait firstAttackTicks from phase entry. consumeFromTick
    * is kept from the first consume phase, so the void keeps shrinking on one timeline.
    */
   private void enterPhase(int index) {
      this.transition = null;
      this.invulnerable = false;
      this.phaseIndex = index;
      this.phaseStartTick = this.tick;
      this.rotationIndex = 0;
      this.rotationBag.clear();
      this.nextRotationTick = this.tick + this.getRules().getFirstAttackTicks();
      this.nextRangedTick = this.tick + this.getRules().getFirstAttackTicks();

      for (VesselTarget each : this.targets.values()) {
         each.onPhaseEntered();
      }

      this.guarded = this.adds.anyAlive();
      this.phaseStartPassivesDue = true;
      if (this.getPhase().hasPassive("consume") && this.consumeFromTick == -1) {
         this.consumeFromTick = this.tick;
      }
   }

   /**
    * guarded only ever clears here; it is set again in enterPhase and when opening keepers spawn.
    */
   private void tickAdds() {
      if (this.guarded && !this.adds.anyAlive()) {
         this.guarded = false;
      }
   }

   /**
    * Passives pause during transitions. Below 5 percent health, empty vessel spills 2 motes once
    * per second. Last call fires once, cancelling anything running first.
    */
   private void tickPassives() {
      if (this.transition == null) {
         VesselFightConfig.Phase phase = this.getPhase();
         if (phase.hasPassive("emptyVessel") && this.healthShare() < 0.05 && this.tick % 20 == 0) {
            this.hoard.spill(2, 1.0, 4.0, -1);
         }

         if (phase.hasPassive("lastCall") && !this.lastCallDone && this.healthShare() <= this.getRules().getLastCall().getAtHealthShare()) {
            this.lastCallDone = true;
            if (this.isAnythingRunning()) {
               this.cancelAttack();
            }

            this.startAttack("last_call");
         }
      }
   }

   public void setSealed(boolean sealedNow) {
      this.sealed = sealedNow;
   }

   /**
    * Enrage is measured from fight tick 0, not from phase start; for example, 300 seconds gives
    * tick 6000. The void radius is recomputed every tick, even before enrage.
    */
   private void tickEnrage() {
      int enrageTick = (int)Math.round(this.getRules().getEnrageSeconds() * 20.0);
      if (this.enrageStartTick == -1 && this.tick >= enrageTick) {
         this.enrageStartTick = this.tick;
         this.playSound(VesselSoundCue.ENRAGE);
         this.banner("The Null consumes", this.config.getPhases().get(this.config.getPhases().size() - 1).getColor(), "There is no hoard left to take");
      }

      this.voidRadius = voidRadiusAt(
         this.tick, this.consumeFromTick, this.enrageStartTick, this.getRules().getVoidShrinkPerSecond(), this.getRules().getVoidMinRadius()
      );
   }

   /**
    * The grade comes from fight time, and the burst is round(base motes × grade multiplier). The
    * kill screen becomes due 30 ticks after the burst's auto-collect window.
    */
   private void onBossKilled() {
      if (this.isAnythingRunning()) {
         this.cancelAttack();
      }

      this.transition = null;
      this.invulnerable = true;
      this.playAnimation("dodge", 1.0, 2);
      VesselFightConfig.Hoard hoardRules = this.config.getHoard();
      String grade = this.config.getGrades().gradeFor(this.getSeconds());
      int burstMotes = (int)Math.round(hoardRules.getKillBurstMotes() * hoardRules.getKillBurstMultiplier(grade));
      double burstCoins = this.hoard.spill(burstMotes, 1.2, 20.0, hoardRules.getKillAutoCollectTicks());
      this.killResult = new VesselFight.KillResult(this.tick, grade, burstMotes, burstCoins);
      this.killScreenTick = this.tick + hoardRules.getKillAutoCollectTicks() + 30;
      this.playSound(VesselSoundCue.KILL);
      this.adds.discardAll();
      this.vesselFloor.endPulls();
      this.dropEveryoneToFloor();
   }

   private void dropEveryoneToFloor() {
      for (VesselTarget each : this.targets.values()) {
         each.dropToFloor();
      }
   }

   /**
    * Damage is refused during transitions, sealed or hidden moves, after the kill, and after every
    * player has fallen.
    */
   public boolean canTakeDamage() {
      return !this.invulnerable && !this.sealed && !this.hidden && this.killResult == null && !this.playerDied;
   }

   @Override
   public boolean canBeStaggered() {
      return this.transition == null && this.canTakeDamage();
   }

   @Override
   public BossStaggerRules getStaggerRules() {
      return this.config.getStagger();
   }

   @Override
   public void onStaggerGained() {
      this.effect(ClientboundVesselEffectMessage.Kind.STAGGER_GAIN, this.bossX(), 0.0, this.bossZ(), 0.0F);
      this.playSound(VesselSoundCue.STAGGER_GAIN, this.bossX(), 1.0, this.bossZ());
   }

   @Override
   public void onStaggered(int durationTicks) {
      this.cancelAttack();
      // Stretches the 0.5-second dodge clip over the stagger, slowed by 0.6. A 60-tick stagger
      // gives 0.5 / 3 × 0.6 = 0.1.
      double reelSpeed = 0.5 / (durationTicks / 20.0) * 0.6;
      this.playAnimation("dodge", reelSpeed, 3);
      this.playSound(VesselSoundCue.STAGGER, this.bossX(), 2.0, this.bossZ());
      this.effect(ClientboundVesselEffectMessage.Kind.STAGGERED, this.bossX(), 0.0, this.bossZ(), 0.0F);
   }

   @Override
   public void onStaggerEnding() {
      this.playAnimation("idle", 1.0, 6);
   }

   /**
    * Multiplies the two factors: exposed with 50 percent bonus and guarded with 60 percent
    * reduction give 1.5 × 0.4 = 0.6.
    */
   public float damageMultiplier() {
      VesselFightConfig.Fight rules = this.getRules();
      double multiplier = 1.0;
      if (this.isExposed()) {
         multiplier *= 1.0 + rules.getExposedBonusPercent() / 100.0;
      }

      if (this.guarded) {
         multiplier *= 1.0 - rules.getGuardedReductionPercent() / 100.0;
      }

      return (float)multiplier;
   }

   /**
    * Floored at 0.05, so a 100 percent guard reduction still lets damage count toward the tether;
    * onHealthLost divides by this value.
    */
   private double guardedDamageShare() {
      return this.guarded ? Math.max(0.05, 1.0 - this.getRules().getGuardedReductionPercent() / 100.0) : 1.0;
   }

   private double phaseFloorShare() {
      return this.getPhase().getHealthShareTo();
   }

   /**
    * The gate is open when gating is off, on the last phase (floor 0), or once the gate seconds
    * have passed since phase entry.
    */
   private boolean isPhaseGateOpen() {
      VesselFightConfig.Fight rules = this.getRules();
      return !rules.isPhaseGateEnabled() || this.phaseFloorShare() <= 0.0 || this.tick - this.phaseStartTick >= rules.getPhaseGateSeconds() * 20.0;
   }

   public double lowestHealthShare() {
      // While the gate is closed, health stops 0.004 above the phase floor; a floor of 0.5 holds
      // at 0.504.
      return this.isPhaseGateOpen() ? this.phaseFloorShare() : this.phaseFloorShare() + 0.004;
   }

   /**
    * Tether debt counts damage as if unguarded: losing 0.02 at a guarded share of 0.4 adds 0.05.
    * The threshold uses the requested share, so overkill still counts, with a 1e-9 tolerance, and
    * it only raises a flag.
    */
   public void onHealthLost(double shareBefore, double shareAfter, double requestedShare) {
      if (this.tetherActive) {
         this.tetherDebt = this.tetherDebt + (shareBefore - shareAfter) / this.guardedDamageShare();
      }

      this.hoard.spillForHealthLost(shareBefore, shareAfter, this.isExposed());
      if (requestedShare <= this.phaseFloorShare() + 1.0E-9 && this.isPhaseGateOpen() && this.transition == null) {
         this.phaseThresholdReached = true;
      }
   }

   public void onStaggerSource(BossStagger.Source source) {
      this.stagger.add(source);
   }

   private double healthShare() {
      // The max-health divisor is floored at 1, so the share stays finite.
      return this.getExactHealth() / Math.max(1.0, this.boss.m_21233_());
   }

   /**
    * Keeps the fractional value while the entity's float still matches it, and adopts the entity
    * value when health changed elsewhere. An exact 99.75 matching a float 99.75 is kept.
    */
   public double getExactHealth() {
      float entityHealth = this.boss.m_21223_();
      if ((float)this.exactHealth != entityHealth) {
         this.exactHealth = entityHealth;
      }

      return this.exactHealth;
   }

   public void setExactHealth(double exactHealth) {
      this.exactHealth = exactHealth;
   }

   public void forceKill() {
      if (this.killResult == null && !this.playerDied) {
         this.onBossKilled();
      }
   }

   /**
    * Target 0 restores full health and resets the consume and last-call state. Any other target
    * moves the fight to the phase before it, backdates the phase start so the gate is open, sets
    * health just above that phase's floor, and triggers the threshold, starting the transition
    * into the target phase.
    */
   public String debugEnterPhase(int index) {
      if (this.isOver()) {
         return "The fight is over.";
      } else {
         int target = Math.max(0, Math.min(index, this.config.getPhases().size() - 1));
         if (this.isAnythingRunning()) {
            this.cancelAttack();
         }

         this.transition = null;
         this.invulnerable = false;
         if (target == 0) {
            this.boss.setFight(null);
            this.boss.m_21153_(this.boss.m_21233_());
            this.boss.setFight(this);
            this.consumeFromTick = -1;
            this.lastCallDone = false;
            this.enterPhase(0);
            return "Back to " + this.getPhase().getName() + " at full health.";
         } else {
            this.phaseIndex = target - 1;
            this.phaseStartTick = this.tick - (int)Math.ceil(this.getRules().getPhaseGateSeconds() * 20.0);
            this.boss.setFight(null);
            this.boss.m_21153_((float)(this.getPhase().getHealthShareTo() * this.boss.m_21233_()) + 1.0F);
            this.boss.setFight(this);
            this.onPhaseThreshold();
            return "Skipping to " + this.config.getPhases().get(target).getName() + ".";
         }
      }
   }

   /**
    * An unknown id is rejected with the list of known ids. A known one cancels whatever is running
    * and starts immediately as an unchained attack.
    */
   public String debugStartAttack(String attackId) {
      if (VesselAttacks.get(attackId) == null) {
         return "Unknown attack " + attackId + ". Known: " + VesselAttacks.ids();
      } else if (!this.isOver() && this.transition == null) {
         if (this.isAnythingRunning()) {
            this.cancelAttack();
         }

         this.startAttack(attackId);
         return "The Vessel casts " + this.attackName(attackId) + ".";
      } else {
         return "Not now: the fight is over or in a transition.";
      }
   }

   public String debugStaggerNow() {
      if (!this.canBeStaggered()) {
         return "It can't be staggered right now.";
      } else {
         return this.stagger.fillNow() ? "Staggered." : "The stagger bar is locked or staggering is off.";
      }
   }

   /**
    * Counts only the first fall of each player. If this was the last standing player, the hoard
    * floor is cleared before the fallen player's hoard is taken back.
    */
   public void onPlayerFallen(UUID playerId) {
      VesselTarget fallen = this.targets.get(playerId);
      if (fallen != null && !fallen.isFallen()) {
         if (this.isLastOneStanding(fallen)) {
            this.hoard.clearFloor();
         }

         this.hoard.takeBack(fallen);
         if (fallen == this.target) {
            this.focusClosestTarget();
         }
      }
   }

   /**
    * Also returns true when the fallen player is the only tracked target.
    */
   private boolean isLastOneStanding(VesselTarget fallen) {
      for (VesselTarget each : this.targets.values()) {
         if (each != fallen && !each.isFallen()) {
            return false;
         }
      }

      return true;
   }

   public boolean isAnyoneStanding() {
      for (VesselTarget each : this.targets.values()) {
         if (!each.isFallen()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Setting playerDied first makes tick stop on its next call and makes canTakeDamage refuse
    * damage.
    */
   public void onEveryoneFallen() {
      this.playerDied = true;
      if (this.isAnythingRunning()) {
         this.cancelAttack();
      }

      this.hoard.loseEverything();
   }

   public boolean isOver() {
      return this.playerDied || this.killResult != null;
   }

   @Nullable
   public VesselFight.KillResult getKillResult() {
      return this.killResult;
   }

   public boolean isKillScreenDue() {
      return this.killResult != null && this.tick >= this.killScreenTick;
   }

   public String getLastHitBy(UUID playerId) {
      VesselTarget hit = this.targets.get(playerId);
      return hit == null ? "" : hit.getLastHitBy();
   }

   /**
    * Reports 0 after the kill whatever the entity still holds.
    */
   public double getHealthShare() {
      return this.killResult != null ? 0.0 : this.healthShare();
   }

   public void cleanUp() {
      if (this.isAnythingRunning()) {
         this.cancelAttack();
      }

      this.adds.discardAll();
      this.floor.clearAll();
      this.vesselFloor.clearPulls();
      this.hoard.clearFloor();
      this.dropEveryoneToFloor();
      this.stopTether();
   }

   /**
    * Health is rounded to 4 decimals, and stagger and tether to 2. The cast and tether entries are
    * written only while active, and the tether share is capped at 1 with a divisor floored at
    * 1e-6.
    */
   public CompoundTag writeHudState() {
      CompoundTag state = new CompoundTag();
      state.m_128350_("health", (float)(Math.round(this.getHealthShare() * 10000.0) / 10000.0));
      state.m_128405_("phase", this.phaseIndex);
      state.m_128379_("transition", this.transition != null);
      state.m_128379_("dead", this.killResult != null);
      state.m_128379_("immune", !this.canTakeDamage());
      state.m_128405_("killTick", this.killTick());
      state.m_128405_("bossId", this.boss.m_142049_());
      if (!this.castName.isEmpty()) {
         state.m_128359_("cast", this.castName);
         state.m_128405_("castStart", this.castStartTick);
         state.m_128405_("castEnd", this.castEndTick);
      }

      state.m_128405_("exposedUntil", this.exposedUntilTick);
      state.m_128405_("staggeredUntil", this.stagger.getStaggeredUntilTick());
      state.m_128405_("staggerLockedUntil", this.stagger.getLockedUntilTick());
      state.m_128350_("stagger", (float)(Math.round(this.stagger.barShare() * 100.0) / 100.0));
      state.m_128379_("guarded", this.guarded);
      if (this.tetherActive) {
         state.m_128350_("tether", (float)(Math.round(Math.min(1.0, this.tetherDebt / Math.max(1.0E-6, this.tetherBreakShare)) * 100.0) / 100.0));
      }

      state.m_128405_("consumeFrom", this.consumeFromTick);
      state.m_128405_("enrageStart", this.enrageStartTick);
      state.m_128405_("tier", this.greedTier);
      CompoundTag players = new CompoundTag();
      this.targets.forEach((playerId, each) -> {
         CompoundTag own = new CompoundTag();
         own.m_128405_("coins", (int)Math.floor(each.getCoinsHeld()));
         own.m_128405_("gilded", each.getGildedStacks());
         own.m_128405_("interest", each.getInterestStacks());
         own.m_128379_("corroded", each.isCorroded());
         players.m_128365_(playerId.toString(), own);
      });
      state.m_128365_("players", players);
      return state;
   }

   /**
    * Takes the smaller of two curves. Consume shrinks linearly from 28.5 down to the minimum; for
    * example, 400 ticks at 0.5 per second gives 18.5. Enrage collapses to 0 over 200 ticks, giving
    * 14.25 after 100. Being static, it can be recomputed from the tick values the HUD state
    * carries.
    */
   public static double voidRadiusAt(double tick, int consumeFromTick, int enrageStartTick, double shrinkPerSecond, double minimumRadius) {
      double radius = 28.5;
      if (consumeFromTick != -1) {
         radius = Math.min(radius, Math.max(minimumRadius, 28.5 - (tick - consumeFromTick) / 20.0 * shrinkPerSecond));
      }

      if (enrageStartTick != -1) {
         radius = Math.min(radius, 28.5 * (1.0 - Math.min(1.0, (tick - enrageStartTick) / 200.0)));
      }

      return Math.max(0.0, radius);
   }

   /**
    * An attack waiting to start as a chain tail, with the exposed hold it inherits from the head.
    */
   private record QueuedAttack(String attackId, int holdExposedTicks) {
   }

   public record KillResult(int killTicks, String grade, int burstMotes, double burstCoins) {
   }

   /**
    * A null run marks the plain pause used when the next phase has no transition attack.
    */
   private record Transition(int toPhaseIndex, int startTick, @Nullable VesselAttackRun<?> run, int length) {
   }
}
