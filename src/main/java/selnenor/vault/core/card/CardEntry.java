/*
 * Holds one entry of a card: its display name, colours, groups, model, a modifier that supplies
 * attributes, and an optional scaler and condition that set how often and whether the entry counts
 * in a deck. getSnapshotShare gives the deck evaluation, and addText builds the tooltip, including
 * the deck's actual value when a deck is being viewed. Entries move between bits, NBT and JSON;
 * NBT has a lean form keyed to a card/modifiers.json entry and a full form. An entry whose NBT
 * fails to read keeps that NBT and shows as an error card. Config is the JSON-defined template
 * that toEntry turns into independent entries.
 */
package selnenor.vault.core.card;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.vault.LegacyNbtAdapter;
import selnenor.vault.VaultMod;
import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.core.card.modifier.card.CardModifier;
import selnenor.vault.core.card.modifier.card.GreedCardModifier;
import selnenor.vault.core.card.modifier.card.MissingCardModifier;
import selnenor.vault.core.card.modifier.deck.ISlotModifier;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.basic.SerializableAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.init.ModConfigs;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class CardEntry implements ISerializable<CompoundTag, JsonObject> {
	/**
	 * At most two decimals with a root-locale decimal point, so 1.5F prints "1.5", 2.0F prints "2"
	 * and 1.333F prints "1.33", on any system locale.
	 */
	private static final DecimalFormat FACTOR_FORMAT =
		new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
	private static final String KEY = "key";
	private static final String EXTRA_GROUPS = "extraGroups";
	/**
	 * Keys already logged as unreadable, so each failing key is logged once per process however
	 * many entries carry it; concurrent because NBT may be read from several threads.
	 */
	private static final Set<String> LOGGED_UNREADABLE_KEYS = ConcurrentHashMap.newKeySet();

	// The card/modifiers.json key this entry came from, when it came from a
	// known config entry; null otherwise.
	@Nullable
	private String key;
	/**
	 * Raw NBT of an entry that failed to read; when non-null the entry is an error card and
	 * writeNbt returns a copy of this unchanged.
	 */
	@Nullable
	private CompoundTag unreadableData;

	private Component name;
	private Set<Color> colors;
	private Set<String> groups;
	@Nullable
	private String model;
	private CardModifier<?> modifier;

	private CardScaler scaler;
	private CardCondition condition;

	/**
	 * Starts with empty colour and group sets so getColor, writeBits and the lean writer work
	 * before any read; all other fields stay null until a read fills them.
	 */
	public CardEntry() {
		this.colors = new HashSet<>();
		this.groups = new HashSet<>();
	}

	/**
	 * Stores the given sets and objects as passed, without copying; Config.toEntry copies the
	 * result afterwards.
	 */
	public CardEntry(Component name, Set<Color> colors, Set<String> groups, @Nullable String model, CardModifier<?> modifier, CardScaler scaler, CardCondition condition) {
		this.name = name;
		this.colors = colors;
		this.groups = groups;
		this.model = model;
		this.modifier = modifier;
		this.scaler = scaler;
		this.condition = condition;
	}

	public @Nullable String getKey() {
		return this.key;
	}

	public boolean isUnreadable() {
		return this.unreadableData != null;
	}

	public Component getName() {
		return this.name;
	}

	public CardScaler getScaler() {
		return this.scaler;
	}

	public CardCondition getCondition() {
		return this.condition;
	}

	public Set<Color> getColors() {
		return this.colors;
	}

	public void setColors(Set<Color> colors) {
		this.colors = colors;
	}

	public Set<String> getGroups() {
		return this.groups;
	}

	public @Nullable String getModel() {
		return this.model;
	}

	public void setModel(@Nullable String model) {
		this.model = model;
	}

	public CardModifier<?> getModifier() {
		return this.modifier;
	}

	public void setScaler(CardScaler scaler) {
		this.scaler = scaler;
	}

	public void setCondition(CardCondition condition) {
		this.condition = condition;
	}

	public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int tier) {
		Optional<CardTooltipContext> context = CardTooltipContext.get();
		// Index where the modifier's first line will land; comparing the size after the modifier
		// runs tells whether it added a base line.
		int baseLine = tooltip.size();

		// The modifier describes itself normally (no "for each" baked in)...
		this.modifier.addText(tooltip, minIndex, flag, time, tier);

		// ...and a single-target scaler, when it produced a base line, is folded into
		// it as a "for each X card(s)" qualifier plus a live "(now)" count; when there
		// is no base line to attach it to, it falls back to its own (base-only) text.
		boolean hasBaseLine = tooltip.size() > baseLine;
		// Only asked when the modifier added a line, since the qualifier is folded into that line.
		Optional<MutableComponent> scalerTarget = this.scaler != null
				&& hasBaseLine ? this.scaler.describeSingleTarget(tier) : Optional.empty();
		if (scalerTarget.isPresent()) {
			// Rebuilds the base line as a copy with the target and " card" appended, e.g. "+2
			// Armor for each Red card"; the copy is then set back at the same index.
			MutableComponent line = tooltip.get(baseLine)
					.m_6881_()
					.m_7220_(new TextComponent(" for each ").m_130940_(ChatFormatting.GRAY))
					.m_7220_(scalerTarget.get())
					.m_7220_(new TextComponent(" card").m_130940_(ChatFormatting.GRAY));

			// With a deck in view, the live frequency is added, e.g. " (3 now)" when three
			// matching cards count at this position.
			context.ifPresent(deckContext -> line.m_7220_(new TextComponent(" ("
					+ this.scaler.getFrequency(tier, deckContext.getPosition(), deckContext.getDeck())
					+ " now)").m_130940_(ChatFormatting.WHITE)));

			tooltip.set(baseLine, line);
		} else if (this.scaler != null) {
			this.scaler.addText(tooltip, minIndex, flag, time, tier);
		}

		// Outside a deck view no position or deck exists, so the condition gives its general text
		// and no deck value can be worked out.
		if (context.isEmpty()) {
			// not viewing a deck - describe the condition wholesale
			if (this.condition != null) {
				this.condition.addText(tooltip, minIndex, flag, time, tier);
			}

			return;
		}

		CardTooltipContext deckContext = context.get();

		// ...and the condition describes itself against the viewed deck.
		if (this.condition != null) {
			this.condition.addDeckText(tooltip, tier, deckContext.getPosition(), deckContext.getDeck());
		}

		// ...and the deck's actual effect value, only when scaler/condition/core/greed matter.
		if (hasBaseLine) {
			// Skipped when the modifier wrote nothing, as addDeckValue inserts its headline at
			// baseLine.
			this.addDeckValue(tooltip, baseLine, tier, deckContext);
		}
	}

	/**
	 * The modifier is always ticked; the scaler and condition are optional and ticked only when
	 * present.
	 */
	public void onInventoryTick(Level world, Entity entity, int slotIndex, boolean selected, int tier) {
		this.modifier.onInventoryTick(world, entity, slotIndex, selected, tier);
		if (this.scaler != null)
			this.scaler.onInventoryTick(world, entity, slotIndex, selected, tier);
		if (this.condition != null)
			this.condition.onInventoryTick(world, entity, slotIndex, selected, tier);
	}

	/** How many times an entry counts in the deck (scaler count) and the attributes
	 *  it contributes, repeated once per count. The count is 0 when the condition
	 *  isn't met. */
	public record SnapshotShare(int counted, List<VaultGearAttributeInstance<?>> instances) {}

	/**
	 * Shared with other code that shows multiplier factors, so they print in the same form as the
	 * tooltip's "x1.5 cores".
	 */
	public static String formatFactor(float factor) {
		return FACTOR_FORMAT.format(factor);
	}

	/** The attributes this entry contributes to the deck — see {@link SnapshotShare#instances}. */
	public List<VaultGearAttributeInstance<?>> getSnapshotAttributes(int tier, CardPos pos, CardDeck deck) {
		return this.getSnapshotShare(tier, pos, deck).instances();
	}

	/** Evaluates this entry in isolation, deterministic in {@code deck}. */
	public SnapshotShare getSnapshotShare(int tier, CardPos pos, CardDeck deck) {
		if (this.condition != null && !this.condition.test(tier, pos, deck))
			return new SnapshotShare(0, new ArrayList<>());

		int counted = this.scaler == null ? 1 : this.scaler.getFrequency(tier, pos, deck);
		List<VaultGearAttributeInstance<?>> base = this.modifier.getSnapshotAttributes(tier);
		List<VaultGearAttributeInstance<?>> instances = new ArrayList<>();
		for (int i = 0; i < counted; i++) instances.addAll(base);
		return new SnapshotShare(counted, instances);
	}

	/**
	 * Inserts the real per-deck effect of this entry at its base line, shown only when a scaler,
	 * condition, core or greed changes it. Holding shift adds a breakdown of the factors.
	 */
	private void addDeckValue(List<Component> tooltip, int baseLine, int tier, CardTooltipContext context) {
		CardDeck deck = context.getDeck();
		CardPos pos = context.getPosition();
		Card card = context.getCard();

		// The greed tier comes from client-side data, so this path runs only on the client
		// tooltip.
		int highestGreedTier = ClientGreedTreeData.getGreedTier();
		float cores = deck.getModifierValue(card, pos);
		float greed = deck.getGreedMultiplier(pos, card, highestGreedTier);
		// True when cores times greed differs from 1 by at least 1e-4; e.g. cores 1.5 and greed
		// 1.0 give 1.5, so the value is shown even without scaler or condition.
		boolean multiplied = Math.abs(cores * greed - 1.0F) >= 1.0E-4F;

		// Nothing here changes the effect (no scaler, condition, core, or greed) — the
		// base line already is the whole story.
		if (this.scaler == null && this.condition == null && !multiplied)
			return;

		// Works out the same activity and count as getSnapshotShare, kept apart so an inactive
		// entry can still show what it would give.
		boolean active = this.condition == null || this.condition.test(tier, pos, deck);
		int counted = this.scaler == null ? 1 : this.scaler.getFrequency(tier, pos, deck);

		List<VaultGearAttributeInstance<?>> base = this.modifier.getSnapshotAttributes(tier);
		// Scaling the base by zero gives the attribute shape with no value; an empty result means
		// the attributes cannot be shown, so nothing is added.
		List<VaultGearAttributeInstance<?>> zero = this.scaleInstances(base, 0.0F);
		if (zero.isEmpty()) // nothing to display
			return;

		// base x counted cards x cores x greed
		List<VaultGearAttributeInstance<?>> total = this.scaleInstances(
			Collections.nCopies(counted, base).stream().flatMap(Collection::stream).toList(),
			cores * greed);
		if (total.isEmpty())
			total = zero;

		// Inactive shows the zero form dark grey with "(not active)", a zero count shows the zero
		// form dark grey, and otherwise the bold total is shown.
		MutableComponent headline;
		if (!active)
			headline = displayOf(zero).m_130940_(ChatFormatting.DARK_GRAY)
				.m_7220_(new TextComponent(" (not active)").m_130940_(ChatFormatting.RED));
		else if (counted == 0)
			headline = displayOf(zero).m_130940_(ChatFormatting.DARK_GRAY);
		else
			headline = displayOf(total).m_130940_(ChatFormatting.BOLD);

		// Inserted at baseLine, so the headline sits above the modifier's own line and pushes it
		// down.
		tooltip.add(baseLine, headline);

		// The breakdown below is appended at the end of the tooltip only while shift is held.
		if (!Screen.m_96638_()) // shift breakdown
			return;

		tooltip.add(new TextComponent("Base ").m_130940_(ChatFormatting.GRAY).m_7220_(displayOf(base)));

		if (this.scaler != null) // how many cards we're counting
			tooltip.add(new TextComponent("x" + counted + " counted").m_130940_(ChatFormatting.GRAY));

		// Factors are listed only when they differ from 1 by the same 1e-4 tolerance, so the
		// breakdown reads base x counted x cores x greed = total.
		if (Math.abs(cores - 1.0F) >= 1.0E-4F) // the core factor
			tooltip.add(new TextComponent("x" + FACTOR_FORMAT.format(cores) + " cores").m_130940_(ChatFormatting.GRAY)
				.m_7220_(describeCores(card, pos, deck)));

		if (Math.abs(greed - 1.0F) >= 1.0E-4F) {
			int greedCards = countGreedCardsPointingAt(pos, card, deck, highestGreedTier);
			tooltip.add(new TextComponent("x" + FACTOR_FORMAT.format(greed) + " greed").m_130940_(ChatFormatting.GRAY)
				.m_7220_(new TextComponent(" (" + greedCards + (greedCards == 1 ? " greed card)" : " greed cards)"))
					.m_130940_(ChatFormatting.DARK_GRAY)));
		}

		// For an inactive entry the total is the value it would give, so " once active" is added.
		MutableComponent result = new TextComponent("= ").m_130940_(ChatFormatting.GRAY)
			.m_7220_(displayOf(total));
		if (!active)
			result.m_7220_(new TextComponent(" once active").m_130940_(ChatFormatting.DARK_GRAY));
		tooltip.add(result);
	}

	/** How each of the deck's modifier cores that affects this slot contributes, named and
	 *  coloured by the core itself. */
	private static MutableComponent describeCores(Card card, CardPos pos, CardDeck deck) {
		// Cores whose factor is within 1e-4 of 1 are skipped; the rest are comma-separated inside
		// parentheses.
		MutableComponent text = new TextComponent(" (").m_130940_(ChatFormatting.DARK_GRAY);
		boolean first = true;
		for (var core : deck.getModifiers()) {
			float factor = core.getModifierValue(card, pos, deck);
			if (Math.abs(factor - 1.0F) < 1.0E-4F)
				continue;
			if (!first)
				text.m_7220_(new TextComponent(", ").m_130940_(ChatFormatting.DARK_GRAY));
			// An unnamed core shows as "Core"; otherwise " Core" is removed from its name before
			// display.
			String name = core.getName() == null ? "Core" : core.getName().replace(" Core", "");
			// Slot modifiers show as multipliers, e.g. " x2"; other cores show as percent, so a
			// factor of 1.25 reads " +25%".
			text.m_7220_(new TextComponent(name)
				.m_130948_(Style.f_131099_.m_178520_(core.getColour())))
				.m_7220_(new TextComponent(core instanceof ISlotModifier
					? " x" + FACTOR_FORMAT.format(factor)
					: " +" + Math.round((factor - 1.0F) * 100.0F) + "%")
						.m_130940_(ChatFormatting.DARK_GRAY));
			first = false;
		}
		return text.m_7220_(new TextComponent(")").m_130940_(ChatFormatting.DARK_GRAY));
	}

	/** Greed card entries in the deck whose bonus currently lands on this entry's slot. */
	private static int countGreedCardsPointingAt(CardPos targetPos, Card targetCard, CardDeck deck, int tier) {
		int count = 0;
		// Counts greed entries, not cards: a card holding two qualifying greed entries adds 2.
		// Empty slots are skipped.
		for (var other : deck.getCards().entrySet()) {
			if (other.getValue() == null)
				continue;
			for (CardEntry entry : other.getValue().getEntries())
				if (entry.getModifier() instanceof GreedCardModifier greedModifier)
					if (greedModifier.getGreedBonus(other.getKey(), targetPos, targetCard, deck, tier) > 0.0F) {
						count++;
					}
		}
		return count;
	}

	/** The attributes rendered as prefix displays, comma-separated. */
	private static MutableComponent displayOf(List<VaultGearAttributeInstance<?>> instances) {
		// A null display adds nothing, but the ", " separator is still added for every instance
		// after the first.
		MutableComponent text = new TextComponent("");
		for (int i = 0; i < instances.size(); i++) {
			VaultGearAttributeInstance<?> instance = instances.get(i);
			MutableComponent display = instance.getAttribute().getReader().getDisplay((VaultGearAttributeInstance) instance, VaultGearModifier.AffixType.PREFIX);
			if (i > 0)
				text.m_7220_(new TextComponent(", ").m_130940_(ChatFormatting.GRAY));
			if (display != null)
				text.m_7220_(display);
		}
		return text;
	}

	/**
	 * Multiplies every instance by the factor and then merges them, so repeated copies of one
	 * attribute become combined entries.
	 */
	private List<VaultGearAttributeInstance<?>> scaleInstances(List<VaultGearAttributeInstance<?>> instances, float deckModifier) {
		return CardStatValues.merge(CardStatValues.scaleAll(instances, deckModifier));
	}

	/**
	 * Picks the value at the greatest tier key not above tier: keys {0, 5, 10} with tier 7 give
	 * the value at 5, tier 10 gives 10, and tier -1 gives empty. An empty map gives empty.
	 */
	public static <T> Optional<T> getForTier(Map<Integer, T> tierMap, int tier) {
    	int minDiff = Integer.MAX_VALUE;
		T entry = null;
		for(var pair : tierMap.entrySet()) {
			if(pair.getKey() > tier) continue;
			int diff = tier - pair.getKey();
			if(diff < minDiff) {
				minDiff = diff;
				entry = pair.getValue();
			}
		}
		return Optional.ofNullable(entry);
    }

    /**
     * Same selection as getForTier but returns the chosen key, e.g. 5 for tier 7 with keys {0, 5,
     * 10}.
     */
    public static <T> Optional<Integer> getTier(Map<Integer, T> tierMap, int tier) {
		int minDiff = Integer.MAX_VALUE;
		Integer entryKey = null;
		for(var pair : tierMap.entrySet()) {
			if(pair.getKey() > tier) continue;
			int diff = tier - pair.getKey();
			if(diff < minDiff) {
				minDiff = diff;
				entryKey = pair.getKey();
			}
		}
		return Optional.ofNullable(entryKey);
    }

	/**
	 * Round trip through a bit buffer: everything writeBits writes, key and unreadable data
	 * included, is rebuilt by readBits into a new entry with freshly collected colour and group
	 * sets. The position reset is needed, or the read would start after the written data.
	 */
	public CardEntry copy() {
		ArrayBitBuffer bitBuffer = ArrayBitBuffer.empty();
		this.writeBits(bitBuffer);
		bitBuffer.setPosition(0);

		CardEntry entry = new CardEntry();
		entry.readBits(bitBuffer);
		return entry;
	}

	/**
	 * Each colour has a display name and an RGB value used to colour its tooltip text.
	 */
	public enum Color {
		GREEN("Green", 0x55FF55),
		BLUE("Blue", 0x55FFFF),
		YELLOW("Yellow", 0xFFFF55),
		RED("Red", 0xFF5555);

		private final String name;
		private final int color;

		Color(String name, int color) {
			this.name = name;
			this.color = color;
		}

		public Component getColoredText() {
			return new TextComponent(this.name).m_6270_(Style.f_131099_.m_178520_(this.color));
		}

		public int getRgb() {
			return this.color;
		}
	}

	/**
	 * Colours are stored by enum constant name, so renaming a constant changes what stored data
	 * reads back to.
	 */
	public static final ArrayAdapter<Color> COLORS = Adapters.ofArray(Color[]::new, Adapters.ofEnum(Color.class, EnumAdapter.Mode.NAME));
	public static final ArrayAdapter<String> GROUPS = Adapters.ofArray(String[]::new, Adapters.UTF_8);

	@Override
	public void writeBits(BitBuffer buffer) {
		// The order here must match readBits exactly, since the bit stream has no field names.
		Adapters.UTF_8.asNullable().writeBits(this.key, buffer);
		Adapters.COMPOUND_NBT.asNullable().writeBits(this.unreadableData, buffer);

		Adapters.COMPONENT.asNullable().writeBits(this.name, buffer);
		CardEntry.COLORS.writeBits(this.colors.toArray(Color[]::new), buffer);
		CardEntry.GROUPS.writeBits(this.groups.toArray(String[]::new), buffer);
		Adapters.UTF_8.asNullable().writeBits(this.model, buffer);
		CardModifier.ADAPTER.writeBits(this.modifier, buffer);
		CardScaler.ADAPTER.writeBits(this.scaler, buffer);
		CardCondition.ADAPTER.writeBits(this.condition, buffer);
	}

	@Override
	public void readBits(BitBuffer buffer) {
		// Mirrors writeBits field for field; missing arrays read as empty sets and the other
		// nullable fields as null.
		this.key = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
		this.unreadableData = Adapters.COMPOUND_NBT.asNullable().readBits(buffer).orElse(null);

		this.name = Adapters.COMPONENT.asNullable().readBits(buffer).orElse(null);
		this.colors = Arrays.stream(CardEntry.COLORS.readBits(buffer).orElse(new Color[0])).collect(Collectors.toSet());
		this.groups = Arrays.stream(CardEntry.GROUPS.readBits(buffer).orElse(new String[0])).collect(Collectors.toSet());
		this.model = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
		this.modifier = CardModifier.ADAPTER.readBits(buffer).orElse(null);
		this.scaler = CardScaler.ADAPTER.readBits(buffer).orElse(null);
		this.condition = CardCondition.ADAPTER.readBits(buffer).orElse(null);
	}

	// Lean NBT: an entry whose key resolves to a current config with the same
	// modifier type writes only its key, modifier state, scaler/condition and the
	// colors/groups it adds. Every other entry falls back to the full writer.
	@Override
	public Optional<CompoundTag> writeNbt() {
		if (this.unreadableData != null)
			return Optional.of(this.unreadableData.m_6426_()); // written back unchanged

		// Lean output needs a config that still exists under the key and whose value has the same
		// modifier class, since lean reading rebuilds the modifier from that config.
		Config config = this.key == null ? null : findConfig(this.key);
		if (config != null && config.value != null && this.modifier != null
			&& config.value.getClass() == this.modifier.getClass())
			return Optional.of(this.writeLeanNbt(config));

		return this.writeFullNbt();
	}

	/**
	 * Name and model are not written; readLeanNbt takes them from the config. Colours are sorted
	 * into enum declaration order so the same set always writes the same tag.
	 */
	private CompoundTag writeLeanNbt(Config config) {
		CompoundTag nbt = new CompoundTag();
		nbt.m_128359_(KEY, this.key);
		if (!this.colors.isEmpty())
			COLORS.writeNbt(this.colors.stream().sorted().toArray(Color[]::new)).ifPresent(tag -> nbt.m_128365_("colors", tag));
		// Only groups the config lacks are stored; reading adds them back to the config's groups.
		String[] extraGroups = this.groups.stream().filter(group -> !config.groups.contains(group)).sorted().toArray(String[]::new);
		if (extraGroups.length > 0)
			GROUPS.writeNbt(extraGroups).ifPresent(tag -> nbt.m_128365_(EXTRA_GROUPS, tag));
		nbt.m_128365_("modifier", this.modifier.writeState());
		CardScaler.ADAPTER.writeNbt(this.scaler).ifPresent(tag -> nbt.m_128365_("scaler", tag));
		CardCondition.ADAPTER.writeNbt(this.condition).ifPresent(tag -> nbt.m_128365_("condition", tag));
		return nbt;
	}

	/**
	 * No key is written; readNbt derives it afterwards by looking the entry up in the config.
	 */
	public Optional<CompoundTag> writeFullNbt() {
		return Optional.of(new CompoundTag()).map(nbt -> {
			Adapters.COMPONENT.writeNbt(this.name).ifPresent(tag -> nbt.m_128365_("name", tag));
			COLORS.writeNbt(this.colors.toArray(Color[]::new)).ifPresent(tag -> nbt.m_128365_("colors", tag));
			GROUPS.writeNbt(this.groups.toArray(String[]::new)).ifPresent(tag -> nbt.m_128365_("groups", tag));
			Adapters.UTF_8.writeNbt(this.model).ifPresent(tag -> nbt.m_128365_("model", tag));
			CardModifier.ADAPTER.writeNbt(this.modifier).ifPresent(tag -> nbt.m_128365_("modifier", tag));
			CardScaler.ADAPTER.writeNbt(this.scaler).ifPresent(tag -> nbt.m_128365_("scaler", tag));
			CardCondition.ADAPTER.writeNbt(this.condition).ifPresent(tag -> nbt.m_128365_("condition", tag));
			return nbt;
		});
	}

	@Override
	public void readNbt(CompoundTag nbt) {
		// Any failure in either read path turns the entry into an error card instead of passing
		// the exception on.
		try {
			this.unreadableData = null;
			// The presence of the key tag is what marks the lean form.
			if (nbt.m_128441_(KEY))
				this.readLeanNbt(nbt);
			else {
				this.readFullNbt(nbt);
				// The key is worked out only when the config is loaded; otherwise it stays null
				// and writeNbt will keep using the full form.
				this.key = ModConfigs.CARD_MODIFIERS == null ? null
					: ModConfigs.CARD_MODIFIERS.findKey(this).orElse(null);
			}
		} catch (Exception exception) {
			this.becomeUnreadable(nbt, exception);
		}
	}

	private void readLeanNbt(CompoundTag nbt) {
		String storedKey = nbt.m_128461_(KEY);
		Config config = findConfig(storedKey);
		// A missing key or a config without value throws, which readNbt turns into an error card
		// that keeps this NBT.
		if (config == null || config.value == null)
			throw new IllegalStateException("card modifier key '" + storedKey
				+ "' is not in card/modifiers.json");

		this.key = storedKey;
		// The config's name is copied so edits to the entry's name do not change the config.
		this.name = config.name == null ? null : config.name.m_6881_();
		this.model = config.model;
		this.colors = Arrays.stream(COLORS.readNbt(nbt.m_128423_("colors")).orElse(new Color[0]))
			.collect(Collectors.toSet());
		this.groups = new HashSet<>(config.groups);
		this.groups.addAll(Arrays.asList(
			GROUPS.readNbt(nbt.m_128423_(EXTRA_GROUPS)).orElse(new String[0])));

		// The modifier is created from the config and then has only the per-card state from the
		// tag applied.
		CardModifier<?> leanModifier = config.value.createSharingConfig();
		leanModifier.readState(nbt.m_128469_("modifier"));
		this.modifier = leanModifier;

		this.scaler = CardScaler.ADAPTER.readNbt((CompoundTag) nbt.m_128423_("scaler")).orElse(null);
		this.condition = CardCondition.ADAPTER.readNbt((CompoundTag) nbt.m_128423_("condition")).orElse(null);
	}

	/**
	 * Clears the key so writeNbt takes the unreadable path, keeps a copy of the tag, and sets a
	 * red "Unknown Card" name with a MissingCardModifier so the entry still displays and ticks.
	 */
	private void becomeUnreadable(CompoundTag nbt, Exception exception) {
		String storedKey = nbt.m_128441_(KEY) ? nbt.m_128461_(KEY) : "unreadable";
		if (LOGGED_UNREADABLE_KEYS.add(storedKey))
			VaultMod.LOGGER.error("[CardLeanMigration] card entry '{}' could not be read, "
				+ "kept as an error card with its data untouched", storedKey, exception);

		this.key = null;
		this.unreadableData = nbt.m_6426_();
		this.name = new TextComponent("Unknown Card").m_130940_(ChatFormatting.RED);
		this.model = null;
		// Colours and groups are recovered separately when possible, each falling back to an empty
		// set if it fails too.
		this.colors = readSafely(() -> Arrays.stream(
				COLORS.readNbt(nbt.m_128423_("colors")).orElse(new Color[0]))
			.collect(Collectors.toSet()), new HashSet<>());
		this.groups = readSafely(() -> Arrays.stream(
				GROUPS.readNbt(nbt.m_128423_(nbt.m_128441_(KEY) ? EXTRA_GROUPS : "groups"))
					.orElse(new String[0]))
			.collect(Collectors.toSet()), new HashSet<>());
		this.modifier = new MissingCardModifier(storedKey);
		this.scaler = null;
		this.condition = null;
	}

	/**
	 * Returns the fallback on any exception from the reader.
	 */
	private static <T> T readSafely(Supplier<T> reader, T fallback) {
		try {
			return reader.get();
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * Null when the card modifier config is not loaded or has no entry for the key.
	 */
	private static @Nullable Config findConfig(String key) {
		return ModConfigs.CARD_MODIFIERS == null ? null : ModConfigs.CARD_MODIFIERS.getEntry(key);
	}

	private void readFullNbt(CompoundTag nbt) {
		this.name = Adapters.COMPONENT.readNbt(nbt.m_128423_("name")).orElse(null);
		this.colors = Arrays.stream(CardEntry.COLORS.readNbt(nbt.m_128423_("colors")).orElse(new Color[0])).collect(Collectors.toSet());
		this.groups = Arrays.stream(CardEntry.GROUPS.readNbt(nbt.m_128423_("groups")).orElse(new String[0])).collect(Collectors.toSet());
		this.model = Adapters.UTF_8.readNbt(nbt.m_128423_("model")).orElse(null);
		this.modifier = CardModifier.ADAPTER.readNbt(nbt.m_128423_("modifier")).orElse(null);
		// The casts mean a scaler or condition tag that is not a compound throws, which readNbt
		// catches.
		this.scaler = CardScaler.ADAPTER.readNbt((CompoundTag) nbt.m_128423_("scaler")).orElse(null);
		this.condition = CardCondition.ADAPTER.readNbt((CompoundTag) nbt.m_128423_("condition")).orElse(null);
	}

	@Override
	public Optional<JsonObject> writeJson() {
		return Optional.of(new JsonObject()).map(json -> {
			Adapters.COMPONENT.writeJson(this.name).ifPresent(tag -> json.add("name", tag));
			CardEntry.COLORS.writeJson(this.colors.toArray(Color[]::new)).ifPresent(tag -> json.add("colors", tag));
			CardEntry.GROUPS.writeJson(this.groups.toArray(String[]::new)).ifPresent(tag -> json.add("groups", tag));
			Adapters.UTF_8.writeJson(this.model).ifPresent(tag -> json.add("model", tag));
			CardModifier.ADAPTER.writeJson(this.modifier).ifPresent(tag -> json.add("modifier", tag));
			CardScaler.ADAPTER.writeJson(this.scaler).ifPresent(tag -> json.add("scaler", tag));
			CardCondition.ADAPTER.writeJson(this.condition).ifPresent(tag -> json.add("condition", tag));
			return json;
		});
	}

	@Override
	public void readJson(JsonObject json) {
		this.name = Adapters.COMPONENT.readJson(json.get("name")).orElse(null);
		this.colors = Arrays.stream(CardEntry.COLORS.readJson(json.get("colors")).orElse(new Color[0])).collect(Collectors.toSet());
		this.groups = Arrays.stream(CardEntry.GROUPS.readJson(json.get("groups")).orElse(new String[0])).collect(Collectors.toSet());
		this.model = Adapters.UTF_8.readJson(json.get("model")).orElse(null);
		this.modifier = CardModifier.ADAPTER.readJson(json.get("modifier")).orElse(null);
		this.scaler = CardScaler.ADAPTER.readJson(json.getAsJsonObject("scaler")).orElse(null);
		this.condition = CardCondition.ADAPTER.readJson(json.getAsJsonObject("condition")).orElse(null);
	}

	/**
	 * A template entry from card/modifiers.json; toEntry builds entries from it and lean NBT
	 * refers back to it by key.
	 */
	public static class Config implements ISerializable<CompoundTag, JsonObject> {
		public static final SerializableAdapter<Config, CompoundTag, JsonObject> ADAPTER = Adapters.of(Config::new, false);

		public static final ArrayAdapter<Color> COLORS = Adapters.ofArray(Color[]::new, Adapters.ofEnum(Color.class, EnumAdapter.Mode.NAME));
		public static final ArrayAdapter<String> GROUPS = Adapters.ofArray(String[]::new, Adapters.UTF_8);

		// The modifiers.json key this config was built under; not written to json.
		@Nullable
		public String key;
		public Component name;
		public Set<Color> colors;
		public Set<String> groups;
		@Nullable
		public String model;

		public CardModifier<?> value;
		public CardScaler scaler;
		public CardCondition condition;

		public Config() {

		}

		public Config(Component name, Set<Color> colors, Set<String> groups, @Nullable String model, CardModifier<?> value, CardScaler scaler, CardCondition condition) {
			this.name = name;
			this.colors = colors;
			this.groups = groups;
			this.model = model;

			this.value = value;
			this.scaler = scaler;
			this.condition = condition;
		}

		/**
		 * The key is set before copy because copy writes and reads it, so the entry keeps it,
		 * while sets and modifier are rebuilt and not shared with the config.
		 */
		public CardEntry toEntry() {
			CardEntry entry = new CardEntry(this.name, this.colors, this.groups, this.model, this.value, this.scaler, this.condition);
			entry.key = this.key;
			return entry.copy();
		}

		@Override
		public Optional<JsonObject> writeJson() {
			return Optional.of(new JsonObject()).map(json -> {
				// With no scaler or condition the modifier's JSON fields are written at the top
				// level, not under "value"; readJson treats a top-level "type" field as this flat
				// form.
				if (this.scaler == null && this.condition == null) {
					// writing old format
					CardModifier.ADAPTER.writeJson(this.value).ifPresent(tag -> {
						if (tag instanceof JsonObject object)
							object.entrySet().forEach(entry -> json.add(entry.getKey(), entry.getValue()));
					});
				} else {
					CardModifier.ADAPTER.writeJson(this.value).ifPresent(tag -> json.add("value", tag));
				}
				COLORS.writeJson(this.colors.toArray(Color[]::new)).ifPresent(tag -> json.add("colors", tag));
				GROUPS.writeJson(this.groups.toArray(String[]::new)).ifPresent(tag -> json.add("groups", tag));
				Adapters.COMPONENT.writeJson(this.name).ifPresent(tag -> json.add("name", tag));
				Adapters.UTF_8.writeJson(this.model).ifPresent(tag -> json.add("model", tag));
				CardScaler.ADAPTER.writeJson(this.scaler).ifPresent(tag -> json.add("scaler", tag));
				CardCondition.ADAPTER.writeJson(this.condition).ifPresent(tag -> json.add("condition", tag));
				return json;
			});
		}

		@Override
		public void readJson(JsonObject json) {
			// The name is required: a missing name makes orElseThrow throw.
			this.name = Adapters.COMPONENT.readJson(json.getAsJsonObject("name")).orElseThrow(); // requires name in json
			this.model = Adapters.UTF_8.readJson(json.get("model")).orElse(null);
			this.colors = Arrays.stream(COLORS.readJson(json.get("colors")).orElse(new Color[0])).collect(Collectors.toSet());
			this.groups = Arrays.stream(GROUPS.readJson(json.get("groups")).orElse(new String[0])).collect(Collectors.toSet());

			// In the flat form the whole object is read as the modifier and scaler and condition
			// are null; otherwise value, scaler and condition must all be present or reading
			// throws.
			if (json.has("type")) {
				// reading old format
				this.value = CardModifier.ADAPTER.readJson(json).orElseThrow();
				this.scaler = null;
				this.condition = null;
			} else {
				this.value = CardModifier.ADAPTER.readJson(json.getAsJsonObject("value")).orElseThrow(); // must define value
				this.scaler = CardScaler.ADAPTER.readJson(json.getAsJsonObject("scaler")).orElseThrow(); // must define scaler
				this.condition = CardCondition.ADAPTER.readJson(json.getAsJsonObject("condition")).orElseThrow(); // must define condition
			}
		}

		/**
		 * A config is defined in JSON; its NBT form is that JSON as NBT.
		 */
		@Override
		public Optional<CompoundTag> writeNbt() {
			// The casts assume the JSON converts to a compound and the compound back to an object.
			return this.writeJson().map(json -> (CompoundTag) LegacyNbtAdapter.fromJson(json));
		}

		@Override
		public void readNbt(CompoundTag nbt) {
			this.readJson((JsonObject) LegacyNbtAdapter.toJson(nbt));
		}

		/**
		 * Goes through JSON, which does not carry the key, so the key is copied by hand.
		 */
		public Config copy() {
			Config config = new Config();
			this.writeJson().ifPresent(config::readJson);
			config.key = this.key;
			return config;
		}

	}

	/**
	 * Green when no colour is set; otherwise whichever member the set's iterator yields first.
	 */
	public Color getColor() {
		return this.colors.isEmpty() ? Color.GREEN : this.colors.iterator().next();
	}
}
