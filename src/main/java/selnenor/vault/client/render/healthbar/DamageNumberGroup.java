/*
 * Sorts damage numbers into display groups, each with a settings name and a default colour, and
 * for some a fixed word and the way that word is drawn. of maps each VaultDamageNumberEntity
 * damage type to its group. The query methods then decide whether a group feeds a running total,
 * counts as a hit, or is drawn as a word, and the colour actually used is looked up in ModOptions
 * for each group.
 */
package selnenor.vault.client.render.healthbar;

import selnenor.vault.entity.entity.VaultDamageNumberEntity;
import selnenor.vault.init.ModOptions;

import javax.annotation.Nullable;

public enum DamageNumberGroup {

	WEAPON("Weapon Hits", 0xffffff),
	CRIT("Crits", 0xffd23f),
	GREED_PROC("Greed Node Hits", 0xff5a1f),
	ABILITY("Abilities", 0xff6ad5),
	FIRE("Fire", 0xff8a2b),
	FROST("Frost", 0x8fefff),
	POISON("Poison", 0x7ceb5c),
	CHAINING("Chaining", 0xd6d6d6),
	DEFENCE("Thorns and Reflect", 0x7FF0D0),
	OVER_TIME("Damage over Time", 0xB1DD8C),
	OTHER_PLAYERS("Other Players", 0xBDBDBD),
	RUNNING_TOTAL("Running Total", 0xFFF1D0),
	MOB_HEALING("Mob Healing", 0x5BE37A),
	COIN_TAILS("Jester's Coin Tails", 0x8A8A8A),

	// Groups shown as a word rather than a number.
	IMMUNE("Immune", 0xB7B0A6, "Immune"),
	CRYSTAL_PERFECT("Crystal Grade: Perfect", 0xff8c1a, "PERFECT!", WordLook.SHIMMERING_GRADE),
	CRYSTAL_SO_CLOSE("Crystal Grade: So Close", 0xffd93d, "SO CLOSE!", WordLook.GRADE),
	CRYSTAL_TOO_EARLY("Crystal Grade: Too Early", 0xffe66e, "TOO EARLY", WordLook.GRADE),
	CRYSTAL_WEAK("Crystal Grade: Weak", 0xffffff, "WEAK", WordLook.GRADE),
	CRYSTAL_TOO_GREEDY("Crystal Grade: Too Greedy", 0xff3b30, "TOO GREEDY!", WordLook.SHAKING_GRADE),
	CRYSTAL_EH("Crystal Grade: Eh?", 0xa0a0a0, "EH?", WordLook.GRADE),
	CRYSTAL_JACKPOT("Crystal Jackpot", 0xff8c1a, "JACKPOT!", WordLook.JACKPOT),
	;

	/**
	 * How a group's word is drawn.
	 *
	 * {@link #PLAIN} is the look of groups without a grade, including the immune word.
	 */
	public enum WordLook {
		PLAIN,
		GRADE,
		SHIMMERING_GRADE,
		SHAKING_GRADE,
		JACKPOT;

		/** Anything but {@link #PLAIN}. */
		public boolean isRoomWord() {
			return this != PLAIN;
		}

		public boolean shimmers() {
			return this == SHIMMERING_GRADE || this == JACKPOT;
		}

		public boolean shakes() {
			return this == SHAKING_GRADE || this == JACKPOT;
		}
	}

	/**
	 * This is null for groups built with the two-argument constructor, which show a number instead
	 * of a word.
	 */
	@Nullable private final String word;
	private final WordLook wordLook;
	private final String displayName;
	private final int defaultColor;

	private DamageNumberGroup(String displayName, int defaultColor) {
		this(displayName, defaultColor, null, WordLook.PLAIN);
	}

	private DamageNumberGroup(String displayName, int defaultColor, @Nullable String word) {
		// It gives a word with the plain look, which only IMMUNE uses.
		this(displayName, defaultColor, word, WordLook.PLAIN);
	}

	private DamageNumberGroup(String displayName, int defaultColor, @Nullable String word, WordLook wordLook) {
		this.displayName = displayName;
		this.defaultColor = defaultColor;
		this.word = word;
		this.wordLook = wordLook;
	}

	public WordLook getWordLook() {
		return this.wordLook;
	}

	@Nullable
	public String getWord() {
		return this.word;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public int getDefaultColor() {
		return this.defaultColor;
	}

	/**
	 * The colour in use comes from ModOptions for this group, while getDefaultColor only returns
	 * the built-in value.
	 */
	public int getColor() {
		return ModOptions.getDamageNumberColor(this);
	}

	/**
	 * Only these seven groups start a running total, so chaining, defence, damage over time and
	 * every other group do not.
	 */
	public boolean startsRunningTotal() {
		return switch(this) {
			case WEAPON, CRIT, ABILITY, GREED_PROC, FIRE, FROST, POISON -> true;
			default -> false;
		};
	}

	public boolean isHitGroup() {
		// Crystal grades fail the room-word test, but IMMUNE has the plain look and so still
		// counts as a hit group.
		return this != RUNNING_TOTAL && this != MOB_HEALING && !this.wordLook.isRoomWord();
	}

	public static DamageNumberGroup of(VaultDamageNumberEntity.DamageType damageType) {
		// The switch has no default, so every damage type must map to a group for this to compile,
		// and RUNNING_TOTAL, MOB_HEALING and OTHER_PLAYERS are never returned.
		return switch (damageType) {
			case GENERIC, PROJECTILE, EXPLOSION, FALL, DROWNING, JAVELIN -> WEAPON;
			case CRITICAL -> CRIT;
			case GREED_PROC -> GREED_PROC;
			case MAGIC, AOE, AP, SMITE, EFFECT, TOTEM, CHARMED, SMITE_BASE -> ABILITY;
			case FIRE, FIRESHOT -> FIRE;
			case GLACIAL -> FROST;
			case POISON -> POISON;
			case CHAINING -> CHAINING;
			case THORNS, REFLECT -> DEFENCE;
			case DOT -> OVER_TIME;
			case COIN_TAILS -> COIN_TAILS;
			case IMMUNE -> IMMUNE;
			case CRYSTAL_PERFECT -> CRYSTAL_PERFECT;
			case CRYSTAL_SO_CLOSE -> CRYSTAL_SO_CLOSE;
			case CRYSTAL_TOO_EARLY -> CRYSTAL_TOO_EARLY;
			case CRYSTAL_WEAK -> CRYSTAL_WEAK;
			case CRYSTAL_TOO_GREEDY -> CRYSTAL_TOO_GREEDY;
			case CRYSTAL_JACKPOT -> CRYSTAL_JACKPOT;
			case CRYSTAL_EH -> CRYSTAL_EH;
		};
	}

}
