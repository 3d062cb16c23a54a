/*
 * A duel opponent built on the skeleton that fights one player by id, firing simulated, lead-aimed
 * arrows and dashing around inside an optional circular arena. joinDuel sets the duelist, round,
 * arena and round profile, and the profile then supplies move speed, run speed, arrow speed,
 * spread, lead and shot timing. Each server tick the entity resolves the duelist, updates a
 * smoothed velocity estimate, keeps itself inside the arena and counts down a cooldown. At zero it
 * either flanks for line of sight or shoots and runs. All of this state is written to and read
 * back from NBT.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.core.vault.challenge.wildwest.BillyRound;
import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.ITotemIgnore;
import selnenor.vault.entity.boss.fight.BossArena;
import selnenor.vault.init.ModSounds;
import selnenor.vault.item.ChallengeWeaponItem;

import java.util.UUID;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

public class BillyEntity extends Skeleton implements ITotemIgnore, IModifierImmunity {
   private static final int FIRST_SHOT_TICKS = 11;
   private static final double RUN_MIN_DISTANCE = 5.0;
   private static final double RUN_DISTANCE_SPREAD = 4.0;
   /**
    * In radians, used as a total spread centred on the heading away from the duelist, so the run
    * heading varies by up to ±1.2566 rad.
    */
   private static final double RUN_ANGLE_SPREAD = 2.5132741228718345;
   /**
    * Flank headings are offset from the duelist-to-Billy heading by this plus up to
    * FLANK_ANGLE_SPREAD, giving 1.047 to 1.833 rad to either side.
    */
   private static final double FLANK_MIN_ANGLE = 1.0471975511965976;
   private static final double FLANK_ANGLE_SPREAD = 0.7853981633974483;
   private static final double FLANK_MIN_DISTANCE = 6.0;
   private static final double FLANK_MAX_DISTANCE = 12.0;
   /** Distance kept inside the veil's edge when picking a run target. */
   private static final double KEEP_FROM_VEIL = 2.0;
   /** Share of the duelist's height that is aimed at. */
   private static final double AIM_HEIGHT_SHARE = 0.5;
   /** Per-tick drag and gravity the aim simulation assumes for the arrow. */
   private static final double ARROW_DRAG = 0.99;
   private static final double ARROW_GRAVITY = 0.05;
   /**
    * Bounds of the pitch bisection; a target higher than a 45° shot can reach converges to this
    * upper limit.
    */
   private static final double MAX_AIM_PITCH = Math.toRadians(45.0);
   /** Below this horizontal gap the aim is a straight line; the solver divides by the gap. */
   private static final double CLOSE_AIM_DISTANCE = 0.5;
   /**
    * Fourteen halvings of the 90° range leave an interval of about 0.0001 rad.
    */
   private static final int AIM_SEARCH_STEPS = 14;
   /**
    * A simulated arrow that has not covered the gap after this many ticks counts as never
    * arriving.
    */
   private static final int MAX_FLIGHT_TICKS = 100;
   /** Weight of the newest step in the smoothed duelist velocity. */
   private static final double TARGET_VELOCITY_SMOOTHING = 0.5;
   /** Cap on a single tick's tracked horizontal step of the duelist. */
   private static final double MAX_TRACKED_SPEED = 0.6;
   @Getter
   @Setter
   private UUID challengeManagerId;
   @Getter
   @Nullable
   private UUID duelistId;
   @Getter
   private int round = 1;
   /**
    * Default until joinDuel or a load replaces it, so a spawned but unjoined entity still has
    * speeds and timings to use.
    */
   private BillyRound profile = BillyRound.legacy(1, null);
   @Nullable
   private BossArena veil;
   /**
    * Counts down once per server tick while a duelist is present; it is only refilled after an
    * actual shot.
    */
   private int shootCooldown = FIRST_SHOT_TICKS;
   private boolean duelistHit;
   @Nullable
   private Vec3 lastDuelistPosition;
   /**
    * Horizontal blocks per tick, smoothed by trackDuelist and used to lead shots.
    */
   private Vec3 duelistVelocity = Vec3.f_82478_;

   public BillyEntity(EntityType<? extends Skeleton> type, Level level) {
      super(type, level);
   }

   public static AttributeSupplier.Builder createAttributes() {
      // Built on the shared monster attribute set; the second entry is the movement speed that
      // applyProfile later overwrites with the round's value.
      return Monster.m_33035_()
         .m_22268_(Attributes.f_22277_, 50.0)
         .m_22268_(Attributes.f_22279_, 0.25)
         .m_22268_(Attributes.f_22281_, 1.0)
         .m_22268_(Attributes.f_22282_, 0.0)
         .m_22268_(Attributes.f_22278_, 1.0)
         .m_22268_(Attributes.f_22276_, 20.0)
         .m_22268_(Attributes.f_22284_, 0.0);
   }

   @Override
   protected void m_8099_() {
      // Only wandering and looking goals are registered; the target is set directly by findDuelist
      // rather than by a targeting goal.
      this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
      this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
      this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
   }

   /**
    * Left empty so no weapon attack goal is installed; shooting is driven from {@link #m_8107_()}.
    */
   public void m_32164_() {
   }

   /**
    * Must be called after spawning, because the spawn hook resets the cooldown to FIRST_SHOT_TICKS
    * and this replaces it with the profile's own first-shot delay.
    */
   public void joinDuel(UUID duelistId, int round, BillyRound profile, @Nullable BossArena veil) {
      this.duelistId = duelistId;
      this.round = round;
      this.veil = veil;
      this.applyProfile(profile);
      this.shootCooldown = profile.firstShotTicks();
   }

   public boolean isDuelist(Entity entity) {
      return this.duelistId != null && this.duelistId.equals(entity.m_142081_());
   }

   public void onDuelistHit() {
      this.duelistHit = true;
   }

   public boolean hasHitDuelist() {
      return this.duelistHit;
   }

   private void applyProfile(BillyRound profile) {
      this.profile = profile;
      // The profile's move speed is written into the base value of the speed attribute, so it
      // takes effect only when this is called (on join and on load).
      AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
      if (speed != null) {
         speed.m_22100_(profile.moveSpeed());
      }
   }

   @Override
   public boolean isTotemIgnored() {
      return true;
   }

   @Override
   public boolean m_7301_(MobEffectInstance effect) {
      return false;
   }

   @Override
   public boolean m_6469_(DamageSource source, float amount) {
      // Damage whose source entity is not a wild-west projectile is refused with false before the
      // inherited handling runs, so ordinary weapons and environmental damage do nothing.
      if (!ChallengeWeaponItem.isWildWestProjectile(source.m_7640_())) {
         return false;
      }
      return super.m_6469_(source, amount);
   }

   @Override
   public void m_8107_() {
      super.m_8107_();
      // Only the server side runs the duel logic.
      if (this.f_19853_.f_46443_) {
         return;
      }
      Player duelist = this.findDuelist();
      // Tracking is reset when the duelist is lost, so their next appearance does not produce a
      // velocity from a stale position.
      if (duelist == null) {
         this.lastDuelistPosition = null;
         this.duelistVelocity = Vec3.f_82478_;
         return;
      }
      // Tracking runs every tick, even during cooldown, so the velocity estimate is current when a
      // shot fires.
      this.trackDuelist(duelist);
      this.m_21563_().m_24960_(duelist, 30.0F, 30.0F);
      this.stayInsideVeil();
      // The cooldown stays at zero while sight is blocked, so Billy fires on the first tick the
      // duelist comes back into view.
      if (this.shootCooldown > 0) {
         this.shootCooldown--;
         return;
      }
      // Without line of sight, circle to a new angle instead of shooting.
      if (!this.m_21574_().m_148306_(duelist)) {
         // A new flank is only chosen once the current path is finished, so a running move is not
         // replaced every tick.
         if (this.m_21573_().m_26571_()) {
            this.flankAround(duelist);
         }
         return;
      }
      this.shootAt(duelist);
      // Shooting comes before running, so the arrow leaves from the position used for aiming.
      this.runFrom(duelist);
      this.shootCooldown = this.profile.shotIntervalTicks();
   }

   /**
    * Resolves the duelist by id and keeps them as the target; drops the target when the duelist
    * is missing, dead or spectating.
    */
   @Nullable
   private Player findDuelist() {
      if (this.duelistId == null) {
         return null;
      }
      Player duelist = this.f_19853_.m_46003_(this.duelistId);
      // Dead, spectating or absent duelists all clear the current target, so the inherited
      // skeleton behaviour does not keep chasing them.
      if (duelist == null || !duelist.m_6084_() || duelist.m_5833_()) {
         if (this.m_5448_() != null) {
            this.m_6710_(null);
         }
         return null;
      }
      // The target is only reassigned when it differs, which avoids setting the same target every
      // tick.
      if (this.m_5448_() != duelist) {
         this.m_6710_(duelist);
      }
      return duelist;
   }

   private void trackDuelist(Player duelist) {
      Vec3 position = duelist.m_20182_();
      if (this.lastDuelistPosition != null) {
         Vec3 delta = position.m_82546_(this.lastDuelistPosition);
         // Vertical movement is discarded so jumping and falling do not drive the lead.
         delta = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
         // Caps teleports and knockback: a 2-block jump between ticks counts as 0.6.
         if (delta.m_82553_() > MAX_TRACKED_SPEED) {
            delta = delta.m_82541_().m_82490_(MAX_TRACKED_SPEED);
         }
         // With the 0.5 weight, a previous 0.0 and a capped step of 0.6 give 0.3; a following step
         // of 0.2 gives 0.15 + 0.1 = 0.25.
         this.duelistVelocity = this.duelistVelocity
            .m_82490_(1.0 - TARGET_VELOCITY_SMOOTHING)
            .m_82549_(delta.m_82490_(TARGET_VELOCITY_SMOOTHING));
      }
      this.lastDuelistPosition = position;
   }

   /**
    * Walks back toward the veil centre once outside, but only when no path is running.
    */
   private void stayInsideVeil() {
      if (this.veil == null || !this.veil.isOutside(this.m_20185_(), this.m_20189_())) {
         return;
      }
      if (this.m_21573_().m_26571_()) {
         this.runTo(this.veil.centreX(), this.veil.centreZ());
      }
   }

   private void shootAt(Player duelist) {
      BillyArrowEntity arrow = new BillyArrowEntity(this.f_19853_, this);
      double speed = this.profile.arrowSpeed();
      Vec3 shoulder = arrow.m_20182_();
      // The aim point is at half the duelist's height, measured from their feet.
      Vec3 body = new Vec3(duelist.m_20185_(), duelist.m_20227_(AIM_HEIGHT_SHARE), duelist.m_20189_());
      /*
       * Solved twice: first on the body as it is, then on where the duelist is expected to be
       * after that first flight time.
       */
      Aim first = aimAt(shoulder, body, speed);
      // Shifts the target by velocity × flight ticks × lead; for example 0.3 blocks per tick over
      // 10 ticks with a lead of 1.0 moves the aim point 3 blocks.
      Vec3 ledBody = body.m_82549_(this.duelistVelocity.m_82490_(first.flightTicks() * this.profile.lead()));
      Vec3 aim = aimAt(shoulder, ledBody, speed).direction();
      arrow.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, (float)speed, this.profile.spread());
      this.m_5496_(ModSounds.WILD_WEST_SHOOT, 1.0F, 1.0F / (this.m_21187_().nextFloat() * 0.4F + 0.8F));
      this.f_19853_.m_7967_(arrow);
   }

   /**
    * Bisects the launch pitch until the simulated arrival height matches the target's rise.
    */
   private static Aim aimAt(Vec3 from, Vec3 to, double speed) {
      // The bisection below assumes that a higher pitch gives a higher arrival height, which holds
      // within ±45°.
      double dx = to.f_82479_ - from.f_82479_;
      double dz = to.f_82481_ - from.f_82481_;
      double horizontal = Math.sqrt(dx * dx + dz * dz);
      double drop = to.f_82480_ - from.f_82480_;
      // Very close targets skip the solver, which divides by the horizontal gap; the raw,
      // unnormalised offset is returned with a flight time of 1 tick.
      if (horizontal < CLOSE_AIM_DISTANCE) {
         return new Aim(to.m_82546_(from), 1.0);
      }
      double low = -MAX_AIM_PITCH;
      double high = MAX_AIM_PITCH;
      for (int i = 0; i < AIM_SEARCH_STEPS; i++) {
         double pitch = (low + high) / 2.0;
         // A pitch that never arrives returns negative infinity, which counts as too low and
         // pushes the search toward steeper shots.
         if (heightWhenArriving(pitch, speed, horizontal) < drop) {
            low = pitch;
         } else {
            high = pitch;
         }
      }
      double pitch = (low + high) / 2.0;
      // Scaling dx and dz by cos(pitch)/horizontal makes the horizontal part of the direction
      // length cos(pitch), so together with sin(pitch) the direction is a unit vector.
      double flat = Math.cos(pitch) / horizontal;
      Vec3 direction = new Vec3(dx * flat, Math.sin(pitch), dz * flat);
      return new Aim(direction, flightTicks(pitch, speed, horizontal));
   }

   private static double heightWhenArriving(double pitch, double speed, double horizontal) {
      double x = speed * Math.cos(pitch);
      double y = speed * Math.sin(pitch);
      double travelled = 0;
      double height = 0;
      for (int tick = 0; tick < MAX_FLIGHT_TICKS; tick++) {
         // Arrival is interpolated linearly within the tick that crosses the gap. For speed 3,
         // pitch 0 and gap 5: after tick 0 the arrow has travelled 3 at height 0 and y is −0.05,
         // so the result is −0.05 × 2 / 2.97 ≈ −0.034.
         if (travelled + x >= horizontal) {
            return height + y * (horizontal - travelled) / x;
         }
         travelled += x;
         height += y;
         // Drag is applied after the move and gravity after drag, matching the step order the
         // simulation assumes.
         x *= ARROW_DRAG;
         y = y * ARROW_DRAG - ARROW_GRAVITY;
      }
      return Double.NEGATIVE_INFINITY;
   }

   /**
    * Simulated ticks until the arrow covers the horizontal distance, interpolated within the last tick.
    */
   private static double flightTicks(double pitch, double speed, double horizontal) {
      double x = speed * Math.cos(pitch);
      double travelled = 0;
      for (int tick = 0; tick < MAX_FLIGHT_TICKS; tick++) {
         // Same stepping as heightWhenArriving without the vertical part; the example speed 3 and
         // gap 5 gives 1 + 2/2.97 ≈ 1.67 ticks.
         if (travelled + x >= horizontal) {
            return tick + (horizontal - travelled) / x;
         }
         travelled += x;
         x *= ARROW_DRAG;
      }
      // Horizontal travel is bounded by about 100 × the starting horizontal speed, so longer gaps
      // fall through to this cap.
      return MAX_FLIGHT_TICKS;
   }

   /** Runs a random distance in a random heading roughly away from the duelist. */
   private void runFrom(Player duelist) {
      // atan2 of the Billy-minus-duelist offset gives the heading pointing away from the duelist.
      double away = Math.atan2(this.m_20189_() - duelist.m_20189_(), this.m_20185_() - duelist.m_20185_());
      double angle = away + (this.f_19796_.nextDouble() - 0.5) * RUN_ANGLE_SPREAD;
      // Gives a run length of 5 to 9 blocks from Billy's own position, later pulled inside the
      // arena by runTo.
      double distance = RUN_MIN_DISTANCE + this.f_19796_.nextDouble() * RUN_DISTANCE_SPREAD;
      this.runTo(this.m_20185_() + Math.cos(angle) * distance, this.m_20189_() + Math.sin(angle) * distance);
   }

   /**
    * Moves to a point off to a random side of the duelist, at a clamped distance from them.
    */
   private void flankAround(Player duelist) {
      double fromDuelist = Math.atan2(this.m_20189_() - duelist.m_20189_(), this.m_20185_() - duelist.m_20185_());
      double side = this.f_19796_.nextBoolean() ? 1 : -1;
      double angle = fromDuelist + side * (FLANK_MIN_ANGLE + this.f_19796_.nextDouble() * FLANK_ANGLE_SPREAD);
      // The radius is measured around the duelist: a Billy 3 blocks away is sent 6 blocks out, and
      // one 20 blocks away is brought in to 12.
      double distance = Mth.m_14008_(this.m_20270_(duelist), FLANK_MIN_DISTANCE, FLANK_MAX_DISTANCE);
      this.runTo(duelist.m_20185_() + Math.cos(angle) * distance, duelist.m_20189_() + Math.sin(angle) * distance);
   }

   private void runTo(double x, double z) {
      double targetX = x;
      double targetZ = z;
      // Every movement goes through here, so each target is pulled inside the arena when one is
      // set.
      if (this.veil != null) {
         double[] pulled = this.veil.pulledInside(x, z, KEEP_FROM_VEIL);
         targetX = pulled[0];
         targetZ = pulled[1];
      }
      // The target keeps Billy's current Y; pathfinding resolves the actual floor.
      this.m_21573_().m_26519_(targetX, this.m_20186_(), targetZ, this.profile.runSpeed());
   }

   /**
    * Left empty, so arrows only come from shootAt.
    */
   public void m_6504_(LivingEntity target, float pullProgress) {
   }

   @Override
   @Nullable
   public SpawnGroupData m_6518_(
      ServerLevelAccessor pLevel, DifficultyInstance pDifficulty, MobSpawnType pReason, @Nullable SpawnGroupData pSpawnData, @Nullable CompoundTag pDataTag
   ) {
      SpawnGroupData data = super.m_6518_(pLevel, pDifficulty, pReason, pSpawnData, pDataTag);
      // Equips a fixed main-hand item and restores the default first-shot delay; joinDuel later
      // replaces the delay.
      this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
      this.shootCooldown = FIRST_SHOT_TICKS;
      return data;
   }

   @Override
   public void m_7380_(CompoundTag nbt) {
      super.m_7380_(nbt);
      nbt.m_128405_("Round", this.round);
      // The whole profile is stored so a reloaded entity keeps its round's speeds and timings
      // rather than rebuilding them.
      nbt.m_128365_("RoundProfile", this.profile.writeNbt());
      nbt.m_128405_("ShootCooldown", this.shootCooldown);
      nbt.m_128379_("DuelistHit", this.duelistHit);
      if (this.duelistId != null) {
         nbt.m_128362_("DuelistId", this.duelistId);
      }
      if (this.veil != null) {
         CompoundTag veilTag = new CompoundTag();
         // The arena is stored as its four numbers and rebuilt as a new BossArena on load.
         veilTag.m_128347_("CentreX", this.veil.centreX());
         veilTag.m_128347_("CentreZ", this.veil.centreZ());
         veilTag.m_128347_("FloorY", this.veil.floorY());
         veilTag.m_128347_("Radius", this.veil.radius());
         nbt.m_128365_("Veil", veilTag);
      }
      if (this.challengeManagerId != null) {
         nbt.m_128362_("ChallengeManagerId", this.challengeManagerId);
      }
   }

   @Override
   public void m_7378_(CompoundTag nbt) {
      super.m_7378_(nbt);
      // The round is read before the profile because the fallback legacy profile is built from it.
      if (nbt.m_128441_("Round")) {
         this.round = nbt.m_128451_("Round");
      }
      // applyProfile is called again so the stored move speed is reapplied to the attribute.
      this.applyProfile(
         nbt.m_128441_("RoundProfile") ? BillyRound.readNbt(nbt.m_128469_("RoundProfile")) : BillyRound.legacy(this.round, null)
      );
      if (nbt.m_128441_("ShootCooldown")) {
         this.shootCooldown = nbt.m_128451_("ShootCooldown");
      }
      // A missing flag reads as false.
      this.duelistHit = nbt.m_128471_("DuelistHit");
      // A missing duelist id clears any current duelist, while a missing veil leaves the current
      // one in place.
      this.duelistId = nbt.m_128403_("DuelistId") ? nbt.m_128342_("DuelistId") : null;
      if (nbt.m_128441_("Veil")) {
         CompoundTag veilTag = nbt.m_128469_("Veil");
         this.veil = new BossArena(veilTag.m_128459_("CentreX"), veilTag.m_128459_("CentreZ"), veilTag.m_128459_("FloorY"), veilTag.m_128459_("Radius"));
      }
      if (nbt.m_128403_("ChallengeManagerId")) {
         this.challengeManagerId = nbt.m_128342_("ChallengeManagerId");
      }
   }

   /**
    * Fixed vanilla sounds for ambient, hurt, death and step.
    */
   protected SoundEvent m_7515_() {
      return SoundEvents.f_12423_;
   }

   protected SoundEvent m_7975_(DamageSource damageSource) {
      return SoundEvents.f_12381_;
   }

   protected SoundEvent m_5592_() {
      return SoundEvents.f_12424_;
   }

   protected SoundEvent m_7878_() {
      return SoundEvents.f_12383_;
   }

   /**
    * Both drop-related overrides are left empty, so none of the inherited behaviour for them runs.
    */
   @Override
   protected void m_7625_(DamageSource source, boolean recentlyHit) {
   }

   protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
   }

   @Override
   public ModifierPredicate getImmunity() {
      // Always reports TRUE as its immunity, and setImmunity ignores whatever it is given.
      return ModifierPredicate.TRUE;
   }

   @Override
   public void setImmunity(ModifierPredicate immunity) {
   }

   /**
    * The direction is a unit vector from the solver, or the raw offset in the close case; the
    * flight time is in ticks and can be fractional.
    */
   public record Aim(Vec3 direction, double flightTicks) {
   }
}
