package selnenor.vault.client.gui.screen.card;

import selnenor.vault.client.gui.screen.stats.GearStatGroup;
import selnenor.vault.client.gui.screen.stats.StatNames;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.CardStatValues;
import selnenor.vault.core.card.CardTooltipContext;
import selnenor.vault.core.card.modifier.card.TaskLootCardModifier;
import selnenor.vault.core.card.modifier.deck.DeckModifier;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.ability.AbilityLevelAttribute;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.DeckSocketItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleFunction;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Flattens what a deck carries into the stat rows the inspector panel draws.
 *
 * <p>Each row keeps the cards it came from as {@linkplain DeckStatRow#parts parts}, so the
 * panel can tell which cards gave a stat and by how much.
 */
public final class DeckStatRows {

    /** The panel's order: by group, then by order within the group, then by label. */
    public static final Comparator<DeckStatRow> ORDER = Comparator
            .comparing(DeckStatRow::group)
            .thenComparingInt(DeckStatRow::order)
            .thenComparing(DeckStatRow::label, String.CASE_INSENSITIVE_ORDER);

    /** The ink ability rows read in. */
    private static final int ARCANE_INK = 0xEEA100;

    /** The ink resource rows read in. */
    private static final int RESOURCE_COUNT_INK = 0xFFAA00;

    /**
     * PLAIN_INK is used by word and flag stats and by cores; QUIET_INK only by the empty-socket
     * reminder.
     */
    private static final int PLAIN_INK = 0xFFFFFF;
    private static final int QUIET_INK = 0x555555;

    /** Abilities lead their group. */
    private static final int ABILITY_ORDER = -1;

    /** Strips the redundant word "Core" from rows names ("Joystone Core" -> "Joystone"). */
    private static final String CORE_SUFFIX = " Core";

    /** Tolerance for treating a factor as 1. */
    private static final double SAME = 0.0001D;

    /**
     * Static helpers only; never instantiated.
     */
    private DeckStatRows() {
    }

    // ==========================================================================================
    //  Building rows
    // ==========================================================================================

    /**
     * Every row the deck carries at the given greed tier, in panel order.
     */
    public static List<DeckStatRow> of(CardDeck deck, int greedTier) {
        // The three groups are concatenated and then sorted. List.sort is stable, so rows that tie
        // under ORDER keep this insertion order: stats, then resources, then cores.
        List<DeckStatRow> rows = new ArrayList<>();
        rows.addAll(statRows(deck, greedTier));
        rows.addAll(resourceRows(deck));
        rows.addAll(coreRows(deck));
        rows.sort(ORDER);
        return rows;
    }

    /**
     * Displays standing still: only the current value (the opened screen's settled state).
     */
    public static List<DeckStatLine> settled(List<DeckStatRow> rows) {
        // from equals to and nothing is removed, so these lines do not move.
        return rows.stream().map(row -> new DeckStatLine(row, row.value(), row.value(), false)).toList();
    }

    /**
     * Pairs before-rows with after-rows into lines carrying both values the motion interpolates.
     *
     * <p>A row that only exists after joins in with {@code from = 0}; a non-quiet row that only
     * existed before goes from its value to 0 and is marked removed.
     *
     * <p>Keyed by {@link DeckStatRow#key()}, not position, so one stat's value is never paired
     * with another's when a row appears or vanishes ahead of it.
     */
    public static List<DeckStatLine> compare(List<DeckStatRow> before, List<DeckStatRow> after) {
        // If two rows share a key, the later one wins. Key uniqueness within one list is what
        // makes the pairing one-to-one.
        Map<String, DeckStatRow> beforeByKey = new HashMap<>();
        before.forEach(row -> beforeByKey.put(row.key(), row));
        Set<String> afterKeys = new HashSet<>();

        List<DeckStatLine> lines = new ArrayList<>();
        // Every after-row becomes a line, quiet ones included.
        for (DeckStatRow row : after) {
            afterKeys.add(row.key());
            DeckStatRow previous = beforeByKey.get(row.key());
            lines.add(new DeckStatLine(row, previous == null ? 0 : previous.value(), row.value(), false));
        }
        // Quiet rows, such as the empty-socket reminder, are dropped rather than faded out.
        for (DeckStatRow row : before) {
            if (!afterKeys.contains(row.key()) && !row.quiet()) {
                lines.add(new DeckStatLine(row, row.value(), 0, true));
            }
        }
        // Keep the panel's reading order (stats, then resources, then cores), so a fresh value
        // slides into the group it belongs to instead of hopping to the bottom.
        lines.sort(Comparator.comparing(DeckStatLine::row, ORDER));
        return lines;
    }

    /**
     * The value of every row by key, leaving out quiet rows and cores.
     */
    public static Map<String, Double> totals(List<DeckStatRow> rows) {
        // Cores are left out because their value is the modifier's own value, not a stat amount.
        Map<String, Double> totals = new HashMap<>();
        for (DeckStatRow row : rows) {
            if (!row.quiet() && row.group() != GearStatGroup.CORES) {
                totals.put(row.key(), row.value());
            }
        }
        return totals;
    }

    // ==========================================================================================
    //  Stats
    // ==========================================================================================

    private record StatSource(CardDeck.StatShare share, VaultGearAttributeInstance<?> instance) {
    }

    private static List<DeckStatRow> statRows(CardDeck deck, int greedTier) {
        // Each share's instances are merged on their own first, then grouped across shares by key.
        // Insertion order does not matter here, because of() sorts afterwards.
        Map<String, List<StatSource>> sourcesByKey = new LinkedHashMap<>();
        for (CardDeck.StatShare share : deck.getStatShares(greedTier)) {
            for (VaultGearAttributeInstance<?> instance : CardStatValues.merge(share.instances())) {
                sourcesByKey.computeIfAbsent(keyOf(instance), key -> new ArrayList<>())
                        .add(new StatSource(share, instance));
            }
        }

        List<DeckStatRow> rows = new ArrayList<>();
        sourcesByKey.forEach((key, sources) -> rows.add(statRow(key, sources)));
        return rows;
    }

    /**
     * The row key for an instance: abilities are keyed by their ability family, other stats by
     * their attribute id.
     */
    private static String keyOf(VaultGearAttributeInstance<?> instance) {
        // Keying by family lets different abilities of one family fall into a single row.
        if (instance.getValue() instanceof AbilityLevelAttribute ability) {
            return "ability:" + ModConfigs.ABILITIES.getAbilityFamilyId(ability.getAbility());
        }
        return attributeId(instance.getAttribute());
    }

    private static String attributeId(VaultGearAttribute<?> attribute) {
        // Attributes without a registry name are keyed by toString().
        return attribute.getRegistryName() == null
                ? attribute.toString()
                : attribute.getRegistryName().m_135815_();
    }

    /**
     * The number an instance contributes: a level change for an ability, the value otherwise.
     */
    private static double amountOf(VaultGearAttributeInstance<?> instance) {
        if (instance.getValue() instanceof AbilityLevelAttribute ability) {
            return ability.getLevelChange();
        }
        return CardStatValues.numericValue(instance.getValue());
    }

    /**
     * sources is never empty, because statRows only creates a list when it adds to it. The first
     * merged instance decides the group, name and format, while value sums every merged instance.
     */
    private static DeckStatRow statRow(String key, List<StatSource> sources) {
        List<VaultGearAttributeInstance<?>> instances =
                sources.stream().map(StatSource::instance).toList();
        List<VaultGearAttributeInstance<?>> merged = CardStatValues.merge(instances);
        VaultGearAttributeInstance<?> total = merged.get(0);
        double value = merged.stream().mapToDouble(DeckStatRows::amountOf).sum();
        List<DeckStatRow.Part> parts = partsOf(sources);
        // The tooltip is built lazily, on each request, from the captured lists.
        Supplier<List<Component>> tooltip = () -> statTooltip(merged, sources);

        // Ability rows take a fixed order of -1 so they sort ahead of the group's other stats, and
        // they have no icon.
        if (total.getValue() instanceof AbilityLevelAttribute ability) {
            return new DeckStatRow(key, GearStatGroup.ABILITIES, ABILITY_ORDER,
                    abilityName(ability.getAbility()), false, ARCANE_INK, ItemStack.f_41583_,
                    value, DeckStatRows::levelsText, parts, tooltip, false);
        }

        String attributeId = attributeId(total.getAttribute());
        GearStatGroup group = GearStatGroup.ofAttribute(attributeId);
        VaultGearModifierReader<?> reader = total.getAttribute().getReader();
        // Non-numeric values still carry the summed amountOf value, but the formatter prints
        // nothing.
        if (!(total.getValue() instanceof Number)) {
            // Flags and words: present or not, ranked with its group but with no amount to chart.
            Component display = displayOf(total);
            return new DeckStatRow(key, group, group.orderOf(attributeId),
                    display == null ? attributeId : display.getString(), false, PLAIN_INK,
                    ItemStack.f_41583_, value, amount -> "", parts, tooltip, false);
        }

        // When the reader gives no name, the attribute id is the label before shortening.
        String name = StatNames.shortName(attributeId,
                reader.getModifierName().isEmpty() ? attributeId : reader.getModifierName());
        return new DeckStatRow(key, group, group.orderOf(attributeId), name, true,
                reader.getRgbColor(), ItemStack.f_41583_, value,
                amountFormatter(total.getAttribute()), parts, tooltip, false);
    }

    /**
     * The cards behind a row, with their contributions summed per card position.
     */
    private static List<DeckStatRow.Part> partsOf(List<StatSource> sources) {
        // A card that reaches one stat through several shares or instances becomes a single part.
        // For example, 3 and 2 at one position give one part of 5.
        Map<CardPos, Double> byPosition = new LinkedHashMap<>();
        for (StatSource source : sources) {
            byPosition.merge(source.share().pos(), amountOf(source.instance()), Double::sum);
        }
        List<DeckStatRow.Part> parts = new ArrayList<>();
        byPosition.forEach((position, amount) -> parts.add(new DeckStatRow.Part(position, amount)));
        return parts;
    }

    /**
     * Formats a total signed and rendered through the attribute's own value display.
     */
    private static <T> DoubleFunction<String> amountFormatter(VaultGearAttribute<T> attribute) {
        // The sign prefix is chosen by amount >= 0, so a zero total gets the positive prefix.
        return amount -> VaultGearModifier.AffixType.PREFIX.getAffixPrefix(amount >= 0) +
                attribute.getReader().getValueDisplay(attribute.getType().cast(amount)).getString();
    }

    private static String levelsText(double amount) {
        // The amount is rounded before display. 1.6 shows as 2 levels, and only ±1 uses the
        // singular.
        long levels = Math.round(amount);
        return VaultGearModifier.AffixType.PREFIX.getAffixPrefix(levels >= 0) +
                levels + (Math.abs(levels) == 1 ? " level" : " levels");
    }

    private static String abilityName(String abilityId) {
        return AbilityLevelAttribute.targetNameOf(abilityId);
    }

    /**
     * This may return null; every caller checks for that.
     */
    private static <T> MutableComponent displayOf(VaultGearAttributeInstance<T> instance) {
        return instance.getAttribute().getReader().getDisplay(instance, VaultGearModifier.AffixType.PREFIX);
    }

    /**
     * The merged stat, then each card's share with the card's name and the scaling applied.
     */
    private static List<Component> statTooltip(List<VaultGearAttributeInstance<?>> merged,
                                               List<StatSource> sources) {
        List<Component> lines = new ArrayList<>();
        for (VaultGearAttributeInstance<?> instance : merged) {
            MutableComponent display = displayOf(instance);
            if (display != null) {
                lines.add(VaultGearModifierReader.applyAccessibilityColour(display));
            }
        }

        // Sorting a copy leaves the captured sources list in its original order for later tooltip
        // builds. The largest contribution comes first.
        List<StatSource> sorted = new ArrayList<>(sources);
        sorted.sort(Comparator.comparingDouble((StatSource source) -> amountOf(source.instance())).reversed());
        for (StatSource source : sorted) {
            MutableComponent display = displayOf(source.instance());
            // This is an empty container, so display, card name and reasons can be appended in
            // turn.
            MutableComponent line = new TextComponent("");
            if (display != null) {
                line.m_7220_(VaultGearModifierReader.applyAccessibilityColour(display));
            }
            line.m_7220_(new TextComponent("  ").m_7220_(cardName(source.share().card())).m_130940_(ChatFormatting.GRAY));
            String reasons = reasonsOf(source.share());
            if (!reasons.isEmpty()) {
                line.m_7220_(new TextComponent("  " + reasons).m_130940_(ChatFormatting.DARK_GRAY));
            }
            lines.add(line);
        }
        // This counts sources, meaning share-and-instance pairs, not distinct card positions.
        lines.add(new TextComponent(sources.size() == 1 ? "1 card gives this" : sources.size() + " cards give this")
                .m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private static Component cardName(Card card) {
        Component name = card.getFirstName();
        return name == null ? new TextComponent("Card") : name;
    }

    /**
     * The scaling that changed a share.
     */
    private static String reasonsOf(CardDeck.StatShare share) {
        List<String> reasons = new ArrayList<>();
        // Shown whenever any entry has a scaler, even when the counted factor is 1.
        if (share.card().getEntries().stream().anyMatch(entry -> entry.getScaler() != null)) {
            reasons.add("x" + share.counted() + " counted");
        }
        // Factors within SAME of 1 are hidden. For example, 1.00005 is not shown, but 1.25 reads
        // "x1.25 cores".
        if (Math.abs(share.cores() - 1.0F) >= SAME) {
            reasons.add("x" + CardEntry.formatFactor(share.cores()) + " cores");
        }
        if (Math.abs(share.greed() - 1.0F) >= SAME) {
            reasons.add("x" + CardEntry.formatFactor(share.greed()) + " greed");
        }
        return String.join(", ", reasons);
    }

    // ==========================================================================================
    //  Resources
    // ==========================================================================================

    /**
     * Cards that earn loot, rowed by the name of the loot they earn.
     *
     * <p>Named for {@code TaskLootCardModifier}'s preview stack, or for the card when the
     * preview is empty; the preview is also the row's icon.
     */
    private static List<DeckStatRow> resourceRows(CardDeck deck) {
        Map<String, List<ResourceCard>> byName = new LinkedHashMap<>();
        Map<String, ItemStack> icons = new HashMap<>();

        deck.getCards().forEach((position, card) -> {
            // Empty slots hold null cards.
            if (card == null) {
                return;
            }
            for (CardEntry entry : card.getEntries()) {
                if (!(entry.getModifier() instanceof TaskLootCardModifier modifier)) {
                    continue;
                }
                ItemStack preview = modifier.getLootPreview();
                // An empty preview names the row after the card instead.
                String name = preview.m_41619_() ? cardName(card).getString() : preview.m_41786_().getString();
                // Rows are keyed by the displayed name, so different loot with the same name
                // shares a row. A card with two such entries is counted twice.
                byName.computeIfAbsent(name, key -> new ArrayList<>()).add(new ResourceCard(position, card, modifier));
                // The first preview seen becomes the icon, even if it is empty.
                icons.putIfAbsent(name, preview);
            }
        });

        List<DeckStatRow> rows = new ArrayList<>();
        // The row's value is the number of loot entries, and each one is a part of weight 1.
        byName.forEach((name, cards) -> rows.add(new DeckStatRow("resource:" + name, GearStatGroup.RESOURCES, 0, name, false,
                RESOURCE_COUNT_INK, icons.get(name), cards.size(), DeckStatRows::cardsText,
                cards.stream().map(resource -> new DeckStatRow.Part(resource.position(), 1)).toList(),
                () -> resourceTooltip(deck, name, cards), false)));
        return rows;
    }

    private record ResourceCard(CardPos position, Card card, TaskLootCardModifier modifier) {
    }

    private static String cardsText(double amount) {
        long cards = Math.round(amount);
        return cards + (cards == 1 ? " card" : " cards");
    }

    private static List<Component> resourceTooltip(CardDeck deck, String name, List<ResourceCard> cards) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(name).m_130940_(ChatFormatting.YELLOW));
        for (ResourceCard resource : cards) {
            // The modifier writes its text inside this card's deck context. Inserting at
            // lines.size() appends after the lines so far.
            CardTooltipContext.with(deck, resource.position(), resource.card(), () -> {
                resource.modifier().addText(lines, lines.size(), TooltipFlag.Default.NORMAL,
                        ClientScheduler.INSTANCE.getTick(), resource.card().getTier());
                // The result of the call is unused.
                return null;
            });
        }
        return lines;
    }

    // ==========================================================================================
    //  Cores
    // ==========================================================================================

    /**
     * One row per fitted core; empty sockets shrink into a single reminder row below them.
     */
    private static List<DeckStatRow> coreRows(CardDeck deck) {
        List<DeckStatRow> rows = new ArrayList<>();
        // Without sockets, no core rows are made, including the empty-socket reminder.
        if (deck.getSocketCount() <= 0) {
            return rows;
        }

        List<DeckModifier<?>> modifiers = deck.getModifiers();
        // The socket index serves as the row order, keeping cores in fitted order.
        for (int index = 0; index < modifiers.size(); index++) {
            rows.add(coreRow(deck, modifiers.get(index), index));
        }

        // If there are more modifiers than sockets, this goes negative and no reminder row is
        // added.
        int empty = deck.getSocketCount() - modifiers.size();
        if (empty > 0) {
            String label = empty + (empty == 1 ? " empty socket" : " empty sockets");
            // An order of Integer.MAX_VALUE sorts the reminder last among cores. Marking it quiet
            // keeps it out of totals and out of removal motion. It has no tooltip and no parts.
            rows.add(new DeckStatRow("core:empty", GearStatGroup.CORES, Integer.MAX_VALUE, label, false, QUIET_INK,
                    ItemStack.f_41583_, 0, amount -> "", List.of(), null, true));
        }
        return rows;
    }

    private static DeckStatRow coreRow(CardDeck deck, DeckModifier<?> modifier, int index) {
        String name = modifier.getName() == null ? "Core" : modifier.getName();
        // The label drops the suffix, but the tooltip keeps the full name.
        String label = name.endsWith(CORE_SUFFIX) ? name.substring(0, name.length() - CORE_SUFFIX.length()) : name;

        // The icon is a deck socket item carrying this modifier.
        ItemStack icon = new ItemStack(ModItems.DECK_SOCKET);
        DeckSocketItem.setDeckModifier(icon, modifier);

        List<DeckStatRow.Part> parts = new ArrayList<>();
        deck.getCards().forEach((position, card) -> {
            // A card counts as boosted when this core's factor for it differs from 1 by at least
            // SAME. Each boosted card is a part of weight 1.
            if (card != null && Math.abs(modifier.getModifierValue(card, position, deck) - 1.0F) >= SAME) {
                parts.add(new DeckStatRow.Part(position, 1));
            }
        });

        // The formatter ignores the amount and always shows this fixed effect text.
        String effect = modifier.getShortEffect().orElse("");
        Supplier<List<Component>> tooltip = () -> {
            List<Component> lines = new ArrayList<>();
            lines.add(new TextComponent(name).m_130948_(Style.f_131099_.m_178520_(modifier.getColour())));
            modifier.addText(lines, lines.size(), TooltipFlag.Default.NORMAL, ClientScheduler.INSTANCE.getTick());
            // The count comes from the parts collected when the row was built, not when the
            // tooltip is shown.
            lines.add(new TextComponent("Boosts " + parts.size() + (parts.size() == 1 ? " card" : " cards") + " in this deck")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            return lines;
        };

        // The index in the key keeps identical cores in different sockets apart. Moving a core
        // changes its key, so compare() treats the move as one row removed and another added.
        return new DeckStatRow("core:" + index + ":" + name, GearStatGroup.CORES, index, label, false, PLAIN_INK, icon,
                modifier.getModifierValue(), amount -> effect, parts, tooltip, false);
    }
}
