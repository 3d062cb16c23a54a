package selnenor.vault.entity.champion;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nullable;

/** Every aura a Champion can have. */
public enum ChampionAura {
	// ---- Buff auras: the Champion applies a status effect to nearby mobs ---
	ETHEREAL("ethereal", true, false), // nearby mobs ignore attacks that don't bypass invulnerability
	HEALING("healing", true, true), // periodically mends nearby mobs (and itself)
	SPEED("speed", true, false), // nearby mobs move faster
	DAMAGE("damage", true, true), // nearby mobs deal more
	AEGIS("aegis", true, true), // nearby mobs shrug off a share of incoming damage

	// ---- Hostile auras, each punishing players caught in its radius -------
	POISONOUS("poisonous", false, false), // periodically hurts poisoned players in the aura
	CHILLING("chilling", false, false), // applies the chilling effect to players in the aura
	MANA_STEAL("mana_steal", false, false), // drains a share of the victim's max mana
	BLAST_WAVE("blast_wave", false, false), // periodic AoE burst of the champion's hit damage
	REFLECT("reflect", false, false); // struck from inside the aura = the attacker is hurt back

	/**
	 * Cached once because values() returns a new array on every call. Index i holds the constant
	 * with ordinal i, which fromByte relies on.
	 */
	private static final ChampionAura[] AURAS = values();

	private final String id;
	private final boolean buff;
	private final boolean buffsItself;

	ChampionAura(String id, boolean buff, boolean buffsItself) {
		this.id = id;
		this.buff = buff;
		this.buffsItself = buffsItself;
	}

	public String getId() {
		return this.id;
	}

	/** True for the buff group: the aura applies a buff to nearby mobs. */
	public boolean isBuff() {
		return this.buff;
	}

	/** Whether a {@link #isBuff() buff} aura also applies its effect to the champion itself. */
	public boolean buffsItself() {
		return this.buffsItself;
	}

	/**
	 * Returns empty for an unknown id; ids are unique, so at most one constant matches.
	 */
	public static Optional<ChampionAura> byId(String id) {
		return Arrays.stream(AURAS).filter(aura -> aura.id.equals(id)).findFirst();
	}

	// Byte form: auras are encoded as their ordinal, with -1 standing for "no aura".

	public static byte toByte(@Nullable ChampionAura aura) {
		// The stored byte is the ordinal, so reordering or inserting constants changes what saved
		// bytes decode to.
		return aura == null ? (byte) -1 : (byte) aura.ordinal();
	}

	@Nullable
	public static ChampionAura fromByte(byte value) {
		// Any byte outside 0..length-1, including the -1 for "no aura", decodes to null.
		return value >= 0 && value < AURAS.length ? AURAS[value] : null;
	}
}
