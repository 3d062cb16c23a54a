/*
 * Holds the numeric rules and the shape catalogue for decks, stored in the card/deck_rules config.
 * Loading first fills in any link step the file lacks from built-in defaults and records an
 * invalid-config note naming them. It then stamps the loaded state with the hash of its JSON form.
 * Callers read tier shares, link steps, shapes, lines, forge settings and card conversions through
 * getters; lookups by id return Optional, except link steps, which throw when an entry is absent.
 */
package selnenor.vault.config.card;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.core.card.CardNeighborType;
import selnenor.vault.init.ModConfigs;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/** Deck rules: line shares, tier shares, foil bonus, link steps, shapes, forge settings and card conversions. */
public class DeckRulesConfig extends Config {

	/**
	 * A shape is defined either by row lengths, with an optional align string, or by a list of
	 * layout strings. Each factory sets one form and leaves the other null, so readers must check
	 * which one is present.
	 */
	public static class Shape {
		@Expose private String id;
		@Expose private String name;
		@Expose private String look;
        @Nullable
		@Expose private List<Integer> rows;
        @Nullable
		@Expose private String align;
        @Nullable
		@Expose private List<String> layout;
        @Nullable
		@Expose private Perk perk;

        /**
         * Private, so shapes are built only through ofRows or ofLayout, each of which nulls the
         * fields that the other form uses.
         */
        private Shape(String id, String name, String look, @Nullable List<Integer> rows, @Nullable String align, @Nullable List<String> layout, @Nullable Perk perk) {
			this.id = id;
			this.name = name;
			this.look = look;
			this.rows = rows;
			this.align = align;
			this.layout = layout;
			this.perk = perk;
		}

		public static Shape ofRows(String id, String name, String look, List<Integer> rows, @Nullable String align, @Nullable Perk perk) {
			return new Shape(id, name, look, rows, align, null, perk);
		}

		public static Shape ofLayout(String id, String name, String look, List<String> layout, @Nullable Perk perk) {
			return new Shape(id, name, look, null, null, layout, perk);
		}

        public String getId() { return this.id; }
        public String getName() { return this.name; }
        public String getLook() { return this.look; }
        @Nullable public List<Integer> getRows() { return this.rows; }
        @Nullable public String getAlign() { return this.align; }
        @Nullable public List<String> getLayout() { return this.layout; }
        @Nullable public Perk getPerk() { return this.perk; }
	}

	/**
	 * Optional bonus attached to a shape: a kind string, an amount per card, an optional target
	 * and an item id used as the icon. In reset the chest_loot and altar_double perks set a
	 * target, and most others leave it null.
	 */
	public static class Perk {
		@Expose private String kind;
		@Expose private float perCard;
        @Nullable
		@Expose private String target;
		@Expose private String icon;

        public Perk(String kind, float perCard, @Nullable String target, String icon) {
			this.kind = kind;
			this.perCard = perCard;
			this.target = target;
			this.icon = icon;
		}

        public String getKind() { return this.kind; }
        public float getPerCard() { return this.perCard; }
        @Nullable public String getTarget() { return this.target; }
        public String getIcon() { return this.icon; }
	}

	/**
	 * Maps an attribute to a card id, an affix id and a share; the single default entry in reset
	 * gives attack_damage a share of 0.9.
	 */
	public static class Line {
		@Expose private String card;
		@Expose private String affix;
		@Expose private float share;

        public Line(String card, String affix, float share) {
            this.card = card;
            this.affix = affix;
            this.share = share;
        }

		public String getCard() {
			return this.card;
		}

		public String getAffix() {
			return this.affix;
		}

		public float getShare() {
			return this.share;
		}
	}

	/**
	 * Has only the implicit constructor, so reset sets these private fields directly, which the
	 * enclosing class is allowed to do.
	 */
	public static class Forge {
		@Expose private int price;
		@Expose private float foilChance;
		@Expose private float linkedChance;
		@Expose private int juiceForThree;

		public int getPrice() {
			return this.price;
		}

		public float getFoilChance() {
			return this.foilChance;
		}

		public float getLinkedChance() {
			return this.linkedChance;
		}

		public int getJuiceForThree() {
			return this.juiceForThree;
		}
	}

	@Expose private float cardShareOfLine;
	/**
	 * One share per tier, tier 1 first; the list size is the top tier.
	 */
	@Expose private List<Float> tierShares;
	@Expose private float foilBonus;
	/**
	 * Keyed by a CardNeighborType name(), with a step per card as the value.
	 */
	@Expose private Map<String, Double> linkStepPerCard;
	@Expose private float greaterFallback;
	@Expose private float legendaryFallback;
	@Expose private String defaultShape;
	@Expose private String starterLook;
	@Expose private List<Shape> shapes;
	@Expose private Map<String, Line> lines;
	@Expose private Forge forge;
	@Expose private Map<String, String> cardConversions;
	/**
	 * Not set from the file's own values: onLoad sets it to the hash code of this config's JSON
	 * form, so two loads with identical JSON give the same stamp.
	 */
	private int valueStamp;

    @Override
    public String getName() {
        return "card" + File.separator + "deck_rules";
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        super.onLoad(oldConfigInstance);
		// Runs before the stamp is taken, so the defaults filled in here are part of the hashed
		// JSON.
		this.fillMissingLinkSteps();
        this.valueStamp = getGson().toJson(this).hashCode();
    }

    // fills in the default step for each link type missing from the loaded file and reports them
	private void fillMissingLinkSteps() {
		// When the file has no map at all, this creates an empty one, and then every default is
		// added and reported as missing.
		if (this.linkStepPerCard == null) {
			this.linkStepPerCard = new LinkedHashMap<>();
		}

		List<String> missing = new ArrayList<>();
		defaultLinkStepsPerCard().forEach((link, step) -> {
			// Uses get rather than containsKey, so an entry written as null is also replaced and
			// reported. Entries for names outside the defaults are kept as they are.
			if (this.linkStepPerCard.get(link) == null) {
				this.linkStepPerCard.put(link, step);
				missing.add(link);
			}
		});
		if (!missing.isEmpty()) {
			// This only records a message; loading continues with the defaults in place.
			ModConfigs.INVALID_CONFIGS.add(this.getConfigFile().getName()
				+ " - No linkStepPerCard for " + String.join(", ", missing)
				+ ", using the default steps.");
		}
	}

	// default step per card for each link type
	private static Map<String, Double> defaultLinkStepsPerCard() {
		Map<String, Double> steps = new LinkedHashMap<>();
		// Each key is the enum constant's name(), the same form that getLinkStep and hasLinkStep
		// look up.
		steps.put(CardNeighborType.COLUMN.name(), 0.06D);
		steps.put(CardNeighborType.SURROUNDING.name(), 0.06D);
		steps.put(CardNeighborType.ADJACENT.name(), 0.075D);
		steps.put(CardNeighborType.DIAGONAL.name(), 0.075D);
		steps.put(CardNeighborType.RAINBOW.name(), 0.155D);
		return steps;
	}

    public int getValueStamp() {
        return this.valueStamp;
    }

	public float getCardShareOfLine() {
		return this.cardShareOfLine;
	}

	/**
	 * Tiers past the end clamp to the last share, and tiers below 1 give 0. With the default
	 * shares [0.2, 0.4, 0.6, 0.8, 1], tier 3 reads index 2 and gives 0.6, while tier 9 reads index
	 * min(9, 5) - 1 = 4 and gives 1.
	 */
	public float getTierShare(int tier) {
        if (tier < 1) {
            return 0F;
        }

		int index = Math.min(tier, this.tierShares.size()) - 1;
		return this.tierShares.get(index);
	}

    public int getTopTier() {
        return this.tierShares.size();
    }

	public float getFoilBonus() {
		return this.foilBonus;
	}

    public double getLinkStep(CardNeighborType neighborType) {
        return linkStepOf(neighborType.name());
    }
    
    /**
     * Checks only that the key exists; calling this before getLinkStep avoids the exception that
     * getLinkStep throws for a type with no entry.
     */
    public boolean hasLinkStep(CardNeighborType neighborType) {
        return this.linkStepPerCard.containsKey(neighborType.name());
    }
    
    /**
     * Throws rather than returning a fallback. fillMissingLinkSteps keeps the five default types
     * from reaching this throw after a load.
     */
    private double linkStepOf(String link) {
    	Double step = this.linkStepPerCard.get(link);
        if (step == null) {
            throw new IllegalStateException("card/deck_rules has no linkStepPerCard entry for " + link);
        }

		return step;
	}

	public float getGreaterFallback() {
		return this.greaterFallback;
	}

	public float getLegendaryFallback() {
		return this.legendaryFallback;
	}

    public String getDefaultShape() {
        return this.defaultShape;
    }

	public String getStarterLook() {
		return this.starterLook;
	}

    public List<Shape> getShapes() {
        return this.shapes;
    }

    /**
     * Matches on id in list order, so with duplicate ids the earlier shape wins; a null id returns
     * empty without scanning the list.
     */
    public Optional<Shape> getShape(String id) {
		if (id == null) {
			return Optional.empty();
		}
		return this.shapes.stream().filter(shape -> shape.id.equals(id)).findFirst();
	}
    
    public Map<String, Line> getLines() {
    	return this.lines;
    }
    
    public Optional<Line> getLine(String attributeId) {
		return Optional.ofNullable(this.lines.get(attributeId));
	}

	public Forge getForge() {
		return this.forge;
	}

	/**
	 * Gives the new key for an old card key, or empty when no conversion is listed; reset leaves
	 * this map empty.
	 */
	public Optional<String> getConvertedCard(String oldKey) {
		return Optional.ofNullable(this.cardConversions.get(oldKey));
	}

	@Override
	protected boolean isValid() {
		// linkStepPerCard is not checked here, since fillMissingLinkSteps fills it during onLoad.
		// The last clause requires defaultShape to name a listed shape id, such as "standard" in
		// reset.
		return this.tierShares != null && !this.tierShares.isEmpty()
			&& this.shapes != null && !this.shapes.isEmpty()
			&& this.lines != null
			&& this.forge != null
			&& this.cardConversions != null
			&& this.getShape(this.defaultShape).isPresent();
	}

	@Override
	protected void reset() {
		// Writes every exposed field so the defaults pass isValid: non-empty tiers and shapes, a
		// forge, an empty conversion map, and a default shape that is in the list.
		this.cardShareOfLine = 0.2232F;
		// Wrapped in an ArrayList so the list can be modified, unlike the List.of it is built
		// from.
		this.tierShares = new ArrayList<>(List.of(0.2F, 0.4F, 0.6F, 0.8F, 1F));
		this.foilBonus = 0.1F;
		this.linkStepPerCard = defaultLinkStepsPerCard();
		this.greaterFallback = 1.25F;
		this.legendaryFallback = 2F;
		this.defaultShape = "standard";
		this.starterLook = "starter";
		// Six rows of four; this one immutable list is shared by every shape built from plain.
		List<Integer> plain = List.of(4, 4, 4, 4, 4, 4);
		// Row shapes give each row's length, with any align string holding one character per row,
		// such as "LLRLL" for five rows. Layout shapes give one string per row. Ids must stay
		// unique for getShape, and "standard" must stay because it is the default shape.
		this.shapes = new ArrayList<>(List.of(
			Shape.ofRows("wide", "Long Deck", "expanded", List.of(3, 3, 3, 3, 3, 3, 3, 3), null,
				new Perk("fruit", 0.01F, null, "the_vault:sweet_kiwi")),
			Shape.ofRows("standard", "Box Deck", "starter", plain, null,
				new Perk("chest_loot", 0.01F, "wooden", "the_vault:wooden_chest")),
			Shape.ofLayout("bishop", "Bishop Deck", "bishop", List.of(
				"XXOXOXX",
				"XOXOXOX",
				"OXOOOXO",
				"XOOOOOX",
				"OXOOOXO",
				"XOXOXOX",
				"XXOXOXX"), null),
			Shape.ofRows("stair", "Pillager Deck", "pillager",
				List.of(5, 5, 4, 4, 3, 3), null,
				new Perk("glory", 0.01F, null, "the_vault:vault_crate_raid")),
			Shape.ofRows("tall", "Villager Deck", "villager",
				List.of(5, 5, 5, 3, 3, 3), "CCCCCC", null),
            Shape.ofLayout("skull", "Skull Deck", "skull", List.of(
                "XOOOOOX",
                "OXOOOXO",
                "OOOXOOO",
                "XOOOOOX",
                "XXOOOXX"), null),
			Shape.ofRows("twin_peaks", "Mutant Deck", "mutant", List.of(6, 4, 4, 4, 6), "LLRLL", null),
			Shape.ofRows("anvil", "Anvil Deck", "anvil", List.of(7, 5, 3, 3, 5), "CCCCC", null),
			Shape.ofRows("twin_spires", "Runic Deck", "runic", List.of(7, 3, 3, 4, 7), "LLRLL", null),
			Shape.ofRows("bridge", "Arcanic Deck", "arcane", List.of(4, 7, 7, 4), null, null),
            Shape.ofLayout("cactus", "Cactus Deck", "cactus",
                List.of(
                    "OXOOOXO",
                    "OOOOOOO",
                    "XXOOOXX",
                    "XXOOOXX",
                    "XXOOOXX",
                    "XXOOOXX"), null),
			Shape.ofLayout("puzzle", "Puzzle Deck", "puzzle", List.of(
				"XOOXOOX",
				"XOOOOOX",
				"XOOOOOO",
				"XOOOOOX",
				"XOOXOOX"), null),
			Shape.ofRows("ornate", "Ornate Deck", "ornate", plain, null,
				new Perk("chest_loot", 0.01F, "ornate", "the_vault:ornate_chest")),
			Shape.ofRows("gilded", "Gilded Deck", "gilded", plain, null,
				new Perk("chest_loot", 0.01F, "gilded", "the_vault:gilded_chest")),
			Shape.ofRows("living", "Living Deck", "living", plain, null,
				new Perk("chest_loot", 0.01F, "living", "the_vault:living_chest")),
			Shape.ofRows("treasure", "Treasure Deck", "treasure", plain, null,
				new Perk("item_rarity", 0.01F, null, "the_vault:treasure_chest")),
			Shape.ofRows("merchant", "Merchant Deck", "merchant", plain, null,
				new Perk("bartering", 0.01F, null, "the_vault:vault_gold")),
			Shape.ofRows("soul", "Soul Deck", "shadow", plain, null,
				new Perk("soul_quantity", 0.02F, null, "the_vault:soul_shard")),
			Shape.ofRows("large", "Large Deck", "large", plain, null,
				new Perk("durability", 0.01F, null, "minecraft:anvil")),
			Shape.ofRows("coin", "Coin Deck", "belt", plain, null,
				new Perk("coin_drop", 0.01F, null, "the_vault:vault_bronze")),
			Shape.ofRows("idona", "Idona Deck", "idona", plain, null,
				new Perk("altar_double", 0.02F, "idona", "the_vault:god_altar")),
			Shape.ofRows("velara", "Velara Deck", "velara", plain, null,
				new Perk("altar_double", 0.02F, "velara", "the_vault:god_altar")),
			Shape.ofRows("wendarr", "Wendarr Deck", "wendarr", plain, null,
				new Perk("altar_double", 0.02F, "wendarr", "the_vault:god_altar")),
			Shape.ofRows("tenos", "Tenos Deck", "tenos", plain, null,
				new Perk("altar_double", 0.02F, "tenos", "the_vault:god_altar")),
			Shape.ofRows("champion", "Champion Deck", "champion", plain, null,
				new Perk("champion_double", 0.02F, null, "the_vault:vault_crate_champion")),
			Shape.ofRows("lost", "Lost Deck", "lost", plain, null,
				new Perk("renown", 0.02F, null, "the_vault:bounty_block")),
			Shape.ofRows("cake", "Cake Deck", "cake", plain, null,
				new Perk("cake", 0.01F, null, "minecraft:cake")),
			Shape.ofRows("mystery", "Mystery Deck", "mystery", List.of(3,3,3,3,3,3,3,3), null,
				new Perk("mystery", 0F, null, "the_vault:unknown_item")),
			Shape.ofLayout("double", "Double Deck", "double", List.of(
				"OOO",
				"OOO",
				"OOO",
				"XXX",
				"XXX",
				"OOO",
				"OOO",
				"OOO"), new Perk("artifact_double", 0.01F, null, "the_vault:unidentified_artifact"))));

		this.lines = new LinkedHashMap<>();
        // Keyed by a namespaced attribute id, which getLine looks up exactly as given.
        this.lines.put("the_vault:attack_damage", new Line("attack_damage", "mod_attack_damage", 0.9F));
		this.forge = new Forge();
		this.forge.price = 5;
		this.forge.foilChance = 0.02F;
		this.forge.linkedChance = 0.22F;
		this.forge.juiceForThree = 1;

		this.cardConversions = new LinkedHashMap<>();
	}
}
