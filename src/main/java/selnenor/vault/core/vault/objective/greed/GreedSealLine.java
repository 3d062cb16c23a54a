/*
 * Lists the lines a seal can carry, each tagged as a reward or a danger, with a default weight and
 * the name it is stored and looked up under. Its eight REWARD entries line up with the eight
 * checks in GreedSeal.countRewardLines.
 */
package selnenor.vault.core.vault.objective.greed;

import java.util.Arrays;
import java.util.Optional;

/**
 * A reward or danger line that a {@link GreedSeal} can carry, with its default roll weight.
 */
public enum GreedSealLine {
	OMEGA_ROOM("omega_room", Kind.REWARD, 2.0),
	CHEST_CASCADE("chest_cascade", Kind.REWARD, 3.0),
	GREED_BOOST("greed_boost", Kind.REWARD, 2.0),
	GREED_CHEST("greed_chest", Kind.REWARD, 1.5),
	TIME_FROM_KILLS("time_from_kills", Kind.REWARD, 2.0),
	CLUSTER_MODIFIER("cluster_modifier", Kind.REWARD, 0.5),
	KEYHOLDER("keyholder", Kind.REWARD, 1.5),
	WAGER_PILLAR("wager_pillar", Kind.REWARD, 2.0),
	KEEPERS("keepers", Kind.DANGER, 3.0),
	HUNTED("hunted", Kind.DANGER, 1.0),
	DAMAGE_RISKS_GREED("damage_risks_greed", Kind.DANGER, 2.0),
	RAINING_FIRE("raining_fire", Kind.DANGER, 1.0),
	VOID_FLOOR("void_floor", Kind.DANGER, 1.0),
	CHAMPIONS_DOMAIN("champions_domain", Kind.DANGER, 1.0);

	public enum Kind { REWARD, DANGER }

	private final String serializedName;
	private final Kind kind;
	private final double defaultWeight;

	GreedSealLine(String serializedName, Kind kind, double defaultWeight) {
		this.serializedName = serializedName;
		this.kind = kind;
		this.defaultWeight = defaultWeight;
	}

	public String getSerializedName() {
		return this.serializedName;
	}

	public Kind getKind() {
		return this.kind;
	}

	public double getDefaultWeight() {
		return this.defaultWeight;
	}

	/** Whether the line occupies the centre of the entry room. */
	public boolean takesEntryRoomCentre() {
		return this == GREED_CHEST || this == WAGER_PILLAR;
	}

	public static Optional<GreedSealLine> fromSerializedName(String name) {
		// Linear scan by exact, case-sensitive match. An unknown or null name gives an empty
		// result, and since every serialized name here is distinct, the first match is the only
		// one.
		return Arrays.stream(values()).filter(line -> line.serializedName.equals(name)).findFirst();
	}
}
