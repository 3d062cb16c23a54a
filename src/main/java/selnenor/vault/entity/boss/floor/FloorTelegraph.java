package selnenor.vault.entity.boss.floor;

import javax.annotation.Nullable;

/**
 * One patch of floor shown to the players and resolved on the server.
 * <p>
 * The fill is derived from the tick, not stored: given the start, lock and impact ticks, {@link #fillProgress}
 * computes how far the fill has swept.
 */
public class FloorTelegraph {

	/**
	 * Sentinel for lockTick, cancelTick and untilTick, so -1 is never usable as a real tick there.
	 */
	public static final int NOT_SET = -1;

	/** How long a cancelled telegraph stays on screen as it fades out. */
	public static final int CANCEL_FADE_TICKS = 6;

	/** Ticks to ramp a telegraph in from nothing. */
	private static final int APPEAR_TICKS = 3;

	/** Fade-in length of a {@link #isHazard() hazard}, in ticks. */
	private static final double HAZARD_FADE_IN_TICKS = 6.0;

	/** Fade-out length of a {@link #isHazard() hazard} before its end tick, in ticks. */
	private static final double HAZARD_FADE_OUT_TICKS = 20.0;

	/** Extra ticks after impact and linger before a non-hazard telegraph expires. */
	private static final int REMOVE_AFTER_LINGER_TICKS = 2;

	private final int id;
	private final int ownerId;
	private FloorShape shape;
	private final Style style;
	/** How the fill is animated. */
	private final Fill fill;
	private final boolean echo;
	/** {@code null} for any telegraph that cannot hurt a player. */
	@Nullable
	private final FloorDamage damage;
	/** Cleared when this telegraph locks or resolves. */
	private Follow follow;
	/** Entity the telegraph follows. */
	private final int followEntityId;
	private final int startTick;
	private int impactTick;
	/** How long the telegraph lingers after {@link #impactTick}. */
	private final int lingerTicks;
	/** Last tick on which the telegraph follows the player. */
	private final int followUntilTick;
	/** End tick of a hazard, or {@link #NOT_SET} for telegraphs that expire after impact. */
	private final int untilTick;
	private int lockTick = NOT_SET;
	private boolean resolved;
	private boolean cancelled;
	private int cancelTick = NOT_SET;

	public FloorTelegraph(int id, int ownerId, FloorShape shape, Style style, Fill fill, boolean echo,
						  @Nullable FloorDamage damage, Follow follow, int followEntityId, int startTick, int impactTick,
						  int lingerTicks, int followUntilTick, int untilTick) {
		this.id = id;
		this.ownerId = ownerId;
		this.shape = shape;
		this.style = style;
		this.fill = fill;
		this.echo = echo;
		this.damage = damage;
		this.follow = follow;
		this.followEntityId = followEntityId;
		this.startTick = startTick;
		this.impactTick = impactTick;
		this.lingerTicks = lingerTicks;
		this.followUntilTick = followUntilTick;
		this.untilTick = untilTick;
	}

	public int getId() {
		return this.id;
	}

	public int getOwnerId() {
		return this.ownerId;
	}

	public FloorShape getShape() {
		return this.shape;
	}

	public void setShape(FloorShape shape) {
		this.shape = shape;
	}

	public Style getStyle() {
		return this.style;
	}

	public Fill getFill() {
		return this.fill;
	}

	public boolean isEcho() {
		return this.echo;
	}

	/** The telegraph's damage, or {@code null} if it cannot hurt players. */
	@Nullable
	public FloorDamage getDamage() {
		return this.damage;
	}

	/**
	 * Throws if the telegraph was built without damage. Call it only on paths that hurt players.
	 */
	public FloorDamage requireDamage() {
		if (this.damage == null) {
			throw new IllegalStateException("Floor telegraph " + this.id + " (" + this.style + ") hits players but was built without damage");
		}
		return this.damage;
	}

	/** False when the telegraph has no damage. */
	public boolean isHeavy() {
		return this.damage != null && this.damage.isHeavy();
	}

	public Follow getFollow() {
		return this.follow;
	}

	public int getFollowEntityId() {
		return this.followEntityId;
	}

	public void stopFollowing() {
		this.follow = Follow.NONE;
	}

	public int getStartTick() {
		return this.startTick;
	}

	public int getImpactTick() {
		return this.impactTick;
	}

	public int getLingerTicks() {
		return this.lingerTicks;
	}

	/** The last tick on which the telegraph follows the player. */
	public int getFollowUntilTick() {
		return this.followUntilTick;
	}

	/** {@link #NOT_SET} unless this telegraph is a hazard. */
	public int getUntilTick() {
		return this.untilTick;
	}

	/** Expires at its end tick rather than after impact. See {@link #isExpired}. */
	public boolean isHazard() {
		return this.untilTick != NOT_SET;
	}

	/** True while the telegraph follows a player and its follow window has not passed. */
	public boolean isFollowingPlayer(int tick) {
		return this.follow == Follow.PLAYER && tick <= this.followUntilTick;
	}

	public int getLockTick() {
		return this.lockTick;
	}

	/**
	 * Clearing follow here makes later fill timing count from this tick.
	 */
	public void lock(int tick) {
		this.lockTick = tick;
		this.follow = Follow.NONE;
	}

	public boolean isResolved() {
		return this.resolved;
	}

	/**
	 * Overwrites the planned impact tick, so expiry and ticksAfterImpact count from the actual
	 * resolve.
	 */
	public void resolve(int tick) {
		this.resolved = true;
		this.impactTick = tick;
		this.follow = Follow.NONE;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * Only the first cancel records its tick, so repeated calls do not restart the fade.
	 */
	public void cancel(int tick) {
		if (!this.cancelled) {
			this.cancelled = true;
			this.cancelTick = tick;
		}
	}

	/** True until the telegraph is resolved or cancelled. */
	public boolean isLive() {
		return !this.resolved && !this.cancelled;
	}

	/**
	 * A cancelled telegraph lingers just long enough to fade; a hazard expires at its end tick; anything else
	 * expires a little after impact and linger.
	 */
	public boolean isExpired(int tick) {
		if (this.cancelled) {
			// Cancelled at 100, expired from tick 106.
			return tick - this.cancelTick >= CANCEL_FADE_TICKS;
		} else if (this.isHazard()) {
			return tick >= this.untilTick;
		}
		// With impact at 40 and linger 10, expired from tick 53.
		return tick > this.impactTick + this.lingerTicks + REMOVE_AFTER_LINGER_TICKS;
	}

	// ---- fill clock ----

	/** The tick the fill starts from, or NaN while the telegraph is still following. */
	private double fillFromTick() {
		if (this.lockTick != NOT_SET) {
			return this.lockTick;
		} else {
			// An unlocked telegraph that follows PLAYER or AIM has no fill yet. After
			// stopFollowing() without lock(), it fills from startTick.
			return (this.follow == Follow.PLAYER || this.follow == Follow.AIM) ? Double.NaN : this.startTick;
		}
	}

	/** True once the telegraph has locked, or if it never followed. */
	public boolean isLocked() {
		return !Double.isNaN(this.fillFromTick());
	}

	/** The fill progress at {@code tick}, 0 to 1; 0 while the telegraph is still following. */
	public double fillProgress(double tick) {
		double from = this.fillFromTick();
		if (Double.isNaN(from)) {
			return 0.0;
		} else {
			// Floored so an instantly-locked telegraph does not divide by zero; it sweeps in a single tick.
			double span = Math.max(1, this.impactTick - from);
			// With from 20 and impact 40, tick 30 gives 0.5. The result is clamped before and
			// after the window.
			return Math.max(0.0, Math.min(1.0, (tick - from) / span));
		}
	}

	/** Ticks since this telegraph resolved, or a negative number if it has not. */
	public double ticksAfterImpact(double tick) {
		return this.resolved ? (tick - this.impactTick) : -1.0;
	}

	/** 0 to 1: how visible the telegraph is right now, after the ramp-in and any cancel fade. */
	public double opacity(double tick) {
		// Hazards fade in after their start and fade out before their end tick.
		if (this.isHazard()) {
			// Starting at 0 and ending at 100, tick 3 gives 0.5 and tick 90 gives 0.5. The clamp
			// makes it 0 once untilTick has passed.
			double fadeIn = Math.min(1.0, (tick - this.startTick) / HAZARD_FADE_IN_TICKS);
			double fadeOut = Math.min(1.0, (this.untilTick - tick) / HAZARD_FADE_OUT_TICKS);
			return Math.max(0.0, Math.min(fadeIn, fadeOut));
		}

		// The +1 makes the start tick already show 1/3. Full opacity comes at start + 2.
		double appear = Math.min(1.0, (tick - this.startTick + 1.0) / APPEAR_TICKS);
		// Linear over CANCEL_FADE_TICKS: 3 ticks after cancel gives 0.5. It scales the ramp-in
		// value.
		double cancelFade = this.cancelled ? Math.max(0.0, 1.0 - (tick - this.cancelTick) / (double) CANCEL_FADE_TICKS) : 1.0;
		return Math.max(0.0, appear) * cancelFade;
	}

	public enum Style {
		DANGER,
		MARK,
		SAFE,
		POOL,
		RIFT,
		VOID,
	}

	/** How the telegraph's fill is animated. */
	public enum Fill {
		OUT,
		IN,
		SWEEP,
		FLAT,
	}

	/** What the telegraph tracks while it has not locked. */
	public enum Follow {
		NONE,
		PLAYER,
		AIM,
		/** Anchored to the boss and turning with its yaw, filling from its start. */
		BOSS
	}
}
