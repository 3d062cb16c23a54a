/*
 * Tracks a timed gamble: reach a set amount of greed within a number of seconds. The of method
 * stores the amount and the seconds. start turns the duration into an end tick and turns the greed
 * needed into a target bar position, which isReachedBy then compares with the current bar
 * position. The presence of ENDS_AT marks the gamble as running, hasRunOut compares game time
 * against it, and markWon sets the WON flag once.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.objective.GreedRushObjective;

import java.util.OptionalInt;
import java.util.OptionalLong;

/**
 * The state of a gamble event: an amount of greed to be reached within a number of seconds, with the
 * target bar position and end time recorded once started. All timing is in game time ticks.
 */
public class GreedEventGamble extends DataObject<GreedEventGamble> {
	public static final FieldRegistry FIELDS = new FieldRegistry();

	public static final FieldKey<Integer> GREED = FieldKey.of( "greed", Integer.class )
		.with( Version.v1_86, Adapters.INT, DISK.all().or( CLIENT.all() ) )
		.register( FIELDS );

	public static final FieldKey<Integer> SECONDS = FieldKey.of( "seconds", Integer.class )
		.with( Version.v1_86, Adapters.INT, DISK.all().or( CLIENT.all() ) )
		.register( FIELDS );

	public static final FieldKey<Long> ENDS_AT = FieldKey.of( "ends_at", Long.class )
		.with( Version.v1_86, Adapters.LONG, DISK.all().or( CLIENT.all() ) )
		.register( FIELDS );

	public static final FieldKey<Integer> TARGET_BARS = FieldKey.of( "target_bars", Integer.class )
		.with( Version.v1_86, Adapters.INT, DISK.all().or( CLIENT.all() ) )
		.register( FIELDS );

	public static final FieldKey<Integer> TARGET_PROGRESS = FieldKey.of( "target_progress", Integer.class )
		.with( Version.v1_86, Adapters.INT, DISK.all().or( CLIENT.all() ) )
		.register( FIELDS );

	public static final FieldKey<Void> WON = FieldKey.of( "won", Void.class )
		.with( Version.v1_86, Adapters.ofVoid(), DISK.all().or( CLIENT.all() ) )
		.register( FIELDS );

	/**
	 * Used by getDurationTicks to convert SECONDS into game ticks.
	 */
	private static final int TICKS_PER_SECOND = 20;

	public static GreedEventGamble of( int greed, int seconds ) {
		GreedEventGamble gamble = new GreedEventGamble();

		gamble.set( GREED, greed );
		gamble.set( SECONDS, seconds );

		return gamble;
	}

	@Override
	public FieldRegistry getFields() {
		return FIELDS;
	}

	public int getGreed() {
		return this.has( GREED ) ? this.get( GREED ) : 0;
	}

	public int getDurationTicks() {
		// Example: 15 seconds give 300 ticks; if SECONDS is absent the duration is 0.
		return (this.has( SECONDS ) ? this.get( SECONDS ) : 0) * TICKS_PER_SECOND;
	}

	public boolean isRunning() {
		return this.has( ENDS_AT );
	}

	public OptionalLong getEndsAt() {
		return this.has( ENDS_AT )
			? OptionalLong.of( this.get( ENDS_AT ) )
			: OptionalLong.empty();
	}

	public OptionalInt getTargetBars() {
		return this.has( TARGET_BARS )
			? OptionalInt.of( this.get( TARGET_BARS ) )
			: OptionalInt.empty();
	}

	public int getTargetProgress() {
		return this.has( TARGET_PROGRESS ) ? this.get( TARGET_PROGRESS ) : 0;
	}

	public boolean isWon() {
		return this.has( WON );
	}

	/**
	 * Starts the timer and records the bar position that has to be reached before it runs out.
	 */
	public void start( long gameTime, GreedRushObjective.BarPosition bar, int greedNeeded ) {
		int targetBars = bar.completedBars();
		// Example: 2 bars completed and progress 80 of a target of 100, needing 50, gives 130,
		// which wraps to progress 30 in bar 3.
		int targetProgress = bar.progress() + greedNeeded;

		// A total exactly equal to the bar target wraps to progress 0 in the next bar.
		if ( targetProgress >= bar.target() ) {
			targetProgress -= bar.target();
			targetBars++;
		}

		// Calling start again overwrites the end time and the target rather than extending them.
		this.set( ENDS_AT, gameTime + this.getDurationTicks() );
		this.set( TARGET_BARS, targetBars );
		this.set( TARGET_PROGRESS, targetProgress );
	}

	public boolean isReachedBy( GreedRushObjective.BarPosition bar ) {
		OptionalInt targetBars = this.getTargetBars();
		// Before start there is no target, so nothing counts as reached.
		if ( targetBars.isEmpty() ) {
			return false;
		}

		// Completed bars decide first; progress only matters within the target bar.
		if ( bar.completedBars() != targetBars.getAsInt() ) {
			return bar.completedBars() > targetBars.getAsInt();
		}

		// Example: with a target of bar 3 at progress 30, position 3/25 fails, while 3/30 and 4/0
		// both pass.
		return bar.progress() >= this.getTargetProgress();
	}

	public boolean hasRunOut( long gameTime ) {
		// The end time is empty before start, so a gamble that never started never runs out; at
		// exactly endsAt it has run out.
		return this.getEndsAt().stream().anyMatch( endsAt -> gameTime >= endsAt );
	}

	public void markWon() {
		if ( !this.isWon() ) {
			this.set( WON );
		}
	}
}
