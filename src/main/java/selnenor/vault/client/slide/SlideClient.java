/*
 * Runs the local player's slide on the client, once per client tick at the START phase. The
 * trinket's code must keep calling markWorn, because the worn mark lasts only three ticks. All
 * state is static, for this client's one player. The tick handler detects a new sneak press or a
 * landing with sneak held, may start a slide, then keepSliding updates speed and direction and
 * overwrites the horizontal velocity. SlideTrinket is told every tick whether a slide is on.
 */
package selnenor.vault.client.slide;

import selnenor.vault.client.LocalPlayerMovement;
import selnenor.vault.gear.trinket.effects.SlideTrinket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The slide itself — holding sneak after a run keeps you going while the trinket is worn. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class SlideClient {

	/** Slowest the slide is allowed to get before it simply ends. */
	private static final double SLOWEST_SLIDE_SPEED = 0.12;
	/** Airborne ticks after which the slide ends. */
	private static final int AIRBORNE_TICKS_THAT_END_A_SLIDE = 12;
	/** Degrees of direction change that count as a full corner. */
	private static final double DEGREES_OF_A_FULL_CORNER = 90.0;
	/** An axis counts as blocked when less than this share of the intended motion along it was made. */
	private static final double SHARE_MOVED_THAT_COUNTS_AS_BLOCKED = 0.5;
	/** Smallest length left along a wall that still lets the slide ride it. */
	private static final double SMALLEST_SHARE_ALONG_A_WALL_TO_RIDE_IT = 0.5;
	/** Slowest run-up speed a slide may start from. */
	private static final double SLOWEST_START_SPEED = 0.25;
	/** How much faster than the run-up the slide starts. */
	private static final double START_BOOST = 1.1;
	/**
	 * Tick budget of a slide; it counts down in the air as well as on the ground.
	 */
	private static final int LONGEST_SLIDE_TICKS = 24;

	/** Share of slide speed kept per tick. */
	private static final double SPEED_KEPT_PER_TICK = 0.985;
	/** Degrees per tick the direction may be steered to chase where the player looks. */
	private static final double STEER_DEGREES_PER_TICK = 10.0;
	/** Speed gained per full 90 degrees turned, before {@link #SPEED_KEPT_PER_TICK} is applied. */
	private static final double CORNER_GAIN = 0.15;
	/** Gain per tick while riding along a wall. */
	private static final double WALL_GAIN_PER_TICK = 0.05;
	/** Ceiling on slide speed as a multiple of the run-up speed. */
	private static final double FASTEST_SPEED_GAIN = 1.5;
	/**
	 * Ticks after stopSliding during which canStartSliding refuses a new slide.
	 */
	private static final int COOLDOWN_TICKS = 10;

	/** How many ticks a worn mark lasts. */
	private static final int WORN_MEMORY_TICKS = 3;

	/**
	 * Counts down from WORN_MEMORY_TICKS each tick; markWorn refills it.
	 */
	private static int wornTicksLeft;
	private static boolean sliding;
	/**
	 * sneakWasHeld and wasOnGround hold last tick's values so that presses and landings can be
	 * detected as edges.
	 */
	private static boolean sneakWasHeld;
	private static boolean wasOnGround;
	private static int slideTicksLeft;
	private static int cooldownTicksLeft;
	/**
	 * Consecutive ticks in the air during the current slide; reset to 0 on start and on every
	 * grounded tick.
	 */
	private static int airborneTicks;
	/** Current speed in blocks per tick. */
	private static double slideSpeed;
	/** Run-up speed the slide started from. */
	private static double startSpeed;
	/**
	 * Unit direction of the slide: normalised on start, on landing and on wall rides, and kept at
	 * unit length by the rotation.
	 */
	private static double directionX;
	private static double directionZ;

	private SlideClient() {
	}

	/** Remembers for a few ticks that the local player wears the trinket. */
	public static void markWorn(Player player) {
		// Calls for any player other than the local one are ignored.
		if (player == Minecraft.m_91087_().f_91074_)
			wornTicksLeft = WORN_MEMORY_TICKS;
	}

	private static boolean isWorn() {
		return wornTicksLeft > 0;
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.START)
			return;

		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		// Ends any slide without the cooldown, because stopSliding is not used here.
		if (player == null || minecraft.f_91073_ == null) {
			// No player or level: any slide ends.
			sliding = false;
			SlideTrinket.markSlidingOnThisClient(false);
			return;
		}
		// While paused everything is frozen, including the countdowns.
		if (minecraft.m_91104_())
			return;

		if (wornTicksLeft > 0)
			wornTicksLeft -= 1;

		// A fresh sneak press, or landing with sneak held, can start a slide.
		boolean sneakHeld = player.f_108618_.f_108573_;
		// Counts as a press only on the first tick the key is held.
		boolean sneakJustPressed = sneakHeld && !sneakWasHeld;
		sneakWasHeld = sneakHeld;

		if (cooldownTicksLeft > 0)
			cooldownTicksLeft -= 1;

		boolean justLanded = player.m_20096_() && !wasOnGround;
		wasOnGround = player.m_20096_();

		// A slide already running is never restarted, so a landing mid-slide goes through
		// keepSliding instead.
		if (!sliding && sneakHeld && (sneakJustPressed || justLanded) && canStartSliding(player))
			startSliding(player);

		// A slide started this tick is also advanced in the same tick.
		if (sliding)
			keepSliding(player, sneakHeld);

		SlideTrinket.markSlidingOnThisClient(sliding);
	}

	private static boolean canStartSliding(LocalPlayer player) {
		return isWorn()
				&& cooldownTicksLeft <= 0
				&& player.m_20096_()
				&& LocalPlayerMovement.movesOnFoot(player)
				&& LocalPlayerMovement.horizontalDistanceMovedLastTick(player) >= SLOWEST_START_SPEED;
	}

	private static void startSliding(LocalPlayer player) {
		// canStartSliding has already required a run-up of at least 0.25, so the divisions below
		// never divide by zero.
		double runUp = LocalPlayerMovement.horizontalDistanceMovedLastTick(player);

		sliding = true;
		slideTicksLeft = LONGEST_SLIDE_TICKS;
		airborneTicks = 0;
		// For example, a run-up of 0.3 starts at 0.33, with a ceiling of 0.45 from
		// FASTEST_SPEED_GAIN.
		slideSpeed = runUp * START_BOOST;
		startSpeed = runUp;
		directionX = (player.m_20185_() - player.f_19854_) / runUp;
		directionZ = (player.m_20189_() - player.f_19856_) / runUp;
	}

	private static void stopSliding() {
		sliding = false;
		// The cooldown begins on every normal end, so an immediate re-press cannot chain slides.
		cooldownTicksLeft = COOLDOWN_TICKS;
	}

	private static void keepSliding(LocalPlayer player, boolean sneakHeld) {
		// Read before airborneTicks is reset below, so it is true exactly on the first grounded
		// tick after time in the air.
		boolean justLanded = player.m_20096_() && airborneTicks > 0;

		airborneTicks = player.m_20096_() ? 0 : airborneTicks + 1;
		// The slide ends when sneak is released, the tick budget runs out, the player spends 12
		// ticks in the air, or stops moving on foot.
		if (!sneakHeld || slideTicksLeft <= 0 || airborneTicks >= AIRBORNE_TICKS_THAT_END_A_SLIDE
				|| !LocalPlayerMovement.movesOnFoot(player)) {
			stopSliding();
			return;
		}

		slideTicksLeft -= 1;

		// In the air, speed and direction are left alone and the velocity is not overwritten.
		if (!player.m_20096_()) // in the air the slide carries on untouched
			return;

		if (justLanded)
			carryOnFromTheLanding(player);

		if (player.f_19862_) // horizontal collision
			rideAlongTheWall(player);

		double turnedByDegrees = steerTowardsWhereThePlayerLooks(player);

		// Turning gives some speed back.
		slideSpeed *= 1.0 + CORNER_GAIN * turnedByDegrees / DEGREES_OF_A_FULL_CORNER;
		// The cap comes before decay, so the speed actually applied tops out at 1.5 × startSpeed ×
		// 0.985.
		slideSpeed = Math.min(slideSpeed, startSpeed * FASTEST_SPEED_GAIN);
		slideSpeed *= SPEED_KEPT_PER_TICK;

		// Without turns or walls, 0.33 decays to about 0.23 over 24 ticks, so the tick budget
		// normally ends the slide before this floor does.
		if (slideSpeed < SLOWEST_SLIDE_SPEED) {
			stopSliding();
			return;
		}

		Vec3 verticalVelocity = player.m_20184_();
		// Only the horizontal motion is replaced; the vertical velocity is kept, so gravity and
		// jumps still act.
		player.m_20334_(directionX * slideSpeed, verticalVelocity.f_82480_, directionZ * slideSpeed);
	}

	/** After a drop, the slide continues with the speed and direction of the landing. */
	private static void carryOnFromTheLanding(LocalPlayer player) {
		double horizontal = LocalPlayerMovement.horizontalDistanceMovedLastTick(player);
		// A landing slower than the slide's floor keeps the old speed and direction.
		if (horizontal < SLOWEST_SLIDE_SPEED)
			return;

		slideSpeed = horizontal;
		directionX = (player.m_20185_() - player.f_19854_) / horizontal;
		directionZ = (player.m_20189_() - player.f_19856_) / horizontal;
	}

	/**
	 * Slides along the impacted side instead of dying against it: the blocked axis is dropped
	 * from the direction and the slide gains a little. With too little left along the wall, the
	 * speed is cut to what the player actually moved.
	 */
	private static void rideAlongTheWall(LocalPlayer player) {
		double movedX = player.m_20185_() - player.f_19854_;
		double movedZ = player.m_20189_() - player.f_19856_;

		// An axis is blocked when less than half of its intended motion happened: a direction of
		// (1, 0) at speed 0.4 with movedX of 0.1 is under 0.2, so it counts as blocked.
		boolean blockedX = Math.abs(movedX) < Math.abs(directionX * slideSpeed) * SHARE_MOVED_THAT_COUNTS_AS_BLOCKED;
		boolean blockedZ = Math.abs(movedZ) < Math.abs(directionZ * slideSpeed) * SHARE_MOVED_THAT_COUNTS_AS_BLOCKED;

		double alongX = blockedX ? 0.0 : directionX;
		double alongZ = blockedZ ? 0.0 : directionZ;
		double alongLength = Math.sqrt(alongX * alongX + alongZ * alongZ);

		// Too little along the wall to ride it.
		if (alongLength < SMALLEST_SHARE_ALONG_A_WALL_TO_RIDE_IT) {
			// The speed is cut to what the player actually moved and the direction is kept.
			slideSpeed = Math.min(slideSpeed, LocalPlayerMovement.horizontalDistanceMovedLastTick(player));
			return;
		}

		// With neither axis blocked the length is 1, so the direction stays the same but the gain
		// below still applies.
		directionX = alongX / alongLength;
		directionZ = alongZ / alongLength;
		slideSpeed *= 1.0 + WALL_GAIN_PER_TICK;
	}

	/** Bends the direction towards the look direction within this tick's steering budget. */
	private static double steerTowardsWhereThePlayerLooks(LocalPlayer player) {
		// Converts yaw to radians; (−sin, cos) is the horizontal look vector.
		float yaw = player.m_146908_() * 0.017453292F;
		double lookX = -Mth.m_14031_(yaw);
		double lookZ = Mth.m_14089_(yaw);

		// atan2(cross, dot) is the signed angle from the slide direction to the look direction, in
		// −180..180°.
		double turnedByDegrees = Math.toDegrees(Math.atan2(
				directionX * lookZ - directionZ * lookX,
				directionX * lookX + directionZ * lookZ));
		turnedByDegrees = Mth.m_14008_(turnedByDegrees, -STEER_DEGREES_PER_TICK, STEER_DEGREES_PER_TICK);

		double radians = Math.toRadians(turnedByDegrees);
		// Rotates by the clamped angle; a rotation keeps the direction at unit length.
		double turnedX = directionX * Math.cos(radians) - directionZ * Math.sin(radians);
		double turnedZ = directionX * Math.sin(radians) + directionZ * Math.cos(radians);

		directionX = turnedX;
		directionZ = turnedZ;
		// The unsigned angle feeds the corner gain, so turning either way adds speed.
		return Math.abs(turnedByDegrees);
	}
}
