/*
 * Turns two lists of stat entries into titled row groups for a stats screen. The vault entries go
 * into three fixed groups that are built once and cached. The player entries go into a Pinned
 * group followed by one group per GearStatGroup, cached per client tick and per pin list. Both
 * paths build rows through playerRow or vaultRow, which work out the shown value and the zero and
 * cap flags and attach a tooltip supplier that runs only when asked. Pins live in
 * ModOptions.STAT_PINNED behind PINS, and the player tooltip asks StatSourceParts for the
 * per-source breakdown.
 */
package selnenor.vault.client.gui.screen.player.stats;

import selnenor.vault.client.gui.screen.player.StatisticsElementContainerScreenData;
import selnenor.vault.client.gui.screen.stats.GearStatGroup;
import selnenor.vault.client.gui.screen.stats.StatListGroup;
import selnenor.vault.client.gui.screen.stats.StatListRow;
import selnenor.vault.client.gui.screen.stats.StatNames;
import selnenor.vault.client.gui.screen.stats.StatStars;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.ReadOnlyGearData;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.init.ModOptions;
import selnenor.vault.util.TextComponentUtils;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The two stat lists as ready rows: the vault groups, and Pinned plus the
 * gear stat groups. The player list is rebuilt at most once per tick, or when
 * the pins change.
 */
public final class PlayerStatLists
{
    public static final String PLAYER_LIST_ID = "player";
    public static final String VAULT_LIST_ID = "vault";

    /**
     * Key and title of the group that collects pinned rows; it is added only when at least one pin
     * matches a player entry.
     */
    private static final String PINNED_GROUP_KEY = "pinned";
    private static final String PINNED_TITLE = "Pinned";

    /**
     * Below this a stat is "zero".
     */
    private static final double NOTHING = 1e-9;

    // Vault-category stats get a note of the exact value from here on.
    private static final double EXACT_FROM = 10_000;

    // Colors of the raw and the capped value in the cap note.
    private static final int RAW_VALUE_INK = 0x47CC47;
    private static final int CAPPED_VALUE_INK = 0xE35454;

    /**
     * A curated vault group: its stat keys are looked up by entry key, and their order is the
     * order rows keep inside each zero band.
     */
    private record VaultGroup(String key, String title, List<String> stats) {}

    private static final List<VaultGroup> VAULT_GROUPS = List.of(
        new VaultGroup("vaults", "Vaults", List.of("vaults_total", "vaults_completed", "vaults_bailed", "vaults_failed", "experience", "crystals_crafted")),
        new VaultGroup("combat", "Combat", List.of("mobs_unalived", "damage_dealt", "damage_taken")),
        new VaultGroup("looting", "Looting", List.of("chests_looted", "trapped_chests", "treasure_rooms_opened", "blocks_mined"))
    );

    private static final Map<String, String> VAULT_SHORT_NAMES = Map.of(
        "vaults_total", "Vaults Run",
        "treasure_rooms_opened", "Treasure Rooms"
    );

    // Pins are kept in the global client options.
    public static final StatStars PINS = new StatStars() {
        @Override
        public boolean isStarred(String key)
        {
            return ModOptions.STAT_PINNED.getValue().contains(key);
        }

        @Override
        public void toggle(String key)
        {
            // Copies the stored list before editing and hands the copy to setValue, so a toggle
            // gives the option a new list object; playerGroups compares pins by reference and
            // rebuilds on that change.
            List<String> pinned = new ArrayList<>(ModOptions.STAT_PINNED.getValue());

            // remove returns false when the key was not pinned, so one call both pins and unpins:
            // toggling "a" on ["b"] gives ["b","a"], and toggling again gives ["b"]. New pins go
            // to the end, which sets their place in the Pinned group.
            if (!pinned.remove(key)) {
                pinned.add(key);
            }

            ModOptions.STAT_PINNED.setValue(pinned);
        }

        @Override
        public List<Component> tooltip(String key, boolean starred)
        {
            return List.of(
                new TextComponent(starred ? "Unpin" : "Pin to the top").m_130940_(ChatFormatting.YELLOW),
                new TextComponent("Pinned stats stay at the top of this list.").m_130940_(ChatFormatting.GRAY)
            );
        }
    };

    private final Player player;
    private final List<PlayerStatEntry> playerEntries;
    private final List<PlayerStatEntry> vaultEntries;

    // The tick and pins the player list was last built for, so it is rebuilt
    // once per tick or when the pins change.
    private long builtTick = Long.MIN_VALUE;
    /**
     * builtTick starts at Long.MIN_VALUE and this starts null, so the first call to playerGroups
     * builds the groups.
     */
    @Nullable
    private List<String> builtPins;
    private List<StatListGroup> playerGroups = List.of();

    // Built once, on first use.
    @Nullable
    private List<StatListGroup> vaultGroups;

    public PlayerStatLists(Player player, List<PlayerStatEntry> playerEntries, List<PlayerStatEntry> vaultEntries)
    {
        this.player = player;
        this.playerEntries = playerEntries;
        this.vaultEntries = vaultEntries;
    }

    public List<PlayerStatEntry> playerEntries()
    {
        return this.playerEntries;
    }

    /**
     * The player entry with the given key, or null if there is none.
     */
    @Nullable
    public PlayerStatEntry playerEntry(@Nullable String key)
    {
        // A null key matches nothing; otherwise a linear scan returns the first entry with an
        // equal key, so of repeated keys only the first is reachable.
        if (key == null) {
            return null;
        }

        for (PlayerStatEntry entry : this.playerEntries) {
            if (entry.key().equals(key)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Rebuilt at most once per tick, or whenever the pins change.
     */
    public List<StatListGroup> playerGroups()
    {
        // Both values are read fresh on each call and checked against the ones the cached groups
        // were built for; a new tick or a different pin list object triggers a full rebuild, so
        // calls within one tick share one build.
        long tick = ClientScheduler.INSTANCE.getTick();
        List<String> pins = ModOptions.STAT_PINNED.getValue();

        if (tick != this.builtTick || pins != this.builtPins) {
            this.builtTick = tick;
            this.builtPins = pins;
            this.playerGroups = buildPlayerGroups(pins);
        }

        return this.playerGroups;
    }

    public List<StatListGroup> vaultGroups()
    {
        if (this.vaultGroups == null) {
            this.vaultGroups = buildVaultGroups();
        }

        return this.vaultGroups;
    }

    private List<StatListGroup> buildPlayerGroups(List<String> pins)
    {
        // Each player entry becomes a row once per build, and both the Pinned group and the
        // category groups pick from this one list.
        List<Built> built = this.playerEntries.stream().map(this::playerRow).toList();
        List<StatListGroup> groups = new ArrayList<>();

        // Pinned first, in the order they were pinned, regardless of category.
        List<StatListRow> pinnedRows = new ArrayList<>();

        // Walks the pins rather than the entries, so rows follow pin order; a pinned key with no
        // matching entry adds nothing, and findFirst takes the first entry when keys repeat.
        for (String key : pins) {
            built.stream()
                .filter(entry -> entry.entry().key().equals(key))
                .findFirst()
                .ifPresent(entry -> pinnedRows.add(entry.row()));
        }

        if (!pinnedRows.isEmpty()) {
            groups.add(StatListGroup.of(PINNED_GROUP_KEY, PINNED_TITLE, pinnedRows).keepingZeros());
        }

        // Groups follow GearStatGroup declaration order, and an entry joins only the group
        // ofAttribute returns for its stat id; pinned keys are filtered out, so a pinned stat
        // appears once, in Pinned, and a category left empty gets no group.
        for (GearStatGroup group : GearStatGroup.values()) {
            List<Built> inGroup = new ArrayList<>(built.stream()
                .filter(entry -> !pins.contains(entry.entry().key()) && GearStatGroup.ofAttribute(entry.statId()) == group)
                .toList());

            if (inGroup.isEmpty()) {
                continue;
            }

            // Zeros to the bottom; inside each band the category's own order.
            inGroup.sort(Comparator
                .comparing((Built entry) -> entry.row().isZero())
                .thenComparingInt(entry -> group.orderOf(entry.statId()))
                .thenComparing(entry -> entry.row().getLabel(), String.CASE_INSENSITIVE_ORDER));

            // The rows were sorted by zero flag first (false before true, so non-zero rows lead),
            // then by the category's orderOf, then by label ignoring case; a zero stat with order
            // 0 still follows a non-zero stat with order 5.
            groups.add(StatListGroup.of(group.getKey(), group.getTitle(), inGroup.stream().map(Built::row).toList()));
        }

        return groups;
    }

    private Built playerRow(PlayerStatEntry entry)
    {
        double raw = entry.value().getAsDouble();
        // Without a cap, cap equals raw, so capped is false and raw is shown. With raw 120 and cap
        // 100, capped is true and 100 is shown; with cap 150, 120 is shown and capped stays false.
        double cap = entry.cap() == null ? raw : entry.cap().getAsDouble();
        boolean capped = entry.cap() != null && cap < raw;
        double shown = capped ? cap : raw;

        // Gear stats use their attribute id, the others their own key.
        String statId = entry.attribute() == null
            ? entry.key()
            : StatisticsElementContainerScreenData.attributeId(entry.attribute());

        // Zero is judged on the raw value, not the shown one, and by absolute value, so a tiny
        // negative also counts as zero.
        boolean zero = Math.abs(raw) < NOTHING;

        // StatNames.shortName gets the stat id, which for gear stats is the attribute id, and the
        // full name. The tooltip is a supplier, so it is built only when shown, from the raw, cap
        // and flags captured here.
        StatListRow row = StatListRow.stat(entry.key(), StatNames.shortName(statId, entry.fullName()))
            .statValue(entry.format().apply(shown), entry.color())
            .zero(zero)
            .capped(capped)
            .tooltip(() -> playerTooltip(entry, raw, cap, capped, zero));

        return new Built(entry, row, statId);
    }

    private List<Component> playerTooltip(PlayerStatEntry entry, double raw, double cap, boolean capped, boolean zero)
    {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(entry.fullName()));

        // Both values go through the entry's own format, the raw one in RAW_VALUE_INK and the
        // capped one in CAPPED_VALUE_INK.
        if (capped) {
            lines.add(new TextComponent("Stat value of ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(TextComponentUtils.colored(entry.format().apply(raw), RAW_VALUE_INK))
                .m_7220_(new TextComponent(" capped at ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(TextComponentUtils.colored(entry.format().apply(cap), CAPPED_VALUE_INK)));
        }

        if (!entry.avoidedEffects().isEmpty()) {
            List<String> names = entry.avoidedEffects().stream()
                .map(MobEffect::m_19482_)
                .map(Component::getString)
                .toList();

            lines.add(new TextComponent("Avoids " + String.join(", ", names)).m_130940_(ChatFormatting.GRAY));
        }

        lines.addAll(StatisticsElementContainerScreenData.descriptionLines(entry.description().get()));

        // Nothing to attribute, so nothing to offer.
        if (zero) {
            // A zero stat's tooltip ends here, with no separator, hint or sources.
            return lines;
        }

        // Sources are only listed while shift is held.
        lines.add(new TooltipSeparator());

        // When this check fails only the hint is added before returning, so StatSourceParts, which
        // reads the snapshot and scans trinkets, is built only for the full tooltip.
        if (!Screen.m_96638_()) {
            lines.add(new TextComponent("Hold ").m_130940_(ChatFormatting.DARK_GRAY)
                .m_7220_(new TextComponent("<SHIFT>").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent(" for sources").m_130940_(ChatFormatting.DARK_GRAY)));
            return lines;
        }

        lines.add(new TextComponent("Sources"));

        // A new StatSourceParts is made on each call, so the breakdown uses the player's current
        // snapshot and trinkets every time the tooltip is built.
        List<StatSourceParts.Part> parts = new StatSourceParts(this.player).partsOf(entry);

        if (parts.isEmpty()) {
            lines.add(new TextComponent("Nothing you have gives this").m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            for (StatSourceParts.Part part : parts) {
                // Gear parts are named from their stack through itemName; other sources go through
                // sourceName, which throws for any source it does not list.
                Component source = part.isGear()
                    ? itemName(part.stack())
                    : new TextComponent(sourceName(part.source())).m_130940_(ChatFormatting.GRAY);

                MutableComponent line = TextComponentUtils.colored(entry.format().apply(part.amount()), entry.color())
                    .m_7220_(new TextComponent("  "))
                    .m_7220_(source);

                // Notes how much "more" multiplier this source adds.
                if (part.isMoreMultiplier()) {
                    line.m_7220_(new TextComponent("  " + moreMultiplierNote(part.moreMultiplier())).m_130940_(ChatFormatting.DARK_GRAY));
                }

                lines.add(line);
            }
        }

        return lines;
    }

    private static String moreMultiplierNote(double moreMultiplier)
    {
        // Multiplies by 100 and rounds half up to a whole percent: 0.25 gives "(+25% more)", 0.125
        // gives "(+13% more)".
        return "(+" + Math.round(moreMultiplier * 100) + "% more)";
    }

    /** The non-gear source labels; an unknown source throws. */
    private static String sourceName(String source)
    {
        return switch (source) {
            case "tree:talents" -> "Talents";
            case "tree:expertises" -> "Expertises";
            case "tree:prestige" -> "Prestige";
            case "tree:greed" -> "Greed Nodes";
            case "vault:modifiers" -> "Vault Modifiers";
            default -> throw new IllegalArgumentException("Unknown stat source: " + source);
        };
    }

    /** The item's display name, colored by gear rarity when it is vault gear. */
    public static Component itemName(ItemStack stack)
    {
        ReadOnlyGearData data = GearDataCache.read(stack);
        MutableComponent name = stack.m_41786_().m_6881_();

        if (data instanceof ReadOnlyVaultGearData gear) {
            return name.m_130948_(Style.f_131099_.m_131148_(gear.getRarity().getColor()));
        }

        return name.m_7383_().m_131135_() == null
            ? name.m_130938_(stack.m_41791_().getStyleModifier())
            : name;
    }

    /**
     * Built once; these rows are not refreshed afterwards.
     */
    private List<StatListGroup> buildVaultGroups()
    {
        // Keyed by entry key in entry order; a repeated key keeps only the last entry's row.
        Map<String, StatListRow> rows = new LinkedHashMap<>();

        for (PlayerStatEntry entry : this.vaultEntries) {
            rows.put(entry.key(), vaultRow(entry));
        }

        List<StatListGroup> groups = new ArrayList<>();

        for (VaultGroup group : VAULT_GROUPS) {
            List<StatListRow> groupRows = new ArrayList<>(group.stats().stream()
                .map(rows::get)
                .toList());

            // Zeros to the bottom, in the curated order within each band.
            groupRows.sort(Comparator.comparing(StatListRow::isZero));

            // List.sort is stable, so sorting on the zero flag alone moves zero rows to the end
            // while keeping the curated order in both bands: if vaults_failed is zero it moves
            // below crystals_crafted and the rest keep their places.
            groups.add(StatListGroup.of(group.key(), group.title(), groupRows));
        }

        return groups;
    }

    private StatListRow vaultRow(PlayerStatEntry entry)
    {
        // Read once; the shown short number and the tooltip both use this captured value, and
        // since vault groups are never rebuilt it is not read again.
        double value = entry.value().getAsDouble();

        Supplier<List<Component>> tooltip = () -> {
            List<Component> lines = new ArrayList<>();
            lines.add(new TextComponent(entry.fullName()));
            lines.addAll(StatisticsElementContainerScreenData.descriptionLines(entry.description().get()));

            // Past 10k the short form loses which number exactly it is.
            if (Math.round(value) >= EXACT_FROM) {
                // Rounding decides the note: 9,999.4 rounds to 9,999 and gets none, while 9,999.6
                // rounds to 10,000 and gets the full formatted value.
                lines.add(new TextComponent("Exactly " + entry.format().apply(value)).m_130940_(ChatFormatting.DARK_GRAY));
            }

            return lines;
        };

        // Unlike player rows, the text is TextUtil.shortNumber of the value and the label comes
        // from VAULT_SHORT_NAMES, falling back to the full name.
        return StatListRow.stat(entry.key(), VAULT_SHORT_NAMES.getOrDefault(entry.key(), entry.fullName()))
            .value(TextUtil.shortNumber(value), entry.color())
            .zero(Math.abs(value) < NOTHING)
            .tooltip(tooltip);
    }

    /** A built row together with its entry and stat id. */
    private record Built(PlayerStatEntry entry, StatListRow row, String statId) {}
}
