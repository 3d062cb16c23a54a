/*
 * Enumerates every raid pact with a stable string id, used in NBT and config, and whether it is a
 * boon or a bane. A static map built from values() turns ids back into constants. Switch methods
 * group kinds by how the raid treats them: shown in the horde display, spent on the pick that buys
 * them, or tied to a greed tier.
 */
package selnenor.vault.core.vault.objective.raid;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The kinds of raid pact. What a pact carries on its card comes from
 * {@link selnenor.vault.config.raid.RaidVaultConfig.PactRow}.
 */
public enum RaidPactKind {

	// Boons.
	CHEST_TRIBUTE("chest_tribute", true),
	COIN_TRIBUTE("coin_tribute", true),
	JEWEL_POUCHES("jewel_pouches", true),
	LEGENDARY_LOOT("legendary_loot", true),
	RAID_RELIC("raid_relic", true),
	RAID_ROCK("raid_rock", true),
	BOOSTER_PACK("booster_pack", true),
	FOCUS("focus", true),
	CATALYST_CRATE("catalyst_crate", true),
	WAR_CHEST("war_chest", true),
	FLOODGATES("floodgates", true),
	SCOUTS_REPORT("scouts_report", true),
	SECOND_OPINION("second_opinion", true),
	PHOENIX("phoenix", true),
	REFRESH("refresh", true),
	WAR_HORN("war_horn", true),
	GLOWING("glowing", true),
	BLAST_WAVE("blast_wave", true),
	DOUBLE_EVERYTHING("double_everything", true),
	ETCHING("etching", true),
	GREED_CRATE("greed_crate", true),

	// Banes.
	BRUTES("brutes", false),
	BLOODTHIRSTY("bloodthirsty", false),
	QUICKENED("quickened", false),
	FRANTIC("frantic", false),
	RESTLESS("restless", false),
	LETHAL("lethal", false),
	GRIEVOUS("grievous", false),
	CHAMPION("champion", false),
	BREACH("breach", false),
	SKYFALL("skyfall", false),
	SQUEEZED("squeezed", false),
	BLOODRAGE("bloodrage", false),
	MARTYRS("martyrs", false),
	SPLITTERS("splitters", false),
	CRIMSON_FOG("crimson_fog", false),
	GATE_SURGE("gate_surge", false);

	/**
	 * Collectors.toMap throws on a duplicate key, so two constants sharing an id would fail class
	 * initialisation.
	 */
	private static final Map<String, RaidPactKind> BY_ID = Arrays.stream(values())
			.collect(Collectors.toMap(RaidPactKind::getId, Function.identity()));

	private final String id;
	private final boolean boon;

	RaidPactKind(String id, boolean boon) {
		this.id = id;
		this.boon = boon;
	}

	public String getId() {
		return this.id;
	}

	public boolean isBoon() {
		return this.boon;
	}

	/** Whether this pact is listed in the horde display. */
	public boolean showsInHorde() {
		// Only these six banes are listed; every boon and the remaining banes fall to default.
		return switch (this) {
			case BRUTES, BLOODTHIRSTY, QUICKENED, FRANTIC, LETHAL, CHAMPION -> true;
			default -> false;
		};
	}

	/** Whether this pact is used up on the pick that buys it. */
	public boolean isSpentOnPick() {
		// Only boons appear here; boons left out, such as PHOENIX or WAR_HORN, are not spent on
		// the pick, and no bane is.
		return switch (this) {
			case CHEST_TRIBUTE, COIN_TRIBUTE, JEWEL_POUCHES, LEGENDARY_LOOT, RAID_RELIC, RAID_ROCK,
					BOOSTER_PACK, FOCUS, CATALYST_CRATE, SCOUTS_REPORT, DOUBLE_EVERYTHING, ETCHING, GREED_CRATE -> true;
			default -> false;
		};
	}

	/** Whether this pact depends on a greed tier. */
	public boolean needsGreedTier() {
		// Both kinds are also in the isSpentOnPick list.
		return this == ETCHING || this == GREED_CRATE;
	}

	/**
	 * Returns null for an unknown id instead of throwing, so callers such as RaidPactCard.read
	 * must handle a null boon or bane.
	 */
	public static @Nullable RaidPactKind fromId(String id) {
		return BY_ID.get(id);
	}
}
