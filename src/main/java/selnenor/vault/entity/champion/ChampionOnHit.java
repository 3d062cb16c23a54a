package selnenor.vault.entity.champion;

import java.util.Arrays;
import java.util.Optional;

/** The on-hit effects a Champion can have. */
public enum ChampionOnHit {
	LEECH("leech"), // heals a share of the champion's max health per hit
	VULNERABLE("vulnerable"), // stacks the Vulnerable debuff on the struck player
	GRIEVOUS("grievous"); // applies the grievous effect to the struck player

	private final String id;

	ChampionOnHit(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	/**
	 * An unknown id gives empty. values() makes a fresh array on each call.
	 */
	public static Optional<ChampionOnHit> byId(String id) {
		return Arrays.stream(values()).filter(onHit -> onHit.id.equals(id)).findFirst();
	}
}
