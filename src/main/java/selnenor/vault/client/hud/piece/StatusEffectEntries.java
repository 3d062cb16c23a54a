/*
 * Builds and orders the icons the status-effect HUD draws from one player's effects and damage
 * multiplier. refresh first marks every entry in live as unseen and clears ordered. It then adds
 * the damage entry, the caster entries and the remaining vault effects, removes entries that were
 * not touched again, and sorts ordered. Entries persist in live under one stable key object per
 * effect, so bornAtMs and the cached label survive between refreshes and a label is re-measured
 * only when its inputs change. The preview samples are built once, are never stored in live, and
 * refresh leaves them alone.
 */
package selnenor.vault.client.hud.piece;

import selnenor.vault.client.data.ClientDamageData;
import selnenor.vault.client.data.ClientTalentData;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.render.hud.EffectTimerLabel;
import selnenor.vault.init.ModEffects;
import selnenor.vault.item.bottle.PotionEffect;
import selnenor.vault.item.bottle.PotionEffectDisplay;
import selnenor.vault.item.bottle.PotionRolls;
import selnenor.vault.skill.talent.TalentDamageIncrease;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Everything the status-effect HUD can show
 */
final class StatusEffectEntries {

	/**
	 * Sentinel used both as ticksLeft when an entry has no timer and as the seconds argument to
	 * joined when the label shows no time.
	 */
	static final int NO_TIMER = -1;

	private static final int TICKS_PER_SECOND = 20;
	/** Timers at or below this many ticks are marked as ending */
	private static final int ENDING_TICKS    = 3 * TICKS_PER_SECOND;
	/** Effects lasting longer than an hour show no timer */
	private static final int LONGEST_TIMED_EFFECT_TICKS = 60 * 60 * TICKS_PER_SECOND;
	/** Damage bonus per Untouchable stack */
	private static final int PERCENT_PER_UNTOUCHABLE_STACK = 5;
	/** Charge level at which Flashpoint is ready */
	private static final int FLASHPOINT_READY_PERCENT = 100;

	private static final int DAMAGE_GAIN_RGB     = 0x00AA00;
	private static final int DAMAGE_LOSS_RGB     = 0xFF5555;
	private static final int BUFF_RGB            = 0xFFFFFF;
	private static final int CURSE_RGB           = 0xFF6B5B;
	private static final int UNTOUCHABLE_RGB     = 0xD8FAFF;
	private static final int UNTOUCHABLE_FULL_RGB= 0xFFE36B;
	private static final int FLASHPOINT_CHARGE_RGB = 0xB8A89A;
	private static final int FLASHPOINT_READY_RGB  = 0xFFD27A;
	private static final int FLASHPOINT_BURNING_RGB= 0xFF7A2E;
	private static final int CRESCENDO_RGB       = 0xFF9AD5;
	private static final int ARCHON_BURNOUT_RGB  = 0xFF6B5A;
	private static final int UNLUCKY_CHARGE_RGB  = 0xA99BBF;
	private static final int UNLUCKY_READY_RGB   = 0xC9A2FF;

	/**
	 * Private key so the damage entry lives in live beside the effect entries, keeps its bornAtMs
	 * across refreshes, and can never collide with a key from keyOf.
	 */
	private static final Object DAMAGE_KEY = new Object();

	/** Shown by addCasterEntries, so skipped among the ordinary effects */
	private static final Set<MobEffect> CASTER_EFFECTS = Set.of(ModEffects.ARCHON_BURNOUT, ModEffects.UNTOUCHABLE,
			ModEffects.FLASHPOINT, ModEffects.FLASHPOINT_CHARGE, ModEffects.CRESCENDO, ModEffects.UNLUCKY);

	/** These show a stack count even at amplifier 0, which reads as stack 1 */
	private static final Set<MobEffect> COUNTED_FROM_ONE = Set.of(
			ModEffects.GLASS_CANNON, ModEffects.BONE_STORM, ModEffects.PLAGUE_BEARER );

	/** Oldest first, newest last */
	private static final Comparator<Entry> NEWEST_LAST = Comparator
			.comparingDouble(entry -> entry.bornAtMs);
	/**
	 * Untimed entries sort as Integer.MAX_VALUE, so timed ones of 40 and 200 ticks come before
	 * every untimed one, and ties fall back to age.
	 */
	private static final Comparator<Entry> SHORTEST_FIRST = Comparator
			.comparingInt(Entry::sortTicks)
			.thenComparing(NEWEST_LAST);
	/**
	 * Booleans compare false before true, so negating curse puts the curses first.
	 */
	private static final Comparator<Entry> CURSES_FIRST = Comparator
			.comparing((Entry entry) -> !entry.curse)
			.thenComparing(NEWEST_LAST);

	/**
	 * Picks how format reads the two label ints; for example STACKS_AND_TIMER and DRAUGHT take
	 * stacks or amount first and seconds second.
	 */
	enum LabelStyle { SIGNED_PERCENT, BURNOUT, TENTHS_OF_SECONDS, READY, PERCENT, STACKS, FRACTION, DRAUGHT, STACKS_AND_TIMER }

	/**
	 * One icon's worth of state
	 */
	static final class Entry {

		private final Object key;
		private MobEffect icon;
		private int rgb;
		private boolean curse;
		private boolean pulsing;
		private boolean ending;
		private int ticksLeft = NO_TIMER;
		/**
		 * Set only when the entry is created, so it stays fixed for as long as the effect is
		 * present. The samples use negative infinity, which sorts them as oldest.
		 */
		private double bornAtMs;
		/**
		 * Cleared for every live entry at the start of refresh and set again by look or add;
		 * entries left false are removed from live.
		 */
		private boolean seen;
		/** Inputs of the cached label */
		@Nullable
		private LabelStyle labelStyle;
		private int labelFirst;
		private int labelSecond;
		/**
		 * Empty until the first label call. labelStyle starts as null, so that first call always
		 * formats.
		 */
		private String label = "";
		private int labelWidth;

		private Entry( Object key, double bornAtMs ) {
			this.key = key;
			this.bornAtMs = bornAtMs;
		}

		/**
		 * Resets curse, pulsing and the timer on every refresh, so a flag from an earlier refresh
		 * cannot carry over. curse, markPulsing and timer must therefore be chained after look.
		 */
		private Entry look( MobEffect icon, int rgb ) {
			this.icon = icon;
			this.rgb = rgb;
			this.curse = false;
			this.pulsing = false;
			this.ticksLeft = NO_TIMER;
			this.ending = false;
			this.seen = true;
			return this;
		}

		private Entry curse( boolean curse ) {
			this.curse = curse;
			return this;
		}

		private Entry markPulsing() {
			this.pulsing = true;
			return this;
		}

		private Entry timer( int ticksLeft, boolean ending ) {
			this.ticksLeft = ticksLeft;
			this.ending = ending;
			return this;
		}

		/**
		 * The text is rebuilt only when its inputs change
		 */
		private Entry label( LabelStyle style, int first, int second ) {
			// A match on all three inputs keeps the old text and width, which skips both
			// formatting and the font measurement.
			if( style == this.labelStyle && first == this.labelFirst && second == this.labelSecond )
				return this;

			this.labelStyle = style;
			this.labelFirst = first;
			this.labelSecond = second;
			this.label = format( style, first, second );
			// The width comes from the client font, so a label can only be built once the client
			// is running.
			this.labelWidth = Minecraft.m_91087_().f_91062_.m_92895_( this.label );
			return this;
		}

		private int sortTicks() {
			return ticksLeft == NO_TIMER ? Integer.MAX_VALUE : ticksLeft;
		}

		MobEffect icon() { return icon; }
		int rgb() { return rgb; }
		boolean pulsing() { return pulsing; }
		boolean ending() { return ending; }
		double bornAtMs() { return bornAtMs; }

		String label() { return label; }
		int labelWidth() { return labelWidth; }
	}

	/**
	 * Entries live across refreshes, keyed by DAMAGE_KEY or by the object keyOf gives each effect.
	 */
	private final Map<Object, Entry> live = new HashMap<>();
	/**
	 * Never pruned, so an effect keeps the same key object even after its entry has been dropped
	 * and later rebuilt.
	 */
	private final Map<MobEffect, Object> effectKeys = new IdentityHashMap<>();

	/**
	 * Rebuilt on each refresh and handed out as the same list, mutated in place. The damage entry
	 * is held apart and never joins it.
	 */
	private final List<Entry> ordered = new ArrayList<>();
	@Nullable
	private Entry damage;

	@Nullable
	private List<Entry> samples;
	@Nullable
	private Entry sampleDamage;

	/**
	 * When damageFirst is false, or the multiplier is about 1, the damage entry is never looked
	 * at, so it stays unseen and is removed. When it returns it gets a new bornAtMs.
	 */
	void refresh( Player player, boolean damageFirst, StatusEffectsPiece.Order order, double nowMs ) {
		this.live.values().forEach( entry -> entry.seen = false );
		this.ordered.clear();
		this.damage = damageFirst ? this.damageEntry( player, nowMs ) : null;
		this.addCasterEntries( player, nowMs );
		this.addEffectEntries( player, nowMs );

		// Removing through the values view removes the mappings from live itself.
		this.live.values().removeIf( entry -> !entry.seen );
		this.ordered.sort( switch( order ) {
			case NEWEST -> NEWEST_LAST;
			case SHORTEST -> SHORTEST_FIRST;
			case CURSES -> CURSES_FIRST;
		} );
	}

	@Nullable
	Entry damage() {
		return this.damage;
	}

	List<Entry> ordered() {
		return this.ordered;
	}

	boolean isEmpty() {
		return this.damage == null && this.ordered.isEmpty();
	}

	/** Preview entries, built once */
	List<Entry> samples() {
		if( this.samples == null ) {
			// Each sample is keyed by its icon but kept out of live, so refresh never touches it.
			// List.of makes the list unmodifiable.
			this.samples = List.of(
					sample( ModEffects.DEPLETED, BUFF_RGB, false, LabelStyle.STACKS_AND_TIMER, 0, 14 ),
					sample( ModEffects.CRESCENDO, CRESCENDO_RGB, false, LabelStyle.STACKS, 3, 0 ),
					sample( ModEffects.BLEED, CURSE_RGB, true, LabelStyle.STACKS_AND_TIMER, 2, 5 ) );
		}
		return this.samples;
	}

	/** Preview damage entry, built once */
	Entry sampleDamage() {
		if( this.sampleDamage == null )
			this.sampleDamage = sample( ModEffects.STRENGTH, DAMAGE_GAIN_RGB, false, LabelStyle.SIGNED_PERCENT, 142, 0 );
		return this.sampleDamage;
	}

	private static Entry sample( MobEffect icon, int rgb, boolean curse, LabelStyle style, int first, int second ) {
		return new Entry( icon, Double.NEGATIVE_INFINITY )
				.look( icon, rgb )
				.curse( curse )
				.label( style, first, second );
	}

	/**
	 * Null when the damage multiplier is about 1
	 */
	@Nullable
	private Entry damageEntry( Player player, double nowMs ) {
		// The client damage multiplier plus the active threshold increase from learned talents;
		// for example 1.0 plus 0.42 gives 1.42.
		float multiplier = ClientDamageData.getCurrentDamageMultiplier()
				+ TalentDamageIncrease.activeThresholdIncrease( player, ClientTalentData.getLearnedTalentNodes() );

		// The tolerance hides float noise around exactly 1.
		if( Math.abs( multiplier - 1.0F ) < 0.001F )
			return null;

		// For example, 1.42 gives 42, shown as +42%, and 0.85 gives -15, shown as -15% in the loss
		// colour.
		int percent = Math.round( (multiplier - 1.0F) * 100.0F );
		return this.entryFor( DAMAGE_KEY, nowMs )
				.look( ModEffects.STRENGTH, percent < 0 ? DAMAGE_LOSS_RGB : DAMAGE_GAIN_RGB )
				.label( LabelStyle.SIGNED_PERCENT, percent, 0 );
	}

	private void addCasterEntries( Player player, double nowMs ) {
		// Burnout is always flagged as a curse, and its ending flag is always false. The label
		// shows the secondsLeft of its remaining ticks.
		MobEffectInstance burnout = player.m_21124_( ModEffects.ARCHON_BURNOUT );
		if( burnout != null ) {
			this.add( ModEffects.ARCHON_BURNOUT, nowMs )
					.look( ModEffects.ARCHON_BURNOUT, ARCHON_BURNOUT_RGB )
					.curse( true )
					.timer( burnout.m_19557_(), false )
					.label( LabelStyle.BURNOUT, secondsLeft( burnout.m_19557_() ), 0 );
		}

		int untouchableStacks = levelOf( player, ModEffects.UNTOUCHABLE );
		if( untouchableStacks > 0 ) {
			// The colour changes at 20 stacks, which the label shows as +100%.
			boolean full = untouchableStacks >= 20;
			this.add( ModEffects.UNTOUCHABLE, nowMs )
					.look( ModEffects.UNTOUCHABLE, full ? UNTOUCHABLE_FULL_RGB : UNTOUCHABLE_RGB )
					.label( LabelStyle.SIGNED_PERCENT, untouchableStacks * PERCENT_PER_UNTOUCHABLE_STACK, 0 );
		}

		// While Flashpoint burns, the charge entry is not added, so it is removed at the end of
		// refresh.
		MobEffectInstance burning = player.m_21124_( ModEffects.FLASHPOINT );
		if( burning != null ) {
			this.add( ModEffects.FLASHPOINT, nowMs )
					.look( ModEffects.FLASHPOINT, FLASHPOINT_BURNING_RGB )
					.timer( burning.m_19557_(), false )
					.label( LabelStyle.TENTHS_OF_SECONDS, Math.round( burning.m_19557_() / 2.0F ), 0 );
		} else {
			int charge = levelOf( player, ModEffects.FLASHPOINT_CHARGE );
			if( charge >= FLASHPOINT_READY_PERCENT ) {
				// Ready and charging share the FLASHPOINT_CHARGE key, so switching between them
				// keeps one entry and its age. Only the icon differs.
				this.add( ModEffects.FLASHPOINT_CHARGE, nowMs )
						.look( ModEffects.FLASHPOINT, FLASHPOINT_READY_RGB )
						.markPulsing()
						.label( LabelStyle.READY, 0, 0 );
			} else if( charge > 0 ) {
				this.add( ModEffects.FLASHPOINT_CHARGE, nowMs )
						.look( ModEffects.FLASHPOINT_CHARGE, FLASHPOINT_CHARGE_RGB )
						.label( LabelStyle.PERCENT, charge, 0 );
			}
		}

		int notes = levelOf( player, ModEffects.CRESCENDO );
		if( notes > 0 )
			this.add( ModEffects.CRESCENDO, nowMs )
					.look( ModEffects.CRESCENDO, CRESCENDO_RGB )
					.label( LabelStyle.STACKS, notes, 0 );

		// Five charges read as READY and pulse. Fewer show as a fraction, for example 3/5.
		int unluckyCharges = levelOf( player, ModEffects.UNLUCKY );
		if( unluckyCharges >= 5 )
			this.add( ModEffects.UNLUCKY, nowMs )
					.look( ModEffects.UNLUCKY, UNLUCKY_READY_RGB )
					.markPulsing()
					.label( LabelStyle.READY, 0, 0 );
		else if( unluckyCharges > 0 )
			this.add( ModEffects.UNLUCKY, nowMs )
					.look( ModEffects.UNLUCKY, UNLUCKY_CHARGE_RGB )
					.label( LabelStyle.FRACTION, unluckyCharges, 5 );
	}

	private void addEffectEntries( Player player, double nowMs ) {
		// When the timer label is turned off, no effect gets seconds or a timer, which also makes
		// every entry equal under SHORTEST_FIRST.
		boolean timers = EffectTimerLabel.isEnabled();
		for ( MobEffectInstance instance : player.m_21220_() ) {
			MobEffect effect = instance.m_19544_();
			// Caster effects are skipped here, so no effect is added twice in one refresh.
			if( CASTER_EFFECTS.contains( effect ) || !isStatusEffect( instance ) )
				continue;

			int duration = instance.m_19557_();
			boolean timed = timers && hasTimer( instance );
			// When there is no timer, NO_TIMER makes joined leave the time out of the label.
			int seconds = timed ? secondsLeft( duration ) : NO_TIMER;

			Entry entry = this.add( effect, nowMs );
			PotionEffect draught = PotionEffectDisplay.potionOf( effect );
			if( draught != null ) {
				// Quickenings dont have rolled amounts
				int amount = draught == PotionEffect.QUICKENING ? 0
						: PotionRolls.valueOfRoll( draught, instance.m_19564_() + 1 );
				entry.look( effect, PotionEffectDisplay.colorOf( draught ) )
						.label( LabelStyle.DRAUGHT, amount, seconds );
			} else {
				boolean curse = effect.m_19483_() == MobEffectCategory.HARMFUL;
				// An m_19564_ of 0 gives no stack text, except for effects in COUNTED_FROM_ONE,
				// which show x1. A value of 2 shows x3 for any effect.
				int stacks = instance.m_19564_() <= 0 && !COUNTED_FROM_ONE.contains( effect ) ? 0 : instance.m_19564_() + 1;
				entry.look( effect, curse ? CURSE_RGB : BUFF_RGB )
						.curse( curse )
						.label( LabelStyle.STACKS_AND_TIMER, stacks, seconds );
			}

			// Must come after look, which resets the timer. The raw ticks feed SHORTEST_FIRST, and
			// 60 ticks or fewer count as ending.
			if( timed ) {
				entry.timer( duration, duration <= ENDING_TICKS );
			}
		}
	}

	/**
	 * Only shown effects of the vault's own namespace
	 */
	static boolean isStatusEffect( MobEffectInstance instance ) {
		// An effect with no registry key is never shown.
		ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey( instance.m_19544_() );
		return id != null
				&& "the_vault".equals( id.m_135827_() )
				&& (instance.m_19575_() || instance.m_19572_());
	}

	private static boolean hasTimer( MobEffectInstance instance ) {
		int duration = instance.m_19557_();
		// Needs m_19577_ to be false and a duration from 0 up to 72000 ticks, and the effect must
		// not be in PREVENT_DURATION_FLASH.
		return !instance.m_19577_()
				&& duration >= 0
				&& duration <= LONGEST_TIMED_EFFECT_TICKS
				&& !ModEffects.PREVENT_DURATION_FLASH.contains( instance.m_19544_() );
	}

	/**
	 * Each key reaches this at most once per refresh, because the caster branches exclude each
	 * other and caster effects are skipped later. A second call would list the entry twice.
	 */
	private Entry add( MobEffect keyEffect, double nowMs ) {
		Entry entry = this.entryFor( this.keyOf( keyEffect ), nowMs );
		entry.seen = true;
		this.ordered.add( entry );
		return entry;
	}

	// One stable key object per effect
	private Object keyOf( MobEffect effect ) {
		return this.effectKeys.computeIfAbsent( effect, ignored -> new Object() );
	}

	/**
	 * A new entry takes the current time as its birth; an existing one keeps its original time.
	 */
	private Entry entryFor( Object key, double nowMs ) {
		Entry entry = this.live.get( key );
		if( entry == null ) {
			entry = new Entry( key, nowMs );
			this.live.put( key, entry );
		}
		return entry;
	}

	private static int levelOf( Player player, MobEffect effect ) {
		MobEffectInstance instance = player.m_21124_( effect );
		// Returns 0 when the effect is absent, otherwise m_19564_ plus one, so the lowest level
		// present reads as 1.
		return instance == null ? 0 : instance.m_19564_() + 1;
	}

	private static int secondsLeft( int ticks ) {
		// Float division keeps the fractional second for Mth.m_14167_, which an integer division
		// would drop.
		return Mth.m_14167_( ticks / (float) TICKS_PER_SECOND );
	}

	private static String format( LabelStyle style, int first, int second ) {
		return switch( style ) {
			case STACKS -> "x" + first;
			// Fixed point tenths, so 100 reads as 10.0
			case TENTHS_OF_SECONDS -> (first / 10) + "." + (first % 10) + "s";
			case READY -> "READY";
			case PERCENT -> first + "%";
			case SIGNED_PERCENT -> (first >= 0 ? "+" : "") + first + "%";
			case FRACTION -> first + "/" + second;
			case BURNOUT -> "Burnout " + first + "s";
			// For example, 0 stacks and 14 seconds give only the time, while 3 stacks and NO_TIMER
			// give x3.
			case STACKS_AND_TIMER -> joined( first > 0 ? "x" + first : "", second );
			case DRAUGHT -> joined( first > 0 ? "+" + first + "%" : "", second );
		};
	}

	private static String joined( String head, int seconds ) {
		if( seconds == NO_TIMER )
			return head;
		// Turns the seconds back into ticks. The long multiplication keeps large values from
		// overflowing int.
		String timer = UIHelper.formatShortTimeString( seconds * 20L );
		return head.isEmpty() ? timer : head + " " + timer;
	}
}
