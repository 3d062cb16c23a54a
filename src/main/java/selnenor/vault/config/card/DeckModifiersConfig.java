/*
 * Holds the deck modifier definitions by key, the weighted pools that pick among those keys, and
 * the juice a recycled modifier yields for each roll id. A lookup takes a plain key straight from
 * the map, or takes an "@"-prefixed pool name, draws a key from that pool and resolves the drawn
 * key the same way. A model id maps back to a modifier: either a base modifier with that model, or
 * a roll variant applied to a serialised round trip of its modifier. After reset and after
 * loading, every modifier without an id takes its map key as its id, so ids and keys agree.
 */
package selnenor.vault.config.card;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.modifier.deck.DeckModifier;
import selnenor.vault.core.card.modifier.deck.GlobalDeckModifier;
import selnenor.vault.core.card.modifier.deck.SlotDeckModifier;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.world.roll.FloatRoll;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

public class DeckModifiersConfig extends Config {

    /**
     * Default roll id; getRecycleJuice falls back to it when given a null or empty id.
     */
    public static final String NORMAL_ROLL_ID = "normal";
    /**
     * Roll id for crafted modifiers; getRecycleJuice returns 0 for it before recycleJuice is even
     * consulted.
     */
    public static final String CRAFTED_ROLL_ID = "lesser";
    public static final String LEGACY_GREATER_ROLL_ID = "greater";

    /**
     * Modifiers by key. Pool entries name these keys, and a modifier with no id is given its key
     * as its id.
     */
    @Expose private Map<String, DeckModifier<?>> values;
	/**
	 * Pool name, without the leading "@", to a weighted list of modifier keys or further "@" pool
	 * names.
	 */
	@Expose private Map<String, WeightedList<String>> pools;
	/**
	 * Juice per roll id; a roll id missing from this map yields 0.
	 */
	@Expose private Map<String, Integer> recycleJuice;

	public DeckModifiersConfig() {
        this.values = new LinkedHashMap<>();
		this.pools = new HashMap<>();
		this.recycleJuice = createDefaultRecycleJuice();
	}

	/**
	 * Only the normal roll has a default amount, so for example "greater" yields 0 unless the file
	 * adds it.
	 */
	private static Map<String, Integer> createDefaultRecycleJuice() {
		Map<String, Integer> juiceByRoll = new LinkedHashMap<>();
		juiceByRoll.put(NORMAL_ROLL_ID, 16);
		return juiceByRoll;
	}

	/**
	 * Worked cases with the defaults: null or "" resolves to "normal" and gives 16, "lesser" gives
	 * 0 through the early return, and "omega" is not in the map and gives 0.
	 */
	public int getRecycleJuice(@Nullable String rollId) {
		// crafted rolls never recycle for juice
		if (CRAFTED_ROLL_ID.equals(rollId)) {
			return 0;
		}

		String juiceKey = rollId != null && !rollId.isEmpty()
			? rollId
			: NORMAL_ROLL_ID;
		return this.recycleJuice.getOrDefault(juiceKey, 0);
	}

    public Map<String, DeckModifier<?>> getValues() {
        return values;
    }

	public Map<String, WeightedList<String>> getPools() {
		return this.pools;
	}

    @Override
    public String getName() {
        return "card" + File.separator + "deck_modifiers";
    }

    public Optional<DeckModifier<?>> getRandom(String id, RandomSource random) {
        if (id.startsWith("@")) {
            WeightedList<String> pool = this.pools.get(id.substring(1));

            if (pool == null) {
                return Optional.empty();
            }

            return pool.getRandom(random)
                    .flatMap(s -> this.getRandom(s, random));
        }

        return Optional.ofNullable(this.values.get(id));
    }

    @Override
    protected void reset() {
        this.values = new LinkedHashMap<>();
		this.pools = new HashMap<>();
		this.recycleJuice = createDefaultRecycleJuice();

        GlobalDeckModifier.Config foilConfig = new GlobalDeckModifier.Config();
        foilConfig.modifierRoll = FloatRoll.ofUniform(0.15F, 0.45F);
        DeckModifier.Config.RollVariant foilOmega = new DeckModifier.Config.RollVariant();
        foilOmega.roll = FloatRoll.ofUniform(0.45F, 0.65F);
        foilOmega.modelId = "the_vault:card/deck/socket/foil_omega";
        foilOmega.name = "Omega Foil Boost";
        foilOmega.colour = 0xFFE166;
        foilConfig.modifierRolls.put("omega", foilOmega);
        foilConfig.requiredGroups = Set.of("Foil");

        GlobalDeckModifier foilBoost = new GlobalDeckModifier(foilConfig);
        foilBoost.setName("Foil Boost");
        foilBoost.setColour(0x9EFFE1);
        foilBoost.setModelId("the_vault:card/deck/socket/foil_default");
        this.values.put("foil_boost", foilBoost);

        GlobalDeckModifier.Config redConfig = new GlobalDeckModifier.Config();
        redConfig.modifierRoll = FloatRoll.ofUniform(0.5F, 1.0F);
        DeckModifier.Config.RollVariant redHigh = new DeckModifier.Config.RollVariant();
        redHigh.roll = FloatRoll.ofUniform(0.9F, 1.2F);
        redHigh.modelId = "the_vault:card/deck/socket/red_high";
        redHigh.name = "Scarlet Surge";
        redHigh.colour = 0xFF7A7A;
        redConfig.modifierRolls.put("high", redHigh);
        redConfig.requiredColors = Set.of(CardEntry.Color.RED);

        GlobalDeckModifier redBoost = new GlobalDeckModifier(redConfig);
        redBoost.setName("Red Boost");
        redBoost.setColour(0xFF4E4E);
        redBoost.setModelId("the_vault:card/deck/socket/red_default");
        this.values.put("red_boost", redBoost);

        SlotDeckModifier.Config blueSlotConfig = new SlotDeckModifier.Config();
        blueSlotConfig.modifierRoll = FloatRoll.ofUniform(0.5F, 0.75F);
        DeckModifier.Config.RollVariant blueGentle = new DeckModifier.Config.RollVariant();
        blueGentle.roll = FloatRoll.ofUniform(0.25F, 0.5F);
        blueGentle.modelId = "the_vault:card/deck/socket/blue_gentle";
        blueGentle.name = "Calm Current";
        blueGentle.colour = 0x70D1FF;
        blueSlotConfig.modifierRolls.put("gentle", blueGentle);
        blueSlotConfig.requiredColors = Set.of(CardEntry.Color.BLUE);
        blueSlotConfig.requiredGroups = Set.of();

        SlotDeckModifier blueSlotBoost = new SlotDeckModifier(blueSlotConfig);
        blueSlotBoost.setName("Blue Slot Boost");
        blueSlotBoost.setColour(0x3FA1FF);
        blueSlotBoost.setModelId("the_vault:card/deck/socket/blue_default");
        this.values.put("blue_slot_boost", blueSlotBoost);

        SlotDeckModifier.Config greenFoilSlotConfig = new SlotDeckModifier.Config();
        greenFoilSlotConfig.modifierRoll = FloatRoll.ofUniform(0.5F, 0.75F);
        DeckModifier.Config.RollVariant greenOmega = new DeckModifier.Config.RollVariant();
        greenOmega.roll = FloatRoll.ofUniform(0.75F, 0.9F);
        greenOmega.modelId = "the_vault:card/deck/socket/green_omega";
        greenOmega.name = "Emerald Foil";
        greenOmega.colour = 0x7EFF9E;
        greenFoilSlotConfig.modifierRolls.put("omega", greenOmega);
        greenFoilSlotConfig.requiredColors = Set.of(CardEntry.Color.GREEN);
        greenFoilSlotConfig.requiredGroups = Set.of("Foil");

        SlotDeckModifier greenFoilSlotBoost = new SlotDeckModifier(greenFoilSlotConfig);
        greenFoilSlotBoost.setName("Green Foil Slot Boost");
        greenFoilSlotBoost.setColour(0x4BFF7E);
        greenFoilSlotBoost.setModelId("the_vault:card/deck/socket/green_default");
        this.values.put("green_foil_slot_boost", greenFoilSlotBoost);

        // All four keys get an equal weight of 1.0; getRandom reaches this pool when passed
        // "@default".
        this.pools.put("default", new WeightedList<String>()
                .add("foil_boost", 1.0D)
                .add("red_boost", 1.0D)
				.add("blue_slot_boost", 1.0D)
				.add("green_foil_slot_boost", 1.0D)
        );

        // Runs after every put, so each modifier registered above whose id is null or empty takes
        // its key, for example "foil_boost".
        this.assignModifierIds();
    }

    public Optional<DeckModifier<?>> getById(String deckModifier) {
        // getOrDefault with a null default behaves like get here, so an unknown key gives an empty
        // Optional.
        return Optional.ofNullable(this.values.getOrDefault(deckModifier, null));
    }

    /**
     * Returns the first modifier in iteration order, which is insertion order for the
     * LinkedHashMap that reset builds. On an empty map next() throws NoSuchElementException.
     */
    public DeckModifier<?> getFirst() {
        return this.values.values().iterator().next();
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        // The null check covers a loaded file that leaves recycleJuice null, restoring the
        // normal-only default. Ids are then assigned to any modifiers read without one.
        super.onLoad(oldConfigInstance);
		if (this.recycleJuice == null) {
			this.recycleJuice = createDefaultRecycleJuice();
		}
        this.assignModifierIds();
    }

    private void assignModifierIds() {
        this.values.forEach(this::assignModifierId);
    }

    /**
     * Base modifiers are checked first and returned unchanged; roll variants are searched only
     * when no base modifier has this model id. Example: "the_vault:card/deck/socket/foil_omega"
     * matches no base model but matches the "omega" variant of foil_boost, so the result has the
     * "omega" roll applied.
     */
    public Optional<? extends DeckModifier<?>> getFromModel(String modelId) {
        Optional<DeckModifier<?>> baseMatch = this.values.values().stream()
                .filter(deck -> deck.getModelId() != null)
                .filter(deck -> deck.getModelId().equals(modelId))
                .findFirst();

        if(baseMatch.isPresent()) {
            return baseMatch;
        }

        return this.values.entrySet().stream()
                .<DeckModifier<?>>flatMap(entry -> entry.getValue().getConfig().modifierRolls.entrySet().stream()
                        .filter(variantEntry -> variantEntry.getValue().modelId != null)
                        .filter(variantEntry -> variantEntry.getValue().modelId.equals(modelId))
                        .map(variantEntry -> {
                            // The modifier is written to JSON and read back, and the variant roll
                            // is applied to what readJson returns, not to the entry held in
                            // values. If either step fails the result is null, the later filter
                            // drops it, and the search moves on to the next match.
                            DeckModifier<?> copy = DeckModifier.ADAPTER.writeJson(entry.getValue())
                                    .flatMap(DeckModifier.ADAPTER::readJson)
                                    .orElse(null);

                            if(copy != null) {
                                copy.applyModifierRoll(variantEntry.getKey());
                            }

                            return copy;
                        })
                )
                .filter(Objects::nonNull)
                .findFirst();
    }

    private Optional<DeckModifier<?>> getRandom(Map<String, DeckModifier<?>> values, Map<String, WeightedList<String>> pools, String id, RandomSource random) {
        if (id.startsWith("@")) {
            WeightedList<String> pool = pools.get(id.substring(1));

            if (pool == null) {
                return Optional.empty();
            }

            return pool.getRandom(random)
                    .flatMap(s -> this.getRandom(values, pools, s, random));
        }

        return Optional.ofNullable(values.get(id));
    }

    /**
     * An id that is already set is kept; only a null or empty id is replaced by the key.
     */
    private void assignModifierId(String key, DeckModifier<?> config) {
        if(config.getId() == null || config.getId().isEmpty()) {
            config.setId(key);
        }
    }
}
