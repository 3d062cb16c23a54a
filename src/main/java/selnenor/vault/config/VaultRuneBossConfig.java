/*
 * Holds the Gson-exposed tuning for rune-fed boss fights: fury scaling, arena and curtain numbers,
 * ranged falloff, dodge timing, fury tiers, rune strengths with their drop sources and shelf
 * items, each boss's attack rotation, and every attack's numeric parameters. reset() fills the
 * fields with built-in defaults. After deserialisation, onLoad() restores missing sections and
 * merges default attack parameters beneath the loaded ones. It then throws IllegalStateException
 * if a boss names an attack with no params or a shelf item fails to parse. Getters turn percent
 * fields into fractions and hex color strings into RGB ints.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.world.data.item.PartialStack;
import selnenor.vault.entity.boss.fight.BossRangedFalloff;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

public class VaultRuneBossConfig extends Config {

	/**
	 * Entity ids used as keys of the bosses map, so getBoss(GOLEM) finds the default golem entry.
	 */
	public static final String GOLEM = "the_vault:golem_boss";
	public static final String BOOGIEMAN = "the_vault:boogieman_boss";

	@Expose private int minimumFury;
	@Expose private double healthPercentPerFury;
	@Expose private double damagePercentPerFury;
	@Expose private boolean sealedRunesAddFury;
	@Expose private double healthPercentPerExtraPlayer;
	@Expose private double referenceAttackDamage;
	@Expose private double fullScalingFury;

	@Expose private double arenaRadius;
	@Expose private double curtainDamagePercentPerSecond;
	/**
	 * Stored as a percent; getMechanicArmourShare divides by 100, so the default 50.0 comes out as
	 * 0.5f.
	 */
	@Expose private double mechanicArmourSharePercent;
	@Expose private int firstAttackTicks;

	@Expose private Falloff rangedFalloff;
	@Expose private DodgeRule dodgeRule;
	@Expose private List<FuryTier> furyTiers;
	@Expose private List<Strength> strengths;
	/**
	 * Keyed by boss entity id; each Boss names its attacks by keys of the attacks map.
	 */
	@Expose private Map<String, Boss> bosses;

	/** every attack's numbers, keyed by attack id */
	@Expose private Map<String, Map<String, Double>> attacks;

	@Override
	public String getName() {
		return "vault_rune_boss";
	}

	@Override
	protected void reset() {
		this.minimumFury = 10;
		this.healthPercentPerFury = 2.55;
		this.damagePercentPerFury = 5.0;
		this.sealedRunesAddFury = true;
		this.healthPercentPerExtraPlayer = 80.0;
		this.referenceAttackDamage = 37.0;
		this.fullScalingFury = 100.0;
		this.arenaRadius = 14.5;
		this.curtainDamagePercentPerSecond = 20.0;
		this.mechanicArmourSharePercent = 50.0;
		this.firstAttackTicks = 40;
		this.rangedFalloff = new Falloff();
		this.dodgeRule = new DodgeRule();
		this.furyTiers = defaultFuryTiers();
		this.strengths = defaultStrengths();
		this.bosses = defaultBosses();
		this.attacks = defaultAttacks();
	}

	@Override
	protected void onLoad(@Nullable Config oldConfigInstance) {
		// Missing sections are restored before the checks below, so those checks and the getters
		// never meet a null section.
		if (this.rangedFalloff == null) {
			this.rangedFalloff = new Falloff();
		}
		if (this.dodgeRule == null) {
			this.dodgeRule = new DodgeRule();
		}
		// An empty tier list also counts as missing, because getFuryTier starts from get(0) and
		// would throw on an empty list.
		if (this.furyTiers == null || this.furyTiers.isEmpty()) {
			this.furyTiers = defaultFuryTiers();
		}
		if (this.strengths == null || this.strengths.isEmpty()) {
			this.strengths = defaultStrengths();
		}
		if (this.bosses == null || this.bosses.isEmpty()) {
			this.bosses = defaultBosses();
		}
		// Only an empty map is needed here, since the merge below copies in every default attack.
		if (this.attacks == null) {
			this.attacks = new LinkedHashMap<>();
		}

		// fill in any default attack params missing from the loaded config
		defaultAttacks().forEach((attackId, defaults) -> {
			// Loaded values win and only absent keys are filled. For example, a loaded golem_punch
			// holding just damage 50 ends up with damage 50 plus speed 1, reach 3.8 and arc 90.
			// Attack ids that have no default are kept untouched.
			Map<String, Double> configured = this.attacks.computeIfAbsent(attackId, id -> new LinkedHashMap<>());
			defaults.forEach(configured::putIfAbsent);
		});

		// every attack a boss uses must have params
		this.bosses.values().forEach(boss -> {
			// This runs after the merge, so only an attack id missing from both the loaded and the
			// default maps fails here. A repeated id in a rotation is simply checked again.
			boss.rotation.forEach(this::requireAttack);
			this.requireAttack(boss.filler);
		});

		// every shelf item must parse
		this.strengths.forEach(strength -> strength.shelf.forEach(item -> {
			// Uses the same parse call as createShelf, so a loaded config cannot carry a shelf
			// entry that createShelf would fail to parse.
			if (PartialStack.parse(item, false).isEmpty()) {
				throw new IllegalStateException("vault_rune_boss: strength " + strength.key
						+ " has a shelf item that does not parse: " + item);
			}
		}));
	}

	private void requireAttack(String attackId) {
		if (!this.attacks.containsKey(attackId)) {
			throw new IllegalStateException("vault_rune_boss: unknown attack " + attackId);
		}
	}

	public int getMinimumFury() {
		return this.minimumFury;
	}

	public double getHealthPercentPerFury() {
		return this.healthPercentPerFury;
	}

	public double getDamagePercentPerFury() {
		return this.damagePercentPerFury;
	}

	public boolean doSealedRunesAddFury() {
		return this.sealedRunesAddFury;
	}

	public double getHealthPercentPerExtraPlayer() {
		return this.healthPercentPerExtraPlayer;
	}

	public double getReferenceAttackDamage() {
		return this.referenceAttackDamage;
	}

	public double getFullScalingFury() {
		return this.fullScalingFury;
	}

	public double getArenaRadius() {
		return this.arenaRadius;
	}

	public double getCurtainDamagePercentPerSecond() {
		return this.curtainDamagePercentPerSecond;
	}

	/**
	 * Converts the percent to a fraction, e.g. 50.0 gives 0.5f.
	 */
	public float getMechanicArmourShare() {
		return (float) (this.mechanicArmourSharePercent / 100.0);
	}

	public int getFirstAttackTicks() {
		return this.firstAttackTicks;
	}

	/**
	 * Builds a new BossRangedFalloff on each call from the three Falloff values, which default to
	 * 5, 14 and 65.
	 */
	public BossRangedFalloff getRangedFalloff() {
		return new BossRangedFalloff(this.rangedFalloff.fullDamageUpToBlocks, this.rangedFalloff.lowestDamageFromBlocks,
				this.rangedFalloff.maxReductionPercent);
	}

	public DodgeRule getDodgeRule() {
		return this.dodgeRule;
	}

	/**
	 * Walks the whole list and keeps the last tier, in list order, whose threshold fury meets.
	 * With the defaults, fury 50 gives Enraged (from 40), and fury 1 still gives Calm even though
	 * Calm starts at 3, because the first tier is the fallback.
	 */
	public FuryTier getFuryTier(double fury) {
		FuryTier reached = this.furyTiers.get(0);
		for (FuryTier tier : this.furyTiers) {
			if (fury >= tier.from) {
				reached = tier;
			}
		}
		return reached;
	}

	/**
	 * Same scan as getFuryTier but returns the position, so for the same list the two agree; with
	 * the defaults, fury 50 gives index 2.
	 */
	public int getFuryTierIndex(double fury) {
		int reached = 0;
		for (int index = 0; index < this.furyTiers.size(); index++) {
			if (fury >= this.furyTiers.get(index).from) {
				reached = index;
			}
		}
		return reached;
	}

	public List<Strength> getStrengths() {
		return this.strengths;
	}

	/**
	 * Returns the first strength whose key matches, so any later strength sharing that key is
	 * never returned.
	 */
	public Optional<Strength> getStrength(String key) {
		return this.strengths.stream().filter(strength -> strength.key.equals(key)).findFirst();
	}

	public List<String> getBossIds() {
		// Returns an unmodifiable copy of the boss ids, so callers cannot alter the bosses map
		// through it.
		return List.copyOf(this.bosses.keySet());
	}

	public Optional<Boss> getBoss(String entityId) {
		return Optional.ofNullable(this.bosses.get(entityId));
	}

	/**
	 * Throws rather than returning null. After onLoad, every default attack and every attack a
	 * boss uses has an entry.
	 */
	public Map<String, Double> getAttackParams(String attackId) {
		Map<String, Double> params = this.attacks.get(attackId);
		if (params == null) {
			throw new IllegalStateException("vault_rune_boss: no params for attack " + attackId);
		}
		return params;
	}

	/**
	 * These field initialisers apply whenever reset or onLoad creates a Falloff; getRangedFalloff
	 * copies the values out.
	 */
	public static class Falloff {
		@Expose private double fullDamageUpToBlocks = 5.0;
		@Expose private double lowestDamageFromBlocks = 14.0;
		@Expose private double maxReductionPercent = 65.0;
	}

	/**
	 * Returned by getDodgeRule as the same instance, not a copy; its initialisers give the
	 * defaults when reset or onLoad creates one.
	 */
	public static class DodgeRule {
		@Expose private double walkBlocksPerSecond = 4.3;
		@Expose private double reactionSeconds = 0.25;
		@Expose private double meleeSpotBlocks = 2.5;
		@Expose private boolean holdsKnobsBack = true;

		public double getWalkBlocksPerSecond() {
			return this.walkBlocksPerSecond;
		}

		public double getReactionSeconds() {
			return this.reactionSeconds;
		}

		public double getMeleeSpotBlocks() {
			return this.meleeSpotBlocks;
		}

		public boolean holdsKnobsBack() {
			return this.holdsKnobsBack;
		}
	}

	/**
	 * A tier starts at the fury value from; getFuryTier picks among tiers by comparing against it.
	 */
	public static class FuryTier {
		@Expose private String name;
		@Expose private int from;
		@Expose private String color;

		public FuryTier(String name, int from, String color) {
			this.name = name;
			this.from = from;
			this.color = color;
		}

		public String getName() {
			return this.name;
		}

		public int getFrom() {
			return this.from;
		}

		/**
		 * Parses the hex color string on every call instead of caching it.
		 */
		public int getRgb() {
			return parseColor(this.color);
		}
	}

	/**
	 * A rune strength with its fury value, display color, seal chance and the sources that drop
	 * it; shelf holds item strings that createShelf turns into stacks.
	 */
	public static class Strength {
		@Expose private String key;
		@Expose private String name;
		@Expose private int fury;
		@Expose private String color;
		@Expose private double sealChancePercent;
		@Expose private List<Source> sources;
		@Expose private List<String> shelf;

		public Strength(String key, String name, int fury, String color, double sealChancePercent, List<Source> sources, List<String> shelf) {
			this.key = key;
			this.name = name;
			this.fury = fury;
			this.color = color;
			this.sealChancePercent = sealChancePercent;
			this.sources = sources;
			this.shelf = shelf;
		}

		public String getKey() {
			return this.key;
		}

		public String getName() {
			return this.name;
		}

		public int getFury() {
			return this.fury;
		}

		public int getRgb() {
			return parseColor(this.color);
		}

		/**
		 * Percent to fraction, e.g. the charged default 2.0 gives 0.02.
		 */
		public double getSealChance() {
			return this.sealChancePercent / 100.0;
		}

		public List<Source> getSources() {
			return this.sources;
		}

		/**
		 * Builds fresh stacks on each call, one generate(1) per shelf entry, and skips any entry
		 * whose parse or generation yields nothing. The faint default has an empty shelf and so
		 * returns an empty list.
		 */
		public List<ItemStack> createShelf() {
			List<ItemStack> items = new ArrayList<>();
			this.shelf.forEach(item -> PartialStack.parse(item, false)
					.flatMap(stack -> stack.generate(1))
					.ifPresent(items::add));
			return items;
		}
	}

	/**
	 * One drop source for a strength, with a type string and an optional target; in the defaults,
	 * ore, coin_pile, barrel and challenge_room sources carry a null target.
	 */
	public static class Source {
		@Expose private String name;
		@Expose private String type;
		@Expose private String target;
		@Expose private double chancePercent;

		public Source(String name, String type, @Nullable String target, double chancePercent) {
			this.name = name;
			this.type = type;
			this.target = target;
			this.chancePercent = chancePercent;
		}

		public String getName() {
			return this.name;
		}

		public String getType() {
			return this.type;
		}

		@Nullable
		public String getTarget() {
			return this.target;
		}

		/**
		 * Percent to fraction, e.g. 4.0 gives 0.04.
		 */
		public double getChance() {
			return this.chancePercent / 100.0;
		}
	}

	/**
	 * Per-boss settings: rotation and filler are attack ids that onLoad checks against the attacks
	 * map, and the three curtain colors are hex strings.
	 */
	public static class Boss {
		@Expose private String name;
		@Expose private double bossSpeedBlocksPerSecond;
		@Expose private int rotationGapTicks;
		@Expose private int calmTicksBetweenAttacks;
		@Expose private List<String> rotation;
		@Expose private String filler;
		@Expose private String curtainBottomColor;
		@Expose private String curtainTopColor;
		@Expose private String curtainRimColor;
		@Expose private double curtainOpacity;

		public Boss(String name, double bossSpeedBps, int rotationGapTicks, int calmTicksBetweenAttacks, List<String> rotation, String filler, String curtainBottomColor, String curtainTopColor, String curtainRimColor) {
			this.name = name;
			this.bossSpeedBlocksPerSecond = bossSpeedBps;
			this.rotationGapTicks = rotationGapTicks;
			this.calmTicksBetweenAttacks = calmTicksBetweenAttacks;
			this.rotation = rotation;
			this.filler = filler;
			this.curtainBottomColor = curtainBottomColor;
			this.curtainTopColor = curtainTopColor;
			this.curtainRimColor = curtainRimColor;
			// Opacity is not a constructor argument, so every default boss gets 0.6; a loaded
			// config can still set its own value.
			this.curtainOpacity = 0.6;
		}

		public String getName() {
			return this.name;
		}

		public double getBossSpeedBlocksPerSecond() {
			return this.bossSpeedBlocksPerSecond;
		}

		public int getRotationGapTicks() {
			return this.rotationGapTicks;
		}

		public int getCalmTicksBetweenAttacks() {
			return this.calmTicksBetweenAttacks;
		}

		public List<String> getRotation() {
			return this.rotation;
		}

		public String getFiller() {
			return this.filler;
		}

		public int getCurtainBottomRgb() {
			return parseColor(this.curtainBottomColor);
		}

		public int getCurtainTopRgb() {
			return parseColor(this.curtainTopColor);
		}

		public int getCurtainRimRgb() {
			return parseColor(this.curtainRimColor);
		}

		public double getCurtainOpacity() {
			return this.curtainOpacity;
		}
	}

	/**
	 * Passes the config name along with the string so HexColors can report which config a bad
	 * color came from.
	 */
	private static int parseColor(String color) {
		return HexColors.parse("vault_rune_boss", color);
	}

	/**
	 * Thresholds ascend in list order, which makes getFuryTier's keep-the-last scan return the
	 * highest tier reached.
	 */
	private static List<FuryTier> defaultFuryTiers() {
		return new ArrayList<>(List.of(
				new FuryTier("Calm", 3, "#AAAAAA"),
				new FuryTier("Riled", 15, "#FFFF55"),
				new FuryTier("Enraged", 40, "#FFAA00"),
				new FuryTier("Frenzied", 80, "#FF5555"),
				new FuryTier("APEX", 150, "#AA00AA")));
	}

	/**
	 * Wraps List.of in ArrayList so the default lists are mutable like ones Gson would load.
	 */
	private static List<Strength> defaultStrengths() {
		return new ArrayList<>(List.of(
				new Strength("faint", "Faint", 1, "#D8D2E6", 0.5,
						new ArrayList<>(List.of(
								new Source("Hordes", "mob", "@the_vault:horde", 1.0),
								new Source("Wooden chests", "chest", "WOODEN", 4.0),
								new Source("Ore", "ore", null, 4.0),
								new Source("Coin piles", "coin_pile", null, 2.0),
								new Source("Dungeon barrels", "barrel", null, 15.0))),
						new ArrayList<>()),
				new Strength("charged", "Charged", 3, "#00A3D7", 2.0,
						new ArrayList<>(List.of(
								new Source("Assassins", "mob", "@the_vault:assassin", 2.0),
								new Source("Dwellers", "mob", "@the_vault:fighter", 5.0),
								new Source("Ornate chests", "chest", "ORNATE", 2.0),
								new Source("Gilded chests", "chest", "GILDED", 2.0),
								new Source("Living chests", "chest", "LIVING", 2.0),
								new Source("Dungeon mobs", "mob", "@the_vault:mob_type/dungeon", 5.0))),
						new ArrayList<>(List.of(
								"the_vault:booster_pack{id:\"the_vault:mix_pack\"}",
								"the_vault:jewel_pouch",
								"the_vault:salty_deluxe_cheese_burger"))),
				new Strength("blazing", "Blazing", 8, "#FFB423", 10.0,
						new ArrayList<>(List.of(
								new Source("Champions", "mob", "@the_vault:mob_type/champion", 50.0),
								new Source("Tanks", "mob", "@the_vault:tank", 5.0),
								new Source("Guardians", "mob", "@the_vault:guardians", 2.0))),
						new ArrayList<>(List.of(
								"the_vault:booster_pack{id:\"the_vault:mega_mix_pack\"}",
								"the_vault:empowered_chaotic_focus",
								"the_vault:opportunistic_focus"))),
				new Strength("ancient", "Ancient", 20, "#DC2A3C", 15.0,
						new ArrayList<>(List.of(
								new Source("Challenge room completion", "challenge_room", null, 80.0))),
						new ArrayList<>(List.of(
								"the_vault:star_fruit",
								"the_vault:blank_key",
								"the_vault:unique_shard",
								"the_vault:vorpal_focus")))));
	}

	private static Map<String, Boss> defaultBosses() {
		// A LinkedHashMap keeps golem before boogieman, so getBossIds lists the defaults in that
		// order.
		Map<String, Boss> bosses = new LinkedHashMap<>();
		bosses.put(GOLEM, new Boss("Golem", 3.0, 70, 24,
				new ArrayList<>(List.of("golem_slam", "golem_throw", "golem_clap")), "golem_punch",
				"#E0A050", "#4A2A0E", "#FFE0A8"));
		// The rotation repeats boogie_slash, so that attack comes up twice per cycle.
		bosses.put(BOOGIEMAN, new Boss("Boogieman", 6.0, 64, 10,
				new ArrayList<>(List.of("boogie_slash", "boogie_leap", "boogie_slash", "boogie_step")), "boogie_jab",
				"#C0395B", "#2A0612", "#FFB3C4"));
		return bosses;
	}

	/**
	 * Default parameters for every attack the default bosses use; onLoad merges them under any
	 * loaded values, key by key.
	 */
	private static Map<String, Map<String, Double>> defaultAttacks() {
		Map<String, Map<String, Double>> attacks = new LinkedHashMap<>();
		attacks.put("golem_slam", params("windupAt3", 34, "windupAtFull", 12, "radiusAt3", 6.25, "radiusAtFull", 10, "waveFrom", 12, "waveLead", 10, "waveSpeed", 0.4, "waveHeight", 0.55, "damage", 90, "waveDamage", 40));
		attacks.put("golem_throw", params("windupAt3", 18, "windupAtFull", 11, "radiusAt3", 2.75, "radiusAtFull", 3.5, "flight", 22, "twoFrom", 12, "threeFrom", 35, "gap", 6, "handBack", 16, "damage", 60));
		attacks.put("golem_clap", params("windupAt3", 30, "windupAtFull", 14, "lenAt3", 16, "lenAtFull", 20, "widthAt3", 2, "widthAtFull", 2.6, "fanFrom", 20, "spread", 26, "turnRate", 0.12, "damage", 30));
		attacks.put("golem_punch", params("speed", 1, "reach", 3.8, "arc", 90, "damage", 37));
		attacks.put("boogie_leap", params("chaseAt3", 14, "chaseAtFull", 8, "lockAt3", 22, "lockAtFull", 16, "radiusAt3", 3, "radiusAtFull", 3.25, "twoFrom", 10, "threeFrom", 30, "height", 3, "gap", 4, "damage", 80));
		attacks.put("boogie_step", params("lockAt3", 18, "lockAtFull", 12, "angleAt3", 50, "angleAtFull", 80, "vanish", 8, "chase", 14, "back", 2.5, "reach", 5.5, "secondFrom", 25, "gap", 8, "slashSpeed", 1.5, "damage", 70));
		attacks.put("boogie_slash", params("warnAt3", 14, "warnAtFull", 10, "angleAt3", 80, "angleAtFull", 120, "reach", 4, "skew", 20, "mirrorFrom", 18, "mirrorWarnAt3", 14, "mirrorWarnAtFull", 10, "gap", 3, "damage", 60));
		attacks.put("boogie_jab", params("speed", 1.5, "reach", 3.8, "arc", 50, "damage", 30));
		return attacks;
	}

	/**
	 * Reads alternating key and value arguments and widens each number to double, so 34 is stored
	 * as 34.0. An odd argument count throws ArrayIndexOutOfBoundsException, and a non-String key
	 * or non-Number value throws ClassCastException.
	 */
	private static Map<String, Double> params(Object... keysAndValues) {
		Map<String, Double> params = new LinkedHashMap<>();
		for (int index = 0; index < keysAndValues.length; index += 2) {
			params.put((String) keysAndValues[index], ((Number) keysAndValues[index + 1]).doubleValue());
		}
		return params;
	}

}
