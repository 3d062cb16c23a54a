/*
 * Shapes a launched player's vertical arc through a hidden mob effect whose amplifier holds the
 * Mode. gravityShare, isHovering and settleHover read the live effect for per-tick use, while
 * launchSpeedForRise and riseTicks replay the same gravity rule through nextRiseSpeed to plan a
 * launch. Because both paths share the private gravityShare, the planned climb and the effect's
 * duration follow one gravity profile.
 */
package selnenor.vault.skill.ability;

import selnenor.vault.init.ModEffects;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * A hidden effect that lightens a launched player's gravity.
 *
 * <p>The effect carries two shapes of arc, picked by {@link Mode}:</p>
 * <ul>
 *   <li>{@link Mode#FLOATY_APEX}: gravity is lightened as the vertical speed nears zero, down to
 *       a quarter of it at the apex.</li>
 *   <li>{@link Mode#HOVER}: like the floaty apex while rising; once no longer rising, gravity is
 *       cancelled unless the player sneaks.</li>
 * </ul>
 *
 * <p>The effect shows no particles and no icon.</p>
 */
public final class LaunchGravity {

   /** Vanilla gravity per tick. */
   private static final double PLAYER_GRAVITY_PER_TICK = 0.08;

   /** Vanilla vertical drag per tick. */
   private static final double PLAYER_VERTICAL_DRAG = 0.98;

   /** Vertical speed below which gravity is lightened. */
   private static final double APEX_SPEED_BAND = 0.2;

   /** Share of gravity left at zero vertical speed. */
   private static final double APEX_LOWEST_GRAVITY_SHARE = 0.25;

   /** Share of horizontal motion kept per tick while hovering. */
   private static final double HOVER_HORIZONTAL_KEEP_PER_TICK = 0.8;

   /** Share of vertical motion kept per tick while hovering. */
   private static final double HOVER_VERTICAL_SETTLE_PER_TICK = 0.5;

   /** Upper bound of the launch speed search. */
   private static final double MAX_LAUNCH_SPEED = 6.0;

   /** Bisection steps of the launch speed search. */
   private static final int LAUNCH_SPEED_SEARCH_STEPS = 24;

   /** Cap on the number of simulated rise ticks. */
   private static final int MOST_SIMULATED_RISE_TICKS = 400;

   /** How many ticks of apex the floaty-apex effect adds past the rise. */
   private static final int APEX_TICKS_AFTER_RISE = 12;

   private LaunchGravity() {
   }

   /**
    * How the arc is lightened. The ordinal is stored in the effect's amplifier.
    */
   public enum Mode {
      FLOATY_APEX,
      HOVER;

      private static Mode ofAmplifier(int amplifier) {
         Mode[] modes = values();
         // Out-of-range amplifiers are clamped: a negative one gives FLOATY_APEX, 2 or more gives
         // HOVER.
         return modes[Math.max(0, Math.min(modes.length - 1, amplifier))];
      }
   }

   /** Not curable by items. */
   public static class Effect extends MobEffect {

      private static final int COLOR = 0x9B5CFF;

      public Effect(ResourceLocation id) {
         super(MobEffectCategory.BENEFICIAL, COLOR);
         this.setRegistryName(id);
      }

      @Override
      public List<ItemStack> getCurativeItems() {
         return List.of();
      }
   }

   /** Applies the hidden effect for at least one tick. */
   public static void grant(LivingEntity entity, Mode mode, int ticks) {
      entity.m_7292_(new MobEffectInstance(ModEffects.LAUNCH_GRAVITY, Math.max(1, ticks), mode.ordinal(), false, false, false));
   }

   /**
    * A floaty-apex launch at the given speed: as long as its rise takes, plus the apex ticks.
    */
   public static void grantFloatyApex(LivingEntity entity, double launchSpeed) {
      // The rise is simulated under FLOATY_APEX so the effect lasts through the lightened climb;
      // the extra 12 ticks cover the slow turn at the top.
      grant(entity, Mode.FLOATY_APEX, riseTicks(Mode.FLOATY_APEX, launchSpeed) + APEX_TICKS_AFTER_RISE);
   }

   public static Optional<Mode> activeMode(LivingEntity entity) {
      MobEffectInstance effect = entity.m_21124_(ModEffects.LAUNCH_GRAVITY);
      // An instance whose m_19557_ is not positive counts as absent.
      if (effect != null && effect.m_19557_() > 0) {
         return Optional.of(Mode.ofAmplifier(effect.m_19564_()));
      }
      return Optional.empty();
   }

   /** Share of gravity to apply this tick; 1 for non-players and without the effect. */
   public static double gravityShare(LivingEntity entity) {
      if (!(entity instanceof Player)) {
         return 1.0;
      }
      // m_6144_ is passed as the sneaking flag, which only changes the result in HOVER once the
      // player stops rising.
      return activeMode(entity)
         .<Double>map(mode -> gravityShare(mode, entity.m_20184_().f_82480_, entity.m_6144_()))
         .orElse(1.0);
   }

   /**
    * Whether a player is hovering this tick: hover mode, not rising and not sneaking.
    */
   public static boolean isHovering(LivingEntity entity) {
      return entity instanceof Player
          && activeMode(entity).filter(mode -> mode == Mode.HOVER).isPresent()
          && entity.m_20184_().f_82480_ <= 0.0
          && !entity.m_6144_();
   }

   /**
    * Damps a hovering player's motion each tick.
    */
   public static void settleHover(LivingEntity entity) {
      if (!isHovering(entity)) {
         return;
      }
      Vec3 motion = entity.m_20184_();
      // Each tick the vertical motion halves and the horizontal keeps 80%: a fall of -0.4 becomes
      // -0.2, then -0.1, so the player settles in place.
      entity.m_20334_(
          motion.f_82479_ * HOVER_HORIZONTAL_KEEP_PER_TICK,
          motion.f_82480_ * HOVER_VERTICAL_SETTLE_PER_TICK,
          motion.f_82481_ * HOVER_HORIZONTAL_KEEP_PER_TICK
      );
   }

   /**
    * The smallest upward speed that carries a player at least this far under full gravity.
    */
   public static double launchSpeedForRise(double blocks) {
      return launchSpeedForRise(null, blocks);
   }

   /**
    * The smallest upward speed, found by bisection, that carries the player {@code blocks} up under
    * {@code mode}'s gravity profile, or under full gravity when {@code null}.
    */
   public static double launchSpeedForRise(@Nullable Mode mode, double blocks) {
      // Only fastEnough is returned, so the answer reaches blocks whenever any tried speed did; 24
      // halvings narrow 6.0 to about 3.6e-7. If even 6.0 falls short it comes back unchanged, and
      // a target of 0 or less drives the result toward 0.
      double tooSlow = 0.0;
      double fastEnough = MAX_LAUNCH_SPEED;
      for (int step = 0; step < LAUNCH_SPEED_SEARCH_STEPS; step++) {
         double tried = (tooSlow + fastEnough) / 2.0;
         if (riseFor(mode, tried) < blocks) {
            tooSlow = tried;
         }
         else {
            fastEnough = tried;
         }
      }
      return fastEnough;
   }

   /** Ticks the player climbs after a vertical launch until the rise speed runs out. */
   public static int riseTicks(Mode mode, double launchSpeed) {
      int ticks = 0;
      double speed = launchSpeed;
      // The 400-tick cap bounds the loop; a launch speed of 0 or less returns 0 ticks.
      while (speed > 0.0 && ticks < MOST_SIMULATED_RISE_TICKS) {
         speed = nextRiseSpeed(mode, speed);
         ticks++;
      }
      return ticks;
   }

   /** The height gained during the simulated rise. */
   private static double riseFor(@Nullable Mode mode, double launchSpeed) {
      double rise = 0.0;
      int ticks = 0;
      double speed = launchSpeed;
      while (speed > 0.0 && ticks < MOST_SIMULATED_RISE_TICKS) {
         // The speed is added before gravity applies: under full gravity 0.42 climbs 0.42 on the
         // first tick, then (0.42 - 0.08) * 0.98 = 0.3332 on the next, and so on.
         rise += speed;
         speed = nextRiseSpeed(mode, speed);
         ticks++;
      }
      return rise;
   }

   /** One tick of the rise: gravity, then drag. */
   private static double nextRiseSpeed(@Nullable Mode mode, double speed) {
      // Sneaking is taken as false, and since the speed is positive throughout the rise, HOVER and
      // FLOATY_APEX plan identical climbs.
      return (speed - PLAYER_GRAVITY_PER_TICK * LaunchGravity.gravityShare(mode, speed, false)) * PLAYER_VERTICAL_DRAG;
   }

   /**
    * Share of gravity to apply for this tick's {@code verticalSpeed}; full gravity when
    * {@code mode} is {@code null}.
    */
   private static double gravityShare(@Nullable Mode mode, double verticalSpeed, boolean sneaking) {
      if (mode == null) {
         return 1.0;
      }
      if (mode == Mode.HOVER && verticalSpeed <= 0.0) {
         // Hovering cancels gravity unless the player sneaks.
         return sneaking ? 1.0 : 0.0;
      }
      // Lighter as the vertical speed nears zero.
      double shareOfBand = Math.min(1.0, Math.abs(verticalSpeed) / APEX_SPEED_BAND);
      // At speed 0.1 the band share is 0.5, giving 0.25 + 0.75 * 0.5 = 0.625; at 0.2 or faster in
      // either direction the share is 1, so gravity is full.
      return APEX_LOWEST_GRAVITY_SHARE + (1.0 - APEX_LOWEST_GRAVITY_SHARE) * shareOfBand;
   }
}
