/*
 * Implements a deck modifier that raises the efficiency of cards in a random set of deck slots,
 * and can limit the bonus to cards with certain groups or colors. Populating has two steps.
 * onPopulate rolls how many slots the modifier covers from the selected roll variant.
 * populateOnApply later picks that many distinct non-Arcane slots from a concrete deck.
 * getModifierValue then checks the chosen slots and the variant's group and color filters for each
 * card. The nested Config holds top-level defaults plus per-roll-id SlotVariant overrides, and
 * both the modifier and its config serialize to NBT, JSON and a bit buffer, where read order must
 * mirror write order.
 */
package selnenor.vault.core.card.modifier.deck;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.SerializableAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.util.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the chosen slots and the rolled slot count as instance state. The config stays attached
 * after population because the filters and tooltip ranges are read from it later.
 */
public class SlotDeckModifier extends DeckModifier<SlotDeckModifier.Config> implements IPopulateOnApplyModifier, ISlotModifier {
    /**
     * Slots that receive the bonus; empty until populateOnApply runs or a saved list is read back.
     * Populating replaces it with a new list, while the read methods clear it in place.
     */
    private List<CardPos> affectedSlots = new ArrayList<>();
    /**
     * Number of slots this instance covers, rolled once in onPopulate. It bounds both the pick
     * loop in populateOnApply and the trimming in keepSlotsIn.
     */
    private int slotRoll;

    public SlotDeckModifier(Config config) {
        super(config);
    }

    public SlotDeckModifier() {
        this(new Config());
    }

    @Override
    public List<CardPos> getAffectedSlots() {
        return this.affectedSlots;
    }

    @Override
    public float getModifierValue(Card card, CardPos pos, CardDeck deck) {
        // Returns the neutral multiplier 1.0 for any position not chosen. It compares with equals,
        // so a separately built CardPos with the same value still matches.
        if(this.affectedSlots.stream().noneMatch(p -> p.equals(pos)))
            return 1.0F;

        // Filters come from the selected roll variant, which falls back to the config's top-level
        // sets. An empty set means no restriction, so every card in an affected slot passes.
        Set<String> requiredGroups = this.config.getRequiredGroups(this.config.getSelectedRollId());
        if(requiredGroups != null && !requiredGroups.isEmpty() && !card.hasAnyGroup(requiredGroups))
            return 1.0F;

        Set<CardEntry.Color> requiredColors = this.config.getRequiredColors(this.config.getSelectedRollId());
        if(requiredColors != null && !requiredColors.isEmpty() && !requiredColors.contains(card.getColor()))
            return 1.0F;

        // The bonus is added on top of 1.0, e.g. a modifier value of 0.25 gives a 1.25 multiplier
        // for a matching card.
        return 1.0F + this.getModifierValue();
    }

    @Override
    public boolean onPopulate(RandomSource rand) {
        // If the base populate step declines, nothing is rolled and the previous slot count and
        // slots stay as they were.
        if(!super.onPopulate(rand))
            return false;

        // Slots are only reset here, because choosing them needs a deck; populateOnApply fills
        // them in using the count rolled on the next line.
        this.affectedSlots = new ArrayList<>();
        this.slotRoll = this.config.getSlotRoll(this.config.getSelectedRollId()).get(rand);
        return true;
    }

    @Override
    public void populateOnApply(CardDeck deck, RandomSource rand) {
        this.affectedSlots = new ArrayList<>();
        // Copies the deck's slot list into a new ArrayList, so removing picked and Arcane slots
        // does not change the deck's own list.
        List<CardPos> availablePositions = new ArrayList<>(deck.getSlots());
        // Slots whose allowed groups include Arcane are never eligible; keepSlotsIn applies the
        // same exclusion.
        availablePositions.removeIf(pos -> pos.allowedGroups.contains("Arcane"));

        // Draws without replacement: each pick is removed from the pool, so slots are distinct and
        // the loop stops early when the pool runs out. For example, a roll of 6 on a deck with 5
        // slots, one of them Arcane, yields 4 slots.
        for(int i = 0; i < this.slotRoll && !availablePositions.isEmpty(); i++) {
            CardPos position = availablePositions.isEmpty() ? null : availablePositions.get(rand.nextInt(availablePositions.size()));

            if(position != null) {
                this.affectedSlots.add(position);
                availablePositions.remove(position);
            }
        }
    }

    /**
     * Reconciles the chosen slots with a deck whose slots may have changed, keeping their original
     * order. Entries are dropped when null, repeated, no longer in the deck or Arcane, and the
     * list is cut at slotRoll entries. Returns true when anything was dropped, e.g. slots [A, A,
     * B, C] with slotRoll 2, all in the deck, become [A, B] and the result is true.
     */
    public boolean keepSlotsIn(CardDeck deck) {
        List<CardPos> kept = new ArrayList<>();
        for (CardPos position : this.affectedSlots) {
            if (kept.size() >= this.slotRoll)
                break;

            if (position == null || kept.contains(position))
                continue;
            if (!deck.getSlots().contains(position) || position.allowedGroups.contains("Arcane"))
                continue;

            kept.add(position);
        }

        // Comparing sizes is enough because kept only ever loses entries from the original list
        // and never gains new ones.
        boolean changed = kept.size() != this.affectedSlots.size();
        this.affectedSlots = kept;
        return changed;
    }

    @Override
    public boolean voidConfigIfPopulated() {
        return false;
    }

    @Override
    public boolean isBetter(DeckModifier<?> other) {
        // Only another slot modifier can be beaten. Either a larger slot count or a larger
        // modifier value is enough, e.g. 2 slots at 0.1 beats 1 slot at 0.3 on slot count alone.
        if(other instanceof SlotDeckModifier otherSlotModifier) {
            return this.slotRoll > otherSlotModifier.slotRoll || this.getModifierValue() > otherSlotModifier.getModifierValue();
        }

        return false;
    }

    /**
     * Supports several roll variants keyed by roll id. Each getter resolves the variant first and
     * then falls back, field by field, to the top-level values.
     */
    public static class Config extends DeckModifier.Config {
        public static final SerializableAdapter<Config, CompoundTag, JsonObject> ADAPTER = Adapters.of(Config::new, false);

        public static final SerializableAdapter<SlotVariant, CompoundTag, JsonObject> SLOT_ROLL_ADAPTER = Adapters.of(SlotVariant::new, false);

        public Set<String> requiredGroups = new HashSet<>();
        public Set<CardEntry.Color> requiredColors = new HashSet<>();
        /**
         * Default slot-count roll, a constant 1, used when no variant supplies its own.
         */
        public IntRoll slotRoll = IntRoll.ofConstant(1);
        /**
         * Per-roll-id overrides; an id with no entry resolves to a variant built from the
         * top-level fields.
         */
        public Map<String, SlotVariant> slotRolls = new HashMap<>();

        public IntRoll getSlotRoll(String rollId) {
            return this.getSlotVariant(rollId).getSlotRoll(this.slotRoll);
        }

        public Set<String> getRequiredGroups(String rollId) {
            return this.getSlotVariant(rollId).getRequiredGroups(this.requiredGroups);
        }

        public Set<CardEntry.Color> getRequiredColors(String rollId) {
            return this.getSlotVariant(rollId).getRequiredColors(this.requiredColors);
        }

        /**
         * A null, empty or unknown roll id yields a fresh variant that wraps the top-level roll
         * and the same set instances, so callers never receive null.
         */
        private SlotVariant getSlotVariant(String rollId) {
            if (rollId != null && !rollId.isEmpty()) {
                SlotVariant variant = this.slotRolls.get(rollId);
                if (variant != null) {
                    return variant;
                }
            }
            return SlotVariant.of(this.slotRoll, this.requiredGroups, this.requiredColors);
        }

        @Override
        public SlotVariant getRollVariant(@Nullable String rollId) {
            return this.getSlotVariant(rollId);
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            // Field order here must match readBits exactly, because the bit buffer carries no
            // field names.
            GROUPS.writeBits(this.requiredGroups.toArray(String[]::new), buffer);
            COLORS.writeBits(this.requiredColors.toArray(CardEntry.Color[]::new), buffer);
            Adapters.INT_ROLL.writeBits(this.slotRoll, buffer);
            // The map size is written first so readBits knows how many key-and-variant pairs
            // follow.
            Adapters.INT.writeBits(this.slotRolls.size(), buffer);
            this.slotRolls.forEach((key, roll) -> {
                Adapters.UTF_8.writeBits(key, buffer);
                SLOT_ROLL_ADAPTER.writeBits(roll, buffer);
            });
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.requiredGroups = Arrays.stream(GROUPS.readBits(buffer).orElse(new String[0])).collect(Collectors.toSet());
            this.requiredColors = Arrays.stream(COLORS.readBits(buffer).orElse(new CardEntry.Color[0])).collect(Collectors.toSet());
            // A missing roll keeps the current value instead of clearing it, unlike the two sets,
            // which become empty.
            this.slotRoll = Adapters.INT_ROLL.readBits(buffer).orElse(this.slotRoll);
            int rollCount = Adapters.INT.readBits(buffer).orElse(0);
            this.slotRolls = new HashMap<>();
            for (int i = 0; i < rollCount; i++) {
                // Entries with an empty key or an unreadable variant are skipped but still
                // consumed, which keeps the buffer position aligned for later data.
                String rollKey = Adapters.UTF_8.readBits(buffer).orElse("");
                SlotVariant roll = SLOT_ROLL_ADAPTER.readBits(buffer).orElse(null);
                if (!rollKey.isEmpty() && roll != null) {
                    this.slotRolls.put(rollKey, roll);
                }
            }
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            this.requiredGroups = Arrays.stream(GROUPS.readNbt(nbt.m_128423_("requiredGroups")).orElse(new String[0])).collect(Collectors.toSet());
            this.requiredColors = Arrays.stream(COLORS.readNbt(nbt.m_128423_("requiredColors")).orElse(new CardEntry.Color[0])).collect(Collectors.toSet());
            this.slotRoll = Adapters.INT_ROLL.readNbt(nbt.m_128423_("slotRoll")).orElse(this.slotRoll);
            // The map is replaced rather than merged, so variants from earlier reads do not
            // survive; each key of the saved compound becomes a roll id.
            this.slotRolls = new HashMap<>();
            if (nbt.m_128441_("slotRolls")) {
                CompoundTag rolls = nbt.m_128469_("slotRolls");
                for (String key : rolls.m_128431_()) {
                    SLOT_ROLL_ADAPTER.readNbt(rolls.m_128469_(key)).ifPresent(variant -> this.slotRolls.put(key, variant));
                }
            }
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.requiredGroups = Arrays.stream(GROUPS.readJson(json.get("requiredGroups")).orElse(new String[0])).collect(Collectors.toSet());
            this.requiredColors = Arrays.stream(COLORS.readJson(json.get("requiredColors")).orElse(new CardEntry.Color[0])).collect(Collectors.toSet());
            this.slotRoll = Adapters.INT_ROLL.readJson(json.get("slotRoll")).orElse(this.slotRoll);
            this.slotRolls = new HashMap<>();
            // Only an object value is read; a slotRolls entry of any other JSON type leaves the
            // map empty.
            if (json.has("slotRolls") && json.get("slotRolls").isJsonObject()) {
                JsonObject rolls = json.getAsJsonObject("slotRolls");
                for (String key : rolls.keySet()) {
                    SLOT_ROLL_ADAPTER.readJson(rolls.getAsJsonObject(key)).ifPresent(variant -> this.slotRolls.put(key, variant));
                }
            }
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                // The top-level fields use orElseThrow, so an empty adapter result raises an
                // exception instead of writing a partial object.
                json.add("requiredGroups", GROUPS.writeJson(this.requiredGroups.toArray(String[]::new)).orElseThrow());
                json.add("requiredColors", COLORS.writeJson(this.requiredColors.toArray(CardEntry.Color[]::new)).orElseThrow());
                json.add("slotRoll", Adapters.INT_ROLL.writeJson(this.slotRoll).orElseThrow());
                JsonObject rolls = new JsonObject();
                this.slotRolls.forEach((key, roll) -> SLOT_ROLL_ADAPTER.writeJson(roll).ifPresent(tag -> rolls.add(key, tag)));
                // An empty variant map is left out, and readJson treats that the same as an absent
                // key.
                if (!rolls.entrySet().isEmpty()) {
                    json.add("slotRolls", rolls);
                }
                return json;
            });
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                nbt.m_128365_("requiredGroups", GROUPS.writeNbt(this.requiredGroups.toArray(String[]::new)).orElseThrow());
                nbt.m_128365_("requiredColors", COLORS.writeNbt(this.requiredColors.toArray(CardEntry.Color[]::new)).orElseThrow());
                nbt.m_128365_("slotRoll", Adapters.INT_ROLL.writeNbt(this.slotRoll).orElseThrow());
                CompoundTag rolls = new CompoundTag();
                this.slotRolls.forEach((key, roll) -> SLOT_ROLL_ADAPTER.writeNbt(roll).ifPresent(tag -> rolls.m_128365_(key, tag)));
                // An empty compound is omitted; readNbt then builds an empty map.
                if (!rolls.m_128456_()) {
                    nbt.m_128365_("slotRolls", rolls);
                }
                return nbt;
            });
        }

        /**
         * A null slot roll or an empty set in a variant means it inherits the config's top-level
         * value, so an override can change just one field.
         */
        public static class SlotVariant extends RollVariant {
            private IntRoll slotRoll = null;
            private Set<String> requiredGroups = new HashSet<>();
            private Set<CardEntry.Color> requiredColors = new HashSet<>();

            public static SlotVariant of(IntRoll slotRoll, Set<String> requiredGroups, Set<CardEntry.Color> requiredColors) {
                SlotVariant variant = new SlotVariant();
                variant.slotRoll = slotRoll;
                variant.requiredGroups = requiredGroups;
                variant.requiredColors = requiredColors;
                return variant;
            }

            public IntRoll getSlotRoll(IntRoll fallback) {
                return this.slotRoll != null ? this.slotRoll : fallback;
            }

            public Set<String> getRequiredGroups(Set<String> fallback) {
                // An empty set counts as unset, so a variant with no groups of its own inherits
                // the top-level groups.
                return this.requiredGroups != null && !this.requiredGroups.isEmpty() ? this.requiredGroups : fallback;
            }

            public Set<CardEntry.Color> getRequiredColors(Set<CardEntry.Color> fallback) {
                return this.requiredColors != null && !this.requiredColors.isEmpty() ? this.requiredColors : fallback;
            }

            @Override
            public void writeBits(BitBuffer buffer) {
                super.writeBits(buffer);
                // Order is roll, then groups, then colors, matching readBits below; this differs
                // from the enclosing Config, which writes groups first.
                Adapters.INT_ROLL.writeBits(this.slotRoll, buffer);
                GROUPS.writeBits(this.requiredGroups.toArray(String[]::new), buffer);
                COLORS.writeBits(this.requiredColors.toArray(CardEntry.Color[]::new), buffer);
            }

            @Override
            public void readBits(BitBuffer buffer) {
                super.readBits(buffer);
                // A roll absent from the buffer becomes null, and getSlotRoll then returns the
                // fallback.
                this.slotRoll = Adapters.INT_ROLL.readBits(buffer).orElse(null);
                this.requiredGroups = new HashSet<>(Arrays.asList(GROUPS.readBits(buffer).orElse(new String[0])));
                this.requiredColors = new HashSet<>(Arrays.asList(COLORS.readBits(buffer).orElse(new CardEntry.Color[0])));
            }

            @Override
            public Optional<CompoundTag> writeNbt() {
                return super.writeNbt().map(nbt -> {
                    // Each field is written only if its adapter produces a value, so readNbt can
                    // fall back when a key is absent.
                    Adapters.INT_ROLL.writeNbt(this.slotRoll).ifPresent(tag -> nbt.m_128365_("slotRoll", tag));
                    GROUPS.writeNbt(this.requiredGroups.toArray(String[]::new)).ifPresent(tag -> nbt.m_128365_("requiredGroups", tag));
                    COLORS.writeNbt(this.requiredColors.toArray(CardEntry.Color[]::new)).ifPresent(tag -> nbt.m_128365_("requiredColors", tag));
                    return nbt;
                });
            }

            @Override
            public void readNbt(CompoundTag nbt) {
                super.readNbt(nbt);
                this.slotRoll = Adapters.INT_ROLL.readNbt(nbt.m_128423_("slotRoll")).orElse(null);
                this.requiredGroups = Arrays.stream(GROUPS.readNbt(nbt.m_128423_("requiredGroups")).orElse(new String[0])).collect(Collectors.toSet());
                this.requiredColors = Arrays.stream(COLORS.readNbt(nbt.m_128423_("requiredColors")).orElse(new CardEntry.Color[0])).collect(Collectors.toSet());
            }

            @Override
            public Optional<JsonObject> writeJson() {
                return super.writeJson().map(json -> {
                    Adapters.INT_ROLL.writeJson(this.slotRoll).ifPresent(tag -> json.add("slotRoll", tag));
                    GROUPS.writeJson(this.requiredGroups.toArray(String[]::new)).ifPresent(tag -> json.add("requiredGroups", tag));
                    COLORS.writeJson(this.requiredColors.toArray(CardEntry.Color[]::new)).ifPresent(tag -> json.add("requiredColors", tag));
                    return json;
                });
            }

            @Override
            public void readJson(JsonObject json) {
                super.readJson(json);
                this.slotRoll = Adapters.INT_ROLL.readJson(json.get("slotRoll")).orElse(null);
                this.requiredGroups = Arrays.stream(GROUPS.readJson(json.get("requiredGroups")).orElse(new String[0])).collect(Collectors.toSet());
                this.requiredColors = Arrays.stream(COLORS.readJson(json.get("requiredColors")).orElse(new CardEntry.Color[0])).collect(Collectors.toSet());
            }
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Slot data is written only once the modifier is populated; an unpopulated modifier
            // saves just the base data.
            if(!this.isPopulated())
                return nbt;

            // Each position is wrapped in its own compound under the key pos.
            ListTag listTag = new ListTag();
            for(CardPos cardPos : this.affectedSlots) {
                CompoundTag compoundTag = new CompoundTag();
                CardPos.ADAPTER.writeNbt(cardPos).ifPresent(tag -> compoundTag.m_128365_("pos", tag));
                listTag.add(compoundTag);
            }
            nbt.m_128365_("affectedSlots", listTag);
            Adapters.INT.writeNbt(this.slotRoll).ifPresent(tag -> nbt.m_128365_("slotRoll", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.affectedSlots.clear();

        if(nbt.m_128441_("affectedSlots")) {
            // Type 10 asks for compound entries, matching the wrappers written by writeNbt.
            ListTag listTag = nbt.m_128437_("affectedSlots", 10);
            for(int i = 0; i < listTag.size(); i++) {
                CompoundTag entry = listTag.m_128728_(i);
                CardPos.ADAPTER.readNbt(entry.m_128423_("pos")).ifPresent(this.affectedSlots::add);
            }
        }

        // Without a saved count, a new one is rolled from the top-level slotRoll using a
        // clock-seeded random, so the result can differ between loads.
        this.slotRoll = Adapters.INT.readNbt(nbt.m_128423_("slotRoll")).orElse(this.config.slotRoll.get(JavaRandom.ofNanoTime()));
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            if(!this.isPopulated())
                return json;

            // An empty slot list is left out of the JSON, and readJson then leaves the list empty.
            if(this.affectedSlots != null && !this.affectedSlots.isEmpty()) {
                JsonArray jsonElement = new JsonArray();
                for(CardPos cardPos : this.affectedSlots) {
                    CardPos.ADAPTER.writeJson(cardPos).ifPresent(jsonElement::add);
                }
                json.add("affectedSlots", jsonElement);
            }
            Adapters.INT.writeJson(this.slotRoll).ifPresent(tag -> json.add("slotRoll", tag));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.affectedSlots.clear();

        if(json.has("affectedSlots")) {
            JsonArray jsonElement = json.getAsJsonArray("affectedSlots");
            for(int i = 0; i < jsonElement.size(); i++) {
                CardPos.ADAPTER.readJson(jsonElement.get(i).getAsJsonObject()).ifPresent(this.affectedSlots::add);
            }
        }

        // Uses the same clock-seeded fallback as readNbt when slotRoll is absent.
        this.slotRoll = Adapters.INT.readJson(json.get("slotRoll")).orElse(this.config.slotRoll.get(JavaRandom.ofNanoTime()));
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Unlike writeNbt and writeJson, this writes the slot list and count whether or not the
        // modifier is populated, so readBits can rely on a fixed layout: count, positions, slot
        // roll.
        Adapters.INT_SEGMENTED_7.writeBits(this.affectedSlots.size(), buffer);
        for(CardPos pos : this.affectedSlots) {
            CardPos.ADAPTER.writeBits(pos, buffer);
        }
        Adapters.INT_SEGMENTED_7.writeBits(this.slotRoll, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.affectedSlots.clear();

        int size = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        for(int i = 0; i < size; i++) {
            // Positions that fail to read are skipped, so the list can end up shorter than the
            // written count.
            CardPos.ADAPTER.readBits(buffer).ifPresent(pos -> this.affectedSlots.add(pos));
        }
        this.slotRoll = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(this.config.slotRoll.get(JavaRandom.ofNanoTime()));
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time) {
        super.addText(tooltip, minIndex, flag, time);

        // Collects display names, colors first and then groups, each with the first letter
        // upper-cased and the rest lower-cased, e.g. color RED becomes Red.
        List<String> affectedCards = new ArrayList<>() {{
            addAll(SlotDeckModifier.this.getConfig().getRequiredColors(SlotDeckModifier.this.getConfig().getSelectedRollId()).stream().map(Enum::name).map(s -> s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase()).toList());
            addAll(SlotDeckModifier.this.getConfig().getRequiredGroups(SlotDeckModifier.this.getConfig().getSelectedRollId()).stream().map(s -> s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase()).toList());
        }};

        // Builds text such as x1.25 efficiency for 2, followed by the card names and the
        // pluralised card suffix.
        MutableComponent comp = new TextComponent("x").m_130940_(ChatFormatting.GRAY).m_7220_(
            new TextComponent(CardEntry.formatFactor(1.0F + this.getModifierValue())).m_130940_(ChatFormatting.WHITE)
        ).m_7220_(new TextComponent(" efficiency for ")).m_7220_(
            new TextComponent(this.slotRoll + " ").m_130940_(ChatFormatting.WHITE)
        );
        if(!affectedCards.isEmpty()) {
            // Joins all names but the last with commas and puts ", and " before the last, e.g.
            // [Red, Blue] becomes "Red, and Blue"; a single name is shown alone.
            comp.m_7220_(new TextComponent(String.join(", ", affectedCards.subList(0,affectedCards.size() - 1)) + (affectedCards.size() > 1 ? ", and " : "") + affectedCards.get(affectedCards.size() - 1)).m_130940_(ChatFormatting.WHITE));
        } else {
            // With no filters, every card in an affected slot qualifies, so the text says all
            // cards.
            comp.m_7220_(new TextComponent("all cards").m_130940_(ChatFormatting.WHITE));
        }
        comp.m_130946_(StringUtils.pluralise(" card", this.slotRoll));

        if(Screen.m_96638_()) {
            // The # pattern prints whole percentages, e.g. a modifier roll minimum of 0.25 shows
            // as 25%.
            DecimalFormat df = new DecimalFormat("#");
            // The slot range comes from the selected variant, while the value range reads the
            // config's modifierRoll directly.
            IntRoll slotRoll = this.getConfig().getSlotRoll(this.getConfig().getSelectedRollId());
            comp.m_130946_(" (Slots: " + slotRoll.getMin() + " - " + slotRoll.getMax() + " | Value: "
                    + df.format(this.getConfig().modifierRoll.getMin() * 100.0F) + "%-" + df.format(this.getConfig().modifierRoll.getMax() * 100.0F) + "%)");
        }

        tooltip.add(comp);
    }
}
