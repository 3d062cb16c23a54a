/*
 * Turns one player's vault snapshot into the groups of labelled rows that the end-of-vault screen
 * shows. The constructor reads the final vault state and that player's stat collector, and
 * precomputes the XP, theme and objective text. It then runs the loot, combat and vault builders
 * in that order. Each builder hands its groups to register, which fills three maps: the ordered
 * group map, the catalogue of keyed rows, and the index from total-row key to group. Once built,
 * the maps change no further: tab and pickerColumns pick groups by key, listGroups turns them into
 * list rows, and tooltip builds hover cards from the same maps.
 */
package selnenor.vault.client.gui.screen.summary;

import selnenor.vault.block.DungeonDoorBlock;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.screen.stats.StatListGroup;
import selnenor.vault.client.gui.screen.stats.StatListRow;
import selnenor.vault.client.gui.tooltip.StatSectionsTooltip;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.config.EntityGroupDefinitionsConfig;
import selnenor.vault.config.ThemeAugmentLoreConfig;
import selnenor.vault.config.entry.DescriptionData;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.NamedKey;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.greed.GreedVaults;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.core.vault.stat.VaultSnapshot;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.vault.time.modifier.ClockModifier;
import selnenor.vault.core.vault.time.modifier.FruitExtension;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.util.StringUtils;
import selnenor.vault.util.TextUtil;
import selnenor.vault.util.VaultRarity;
import selnenor.vault.world.theme.ThemeSeries;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The end-of-vault screen's data. Built once from the vault snapshot.
 * <p>
 * Shape: {@link #groups} is the full set of groups. Tabs are hand-laid from groups; Customize
 * lists all groups in columns. The side panels and the Customize lists
 * render groups and catalogue rows alike.
 */
public final class EndScreenStats {
    /**
     * Key of both the chest group and its total row; tooltip compares against the same literal
     * "chests" to give the chest total its combined card, so the two must stay equal.
     */
    public static final String CHESTS = "chests";

    /**
     * Group ids carry a leading '@', which isInMobGroup and groupKey strip with substring(1)
     * before parsing them as resource locations.
     */
    private static final String CHAMPION_GROUP = "@the_vault:mob_type/champion";
    private static final String DUNGEON_BOSS_GROUP = "@the_vault:mob_type/dungeon_boss";
    private static final String ELITE_GROUP = "@the_vault:elite";

    /**
     * These groups are skipped in the per-group mob rows and shown only in the "special" group, so
     * their kills do not appear twice.
     */
    private static final List<String> SPECIAL_GROUPS = List.of(CHAMPION_GROUP, DUNGEON_BOSS_GROUP, ELITE_GROUP);
    /**
     * Chest types listed here get a row even at zero; any other type gets a row only when its
     * count is positive, though every type still feeds the total.
     */
    private static final List<VaultChestType> ALWAYS_SHOWN_CHESTS = List.of(
            VaultChestType.WOODEN, VaultChestType.GILDED, VaultChestType.LIVING, VaultChestType.ORNATE);

    /**
     * RGB name colours for the four rarity rows, passed to nameColor and copied into tooltip rows
     * by addSection.
     */
    private static final int RARITY_COMMON = 0xFFFFFF;
    private static final int RARITY_RARE = 0xFFFF55;
    private static final int RARITY_EPIC = 0xFF55FF;
    private static final int RARITY_OMEGA = 0x55FF55;

    /**
     * Ink for the "Series:" line in themeTooltip; the next colour is the fallback name colour for
     * tooltip rows whose nameColor is -1.
     */
    private static final int THEME_SERIES_INK = 0xFCF5C5;
    private static final int TOOLTIP_NAME_INK = 0xAAAAAA;
    /**
     * Package-visible so other screen classes can reuse it; used here for the XP tooltip title and
     * total.
     */
    static final int XP_YELLOW = 0xFFE637;

    /**
     * One XP source; value is the amount before the multiplier, and every place that shows it
     * multiplies by xpMultiplier and rounds.
     */
    public record XpSource(String name, TextureAtlasRegion icon, float value) {
    }

    /**
     * series is left blank when the atmosphere series already supplied the name, so the two never
     * repeat each other.
     */
    public record Theme(String name, String series, List<Component> lore) {
    }

    /**
     * Kept for its start state and version, which timeSpentTicks and isCountedOre need; the other
     * fields read only the end state.
     */
    private final VaultSnapshot snapshot;
    private final Vault vault;
    private final StatCollector stats;
    /**
     * Every per-player figure, including fruitsEaten, is filtered to this id.
     */
    private final UUID asPlayer;
    private final EndScreenMapModel map;

    /** All rows with an id, keyed by that id. */
    private final Map<String, EndScreenStat> catalogue = new LinkedHashMap<>();
    /** Groups keyed by the id of their total row. */
    private final Map<String, EndScreenGroup> groupsByTotal = new HashMap<>();
    private final List<XpSource> xpSources;
    private final int xpTotal;
    private final float xpMultiplier;
    private final String themeName;
    private final String series;
    private final List<Component> themeLore;
    private final String objective;

    /** The full set of groups, in registration order: loot, combat, then vault. */
    private final Map<String, EndScreenGroup> groups = new LinkedHashMap<>();

    /**
     * The builders run last because buildVault reads objective, themeName, series, xpSources,
     * xpMultiplier and xpTotal, all set above; their order (loot, combat, vault) is also the order
     * of the groups map.
     */
    public EndScreenStats(VaultSnapshot snapshot, UUID asPlayer) {
        this.snapshot = snapshot;
        this.vault = snapshot.getEnd();
        this.asPlayer = asPlayer;
        // stats must be set before the map model and the XP fields, which are all derived from it.
        this.stats = this.vault.get(Vault.STATS).get(asPlayer);
        this.map = new EndScreenMapModel(this.vault, this.stats);
        this.xpMultiplier = VaultExitContainerScreenData.getDisplayedXpMultiplier(this.stats);
        // xpTotal includes the greed bonus, so it may exceed the sum of the multiplied source
        // rows.
        this.xpTotal = VaultExitContainerScreenData.applyGreedXpBonus(this.stats.getExperience(this.vault));
        this.xpSources = xpSourcesOf(this.vault, this.stats);

        Theme theme = themeOf(this.vault);
        this.themeName = theme.name();
        this.series = theme.series();
        this.themeLore = theme.lore();

        this.objective = objectiveName(this.vault);

        buildLoot();
        buildCombat();
        buildVault();
    }

    /** Each positive source that fed the total, in display order. */
    public static List<XpSource> xpSourcesOf(Vault vault, StatCollector stats) {
        // Sources are added in a fixed order (Chests, Mining, Treasure, Mobs, Champions,
        // Objective), and addSource drops any that is not positive; for example, with no chests
        // and 12.5 mining XP, the list starts at Mining.
        List<XpSource> sources = new ArrayList<>();
        addSource(sources, "Chests", ScreenTextures.ICON_WOODEN_CHEST,
                VaultExitContainerScreenData.getTotalChestsXp(stats));
        addSource(sources, "Mining", ScreenTextures.ICON_VAULT_ORE,
                VaultExitContainerScreenData.getMinedBlocksXp(stats));
        addSource(sources, "Treasure", ScreenTextures.ICON_TREASURE_CHEST,
                VaultExitContainerScreenData.getTreasureRoomXp(stats));
        addSource(sources, "Mobs", ScreenTextures.TAB_ICON_MOBS_KILLED,
                VaultExitContainerScreenData.getMobsKilledXp(stats));
        // This icon is null when the config defines no champion group.
        addSource(sources, "Champions", mobGroupIcon(CHAMPION_GROUP),
                ModConfigs.VAULT_STATS.getChampionKillExperience(stats));
        // Only the objective figure is given the player's XP multiplier here; the other getters
        // take just the stats.
        addSource(sources, "Objective", ScreenTextures.ICON_HOURGLASS,
                VaultExitContainerScreenData.getCompletionXp(vault, stats, stats.getExpMultiplier()));
        return sources;
    }

    /**
     * A value of zero, a negative value or NaN fails the test, so that source gets no row
     * anywhere.
     */
    private static void addSource(List<XpSource> sources, String name, TextureAtlasRegion icon, float value) {
        if (value > 0) {
            sources.add(new XpSource(name, icon, value));
        }
    }

    /**
     * A null description yields an empty list, and null components are skipped, so the result
     * never holds nulls; entries keep the config order.
     */
    private static List<Component> loreLines(ThemeAugmentLoreConfig.AugmentLore lore) {
        List<Component> lines = new ArrayList<>();

        if (lore.description == null) {
            return lines;
        }

        for (DescriptionData data : lore.description) {
            MutableComponent component = data.getComponent();

            if (component != null) {
                lines.add(component);
            }
        }

        return lines;
    }

    /** Theme name, preferring the atmosphere's series name; series name and lore come from the theme lore config. */
    static Theme themeOf(Vault vault) {
        // Empty when the vault has no WORLD entry, in which case every derived value below falls
        // back.
        Optional<ThemeKey> theme = vault.getOptional(Vault.WORLD)
                .map(world -> world.get(WorldManager.THEME))
                .map(VaultRegistry.THEME::getKey);
        Optional<ThemeSeries> seriesVault = theme.flatMap(key -> ThemeSeries.ofAtmosphere(key.getId()));
        Optional<ThemeAugmentLoreConfig.AugmentLore> lore = theme.flatMap(key -> ModConfigs.THEME_AUGMENT_LORE.getAugmentLore(key.getId()));
        // Name comes from the atmosphere series when there is one, else from the theme key's name,
        // else "Unknown".
        String name = seriesVault.map(ThemeSeries::displayName).orElseGet(() -> theme.map(NamedKey::getName).orElse("Unknown"));
        // When a series supplied the name, the series field stays empty. Otherwise it is the
        // lore's display name, and a null display name also ends up as "" because Optional.map
        // turns a null result into empty.
        String series = seriesVault.isPresent() ? "" : lore.map(found -> found.displayName).orElse("");
        // Lore lines are kept whether or not a series was found.
        return new Theme(name, series, lore.map(EndScreenStats::loreLines).orElse(List.of()));
    }

    /** Every modifier in the display group, flat. */
    static int modifierCount(Vault vault) {
        // Adds up the count stored for each entry rather than counting entries, so a modifier held
        // three times counts as three.
        return vault.get(Vault.MODIFIERS).getDisplayGroup().values().intStream().sum();
    }

    /**
     * Ticks between the start and end snapshots on the logical clock; for example, start 1200 and
     * end 13200 give 12000, which buildVault shows as 600 seconds.
     */
    static int timeSpentTicks(VaultSnapshot snapshot) {
        return snapshot.getEnd().get(Vault.CLOCK).get(TickClock.LOGICAL_TIME) -
                snapshot.getStart().get(Vault.CLOCK).get(TickClock.LOGICAL_TIME);
    }

    static String objectiveName(Vault vault) {
        // A vault with no objectives at all reads "None", which is distinct from the "Default"
        // shown below when the objectives exist but carry no pool key.
        if (!vault.has(Vault.OBJECTIVES)) {
            return "None";
        }

        // Two pools get fixed display names; every other pool goes through title casing below.
        String pool = vault.getOptional(Vault.OBJECTIVES)
                .flatMap(objectives -> objectives.getOptional(Objectives.KEY)).orElse("default");

        if (pool.equals("monolith")) {
            return "Light the Braziers";
        } else if (pool.equals("raw")) {
            return "Material Shrines";
        }

        // Each word is title cased as on the intro card, so "greed_rush" becomes "Greed Rush".
        return StringUtils.convertToTitleCase(pool);
    }

    // --- Registration ---

    private void register(EndScreenGroup group) {
        // A group with a repeated key replaces the earlier one in groups, but the catalogue uses
        // putIfAbsent, so the first row registered under a key wins.
        groups.put(group.key(), group);

        // Only totals with a key are indexed. For example, the ores group becomes reachable from
        // "oresMined", which is how tooltip finds a total's own group.
        if (group.total() != null && group.total().key() != null) {
            catalogue.putIfAbsent(group.total().key(), group.total());
            groupsByTotal.put(group.total().key(), group);
        }

        for (EndScreenStat row : group.rows()) {
            // Rows without a key are left out of the catalogue, so stat(key) can't return them and
            // listGroups gives them no tooltip.
            if (row.key() != null) {
                catalogue.putIfAbsent(row.key(), row);
            }
        }
    }

    // --- Builders ---

    private void buildLoot() {
        // Each chest type's count is its trapped chests plus its looted chests of every rarity;
        // for example, 2 trapped, 3 common and 1 rare give 6.
        List<EndScreenStat> chestRows = new ArrayList<>();
        int chestTotal = 0;

        for (VaultChestType type : VaultChestType.values()) {
            int count = stats.getTrappedChests(type);

            for (VaultRarity rarity : VaultRarity.values()) {
                count += stats.getLootedChests(type, rarity);
            }

            chestTotal += count;

            // The total counts every type, even those that get no row.
            if (count > 0 || ALWAYS_SHOWN_CHESTS.contains(type)) {
                chestRows.add(EndScreenStat
                        .stat("chest:" + type.name().toLowerCase(Locale.ROOT), type.getName(), count)
                        .fullName(type.getName() + " Chests").icon(chestIcon(type)));
            }
        }

        register(EndScreenGroup.withTotal(CHESTS, "Chests",
                EndScreenStat.stat(CHESTS, "Chests Looted", chestTotal).icon(ScreenTextures.ICON_WOODEN_CHEST),
                chestRows));

        // Rarity rows count looted chests across all types, and trapped chests get their own row;
        // when these four rarities are every rarity, the rows add up to chestTotal.
        List<EndScreenStat> rarityRows = new ArrayList<>();

        rarityRows.add(rarityRow(VaultRarity.COMMON, "Common", RARITY_COMMON, ScreenTextures.ICON_COMMON));
        rarityRows.add(rarityRow(VaultRarity.RARE, "Rare", RARITY_RARE, ScreenTextures.ICON_RARE));
        rarityRows.add(rarityRow(VaultRarity.EPIC, "Epic", RARITY_EPIC, ScreenTextures.ICON_EPIC));
        rarityRows.add(rarityRow(VaultRarity.OMEGA, "Omega", RARITY_OMEGA, ScreenTextures.ICON_OMEGA));

        int trapped = 0;
        for (VaultChestType type : VaultChestType.values()) {
            trapped += stats.getTrappedChests(type);
        }

        rarityRows.add(EndScreenStat.stat("trapped", "Trapped", trapped).fullName("Trapped Chests"));

        register(EndScreenGroup.of("rarity", "Chest Rarity", rarityRows));

        List<EndScreenStat> barrelRows = new ArrayList<>();
        int barrelTotal = 0;

        // Barrels cover only the default chest types, and each gets a row even at zero; trapped
        // barrels are not counted.
        for (VaultChestType type : VaultChestType.getDefaultChests()) {
            int count = 0;

            for (VaultRarity rarity : VaultRarity.values()) {
                count += stats.getLootedBarrels(type, rarity);
            }

            barrelTotal += count;
            barrelRows.add(EndScreenStat
                    .stat("barrel:" + type.name().toLowerCase(Locale.ROOT), type.getName(), count)
                    .fullName(type.getName() + " Barrels").icon(barrelIcon(type)));
        }

        register(EndScreenGroup.withTotal("barrels", "Barrels",
                EndScreenStat.stat("barrels", "Barrels", barrelTotal).icon(ScreenTextures.WOODEN_BARREL_SMALL_ICON),
                barrelRows));

        // A group without a total, so its rows never get a section card in tooltip except
        // coinPiles, which the chest card looks up by key.
        register(EndScreenGroup.of("otherLoot", "Other Loot", List.of(
                EndScreenStat.stat("coinPiles", "Coin Piles", VaultExitContainerScreenData.getCoinPile(stats))
                        .icon(ScreenTextures.ICON_COIN_STACKS),
                EndScreenStat.stat("treasureSand", "Treasure Sand", VaultExitContainerScreenData.getTreasureSand(stats))
                        .icon(new ItemStack(ModBlocks.TREASURE_SAND)),
                EndScreenStat.stat("soulShards", "Soul Shards", stats.getCollectedSoulShards())
                        .icon(new ItemStack(ModItems.SOUL_SHARD)))));

        List<EndScreenStat> oreRows = new ArrayList<>();
        int oreTotal = 0;
        // Per-block XP from config, used below for each ore's XP line; a block missing from it
        // counts as 0.
        Map<ResourceLocation, Float> oreXp = ModConfigs.VAULT_STATS.getBlocksMined();
        List<Object2IntMap.Entry<ResourceLocation>> ores = new ArrayList<>();

        for (Object2IntMap.Entry<ResourceLocation> entry : stats.getMinedBlocks().object2IntEntrySet()) {
            if (isCountedOre(entry.getKey())) {
                ores.add(entry);
            }
        }

        // Sorted by count, highest first, so the rows and the tooltip sections list the most-mined
        // ore first.
        ores.sort((first, second) -> Integer.compare(second.getIntValue(), first.getIntValue()));

        for (Object2IntMap.Entry<ResourceLocation> entry : ores) {
            // The count is added before the item check, so an id that resolves to no usable item
            // gets no row but still counts in oresMined.
            oreTotal += entry.getIntValue();
            Item item = ForgeRegistries.ITEMS.getValue(entry.getKey());

            if (item == null || item == Items.f_41852_) {
                continue;
            }

            ItemStack icon = new ItemStack(item);
            // Sets a "type" string tag of vault_stone on the icon stack; the name read on the next
            // line comes from this tagged stack.
            icon.m_41784_().m_128359_("type", "vault_stone");
            // Trims the stack name to the bare ore; for example, "Gold Ore - Vault Stone" becomes
            // "Gold Ore", then "Gold ", then "Gold". Every "Ore" substring is removed,
            // case-sensitively.
            String name = icon.m_41786_().getString().replace(" - Vault Stone", "").replace("Ore", "").trim();
            // The XP line is config XP times count with no decimals; for example, 2.5 × 7 = 17.5
            // prints as "18" under Formatter's half-up rounding.
            oreRows.add(EndScreenStat.stat("ore:" + entry.getKey().m_135815_(), name, entry.getIntValue())
                    .fullName(name + " Ore").icon(icon)
                    .lines(List.of(new TextComponent("XP Gained: " +
                            String.format(Locale.ROOT, "%.0f", oreXp.getOrDefault(entry.getKey(), 0.0f) * entry.getIntValue()))
                            .m_130940_(ChatFormatting.GRAY))));
        }

        register(EndScreenGroup.withTotal("ores", "Ores",
                EndScreenStat.stat("oresMined", "Ores Mined", oreTotal).icon(ScreenTextures.ICON_VAULT_ORE),
                oreRows));
    }

    /**
     * Excludes coin piles, treasure sand and puffium by path alone, whatever the namespace;
     * wutodie ore is excluded only for snapshots newer than v1_32 and still counts in older ones.
     */
    private boolean isCountedOre(ResourceLocation id) {
        String path = id.m_135815_();
        return !path.equals("coin_pile") && !path.equals("treasure_sand") && !path.equals("ore_puffium")
                && (!snapshot.getVersion().isNewerThan(Version.v1_32) || !path.equals("ore_wutodie"));
    }

    /**
     * Sums looted chests of one rarity over all chest types, with no trapped chests; the key
     * becomes, for example, "rarity:common".
     */
    private EndScreenStat rarityRow(VaultRarity rarity, String name, int color, TextureAtlasRegion icon) {
        int count = 0;

        for (VaultChestType type : VaultChestType.values()) {
            count += stats.getLootedChests(type, rarity);
        }

        return EndScreenStat.stat("rarity:" + rarity.name().toLowerCase(Locale.ROOT), name, count)
                .fullName(name + " Chests").nameColor(color).icon(icon);
    }

    /**
     * Treasure and altar chests use screen textures; every other type uses the icon the type
     * itself supplies.
     */
    private static TextureAtlasRegion chestIcon(VaultChestType type) {
        return switch (type) {
            case TREASURE -> ScreenTextures.ICON_TREASURE_CHEST;
            case ALTAR -> ScreenTextures.ICON_ALTAR_CHEST;
            default -> type.getIcon();
        };
    }

    /**
     * Three barrel types have their own small icon; every other type, including any added later,
     * falls back to the wooden one.
     */
    private static TextureAtlasRegion barrelIcon(VaultChestType type) {
        return switch (type) {
            case GILDED -> ScreenTextures.GILDED_BARREL_SMALL_ICON;
            case LIVING -> ScreenTextures.LIVING_BARREL_SMALL_ICON;
            case ORNATE -> ScreenTextures.ORNATE_BARREL_SMALL_ICON;
            default -> ScreenTextures.WOODEN_BARREL_SMALL_ICON;
        };
    }

    /**
     * mobsKilled adds every entity's kills directly, so it need not equal the sum of the group
     * rows: a mob in no group is counted only here, and a mob in two groups appears in both rows.
     */
    private void buildCombat() {
        Object2IntMap<ResourceLocation> killed = stats.getEntitiesKilled();
        int mobsKilled = 0;

        for (int count : killed.values()) {
            mobsKilled += count;
        }

        List<EndScreenStat> mobRows = new ArrayList<>();

        // Groups are walked in config order. A group lookup that comes back empty is treated as
        // hideWhenEmpty false, so such a group still gets a row titled "Unknown".
        for (String group : ModConfigs.ENTITY_GROUP_DEFINITIONS.getGroupIds()) {
            if (SPECIAL_GROUPS.contains(group)) {
                continue;
            }

            List<EndScreenStat.Member> members = membersOf(killed, group);
            int kills = members.stream().mapToInt(EndScreenStat.Member::count).sum();
            boolean hideWhenEmpty = ModConfigs.ENTITY_GROUP_DEFINITIONS.getGroup(group)
                    .map(definition -> definition.hideWhenEmpty).orElse(false);

            // A group with no kills keeps its zero row unless its definition asks to hide it.
            if (kills <= 0 && hideWhenEmpty) {
                continue;
            }

            mobRows.add(EndScreenStat.stat(groupKey(group), groupName(group), kills)
                    .icon(mobGroupIcon(group)).members(members));
        }

        register(EndScreenGroup.withTotal("mobs", "Mobs",
                EndScreenStat.stat("mobsKilled", "Mobs Killed", mobsKilled).icon(ScreenTextures.TAB_ICON_MOBS_KILLED),
                mobRows));

        // Every boss entry feeds bossKills and gets a member, even at zero.
        Object2IntMap<ResourceLocation> bosses = stats.getDungeonBossesKilled();
        int bossKills = 0;
        List<EndScreenStat.Member> bossMembers = new ArrayList<>();

        for (Object2IntMap.Entry<ResourceLocation> entry : bosses.object2IntEntrySet()) {
            bossKills += entry.getIntValue();
            bossMembers.add(new EndScreenStat.Member(mobName(entry.getKey()), entry.getIntValue()));
        }

        // Champions that are also dungeon bosses are listed under the bosses, not here.
        List<EndScreenStat.Member> championMembers = new ArrayList<>();
        int championKills = 0;

        // championKills adds every entry. Members leave out zero counts and any mob in the dungeon
        // boss group, so the member list can add up to less than the row value.
        for (Object2IntMap.Entry<ResourceLocation> entry : stats.getChampionsKilled().object2IntEntrySet()) {
            championKills += entry.getIntValue();

            if (entry.getIntValue() > 0 && !isInMobGroup(entry.getKey(), DUNGEON_BOSS_GROUP)) {
                championMembers.add(new EndScreenStat.Member(mobName(entry.getKey()), entry.getIntValue()));
            }
        }

        List<Component> championLines = new ArrayList<>();
        float experiencePerChampion = ModConfigs.VAULT_STATS.getExperiencePerChampionKilled();

        // The line is added only for a positive config value. The cast truncates and %,d groups
        // thousands: 12.7 shows "+12 vault XP each", and 1500 shows "+1,500".
        if (experiencePerChampion > 0) {
            championLines.add(new TextComponent(String.format(Locale.ROOT, "+%,d vault XP each",
                    (int) experiencePerChampion)).m_130940_(ChatFormatting.GRAY));
        }

        // Elites come from the ordinary kill map, filtered by group, not from a separate stat.
        List<EndScreenStat.Member> eliteMembers = membersOf(killed, ELITE_GROUP);

        register(EndScreenGroup.of("special", "Special", List.of(
                EndScreenStat.stat(groupKey(ELITE_GROUP), groupName(ELITE_GROUP),
                        eliteMembers.stream().mapToInt(EndScreenStat.Member::count).sum())
                        .fullName("Elites Slain").icon(mobGroupIcon(ELITE_GROUP)).members(eliteMembers),
                EndScreenStat.stat("champions", "Champions Slain", Math.max(0, championKills - bossKills))
                        .icon(mobGroupIcon(CHAMPION_GROUP)).members(championMembers).lines(championLines),
                EndScreenStat.stat("dungeonBosses", "Dungeon Bosses", bossKills)
                        .icon(mobGroupIcon(DUNGEON_BOSS_GROUP)).members(bossMembers))));

        // Both values come from the exit-screen helpers, so they match what that screen reports.
        register(EndScreenGroup.of("damage", "Damage", List.of(
                EndScreenStat.stat("damageDealt", "Damage Dealt", VaultExitContainerScreenData.getDamageDealt(stats))
                        .icon(ScreenTextures.TAB_ICON_SWORD),
                EndScreenStat.stat("damageTaken", "Damage Received", VaultExitContainerScreenData.getDamageReceived(stats))
                        .icon(new ItemStack(Items.f_42740_)))));

        register(EndScreenGroup.of("survival", "Survival", List.of(
                EndScreenStat.stat("phoenixSaves", "Phoenix Saves", stats.getPhoenixGearUses())
                        .icon(new ItemStack(ModItems.PHOENIX_FEATHER)))));
    }

    /**
     * Keeps only mobs with a positive count that fall in the group, then sorts by count, highest
     * first; List.sort is stable, so ties keep the map's iteration order.
     */
    private static List<EndScreenStat.Member> membersOf(Object2IntMap<ResourceLocation> killed, String group) {
        List<EndScreenStat.Member> members = new ArrayList<>();

        for (Object2IntMap.Entry<ResourceLocation> entry : killed.object2IntEntrySet()) {
            if (entry.getIntValue() > 0 && isInMobGroup(entry.getKey(), group)) {
                members.add(new EndScreenStat.Member(mobName(entry.getKey()), entry.getIntValue()));
            }
        }

        members.sort((first, second) -> Integer.compare(second.count(), first.count()));
        return members;
    }

    private static boolean isInMobGroup(ResourceLocation mobId, String group) {
        // The leading '@' is stripped before parsing, and the mob is tested from its id alone: the
        // first two fields are null and the NBT is empty.
        return ModConfigs.ENTITY_GROUPS.isInGroup(ResourceLocation.parse(group.substring(1)),
                PartialEntity.of(null, null, mobId, PartialCompoundNbt.empty()));
    }

    private static String groupKey(String group) {
        // Uses the last path segment; for example, "@the_vault:mob_type/champion" gives
        // "group:champion", and a path with no '/' (lastIndexOf is -1) is used whole, as in
        // "group:elite".
        String path = ResourceLocation.parse(group.substring(1)).m_135815_();
        return "group:" + path.substring(path.lastIndexOf('/') + 1);
    }

    private static String groupName(String group) {
        // "Unknown" when the group id has no definition in the config.
        return ModConfigs.ENTITY_GROUP_DEFINITIONS.getGroup(group)
                .map(EntityGroupDefinitionsConfig.EntityGroupDefinition::getDisplayName).orElse("Unknown");
    }

    @Nullable
    /** The champion mob group's icon, the badge shown for champion kills. */
    public static TextureAtlasRegion championIcon() {
        // Null when the config has no champion group definition.
        return mobGroupIcon(CHAMPION_GROUP);
    }

    /**
     * Null when the group is not defined; otherwise the definition's icon name is looked up in the
     * mob group atlas.
     */
    private static TextureAtlasRegion mobGroupIcon(String group) {
        return ModConfigs.ENTITY_GROUP_DEFINITIONS.getGroup(group)
                .map(definition -> TextureAtlasRegion.of(ModTextureAtlases.MOB_GROUPS, definition.icon)).orElse(null);
    }

    /**
     * Drops the namespace and title-cases the path, so "zombie_villager" reads "Zombie Villager".
     */
    private static String mobName(ResourceLocation id) {
        return StringUtils.convertToTitleCase(id.m_135815_());
    }

    /**
     * modifierCount is read once here and shown as the Modifiers row.
     */
    private void buildVault() {
        int modifierCount = modifierCount(vault);
        List<EndScreenStat> vaultStats = new ArrayList<>();

        vaultStats.add(EndScreenStat.text("Vault Level", String.valueOf(level())));
        vaultStats.add(EndScreenStat.text("Objective", objective));
        // Only the theme row gets a text tooltip; themeTooltip reads fields the constructor set
        // before this builder ran.
        vaultStats.add(EndScreenStat.text("Theme", themeName).textTooltip(this::themeTooltip));

        // The series row is shown only when the atmosphere series did not already supply the theme
        // name.
        if (!series.isEmpty()) {
            vaultStats.add(EndScreenStat.text("Series", series));
        }

        // Ticks are divided by 20 to give seconds for the TIME format; 12000 ticks become 600.0.
        vaultStats.add(EndScreenStat.stat("timeSpent", "Time Spent", timeSpentTicks() / 20.0)
                .format(EndScreenStat.Format.TIME).icon(ScreenTextures.ICON_HOURGLASS));
        // A negative clock value shows as zero time, because timeText clamps it.
        vaultStats.add(EndScreenStat.text("Time Left", timeText(timeLeftTicks())));
        vaultStats.add(EndScreenStat.stat("modifierCount", "Modifiers", modifierCount)
                .icon(ScreenTextures.TAB_ICON_CRYSTAL));
        vaultStats.add(EndScreenStat.stat("fruitsEaten", "Fruits Eaten", fruitsEaten())
                .icon(new ItemStack(ModItems.SWEET_KIWI)));

        register(EndScreenGroup.of("vault", "Vault", vaultStats));

        // Seeded with zeros in display order, so all four kind rows exist even when no room of
        // that kind was found.
        Map<String, Integer> roomKinds = new LinkedHashMap<>();

        roomKinds.put("Common", 0);
        roomKinds.put("Omega", 0);
        roomKinds.put("Challenge", 0);
        roomKinds.put("Other", 0);

        for (Map.Entry<BlockPos, ResourceLocation> entry : stats.getRoomsDiscovered().entrySet()) {
            String path = entry.getValue().m_135815_();

            // Classifies each room by the first substring that matches its path, so the order
            // matters: "raw" rooms count as Common, a path with both "omega" and "challenge"
            // counts as Omega, and start rooms are not counted.
            if (path.contains("common") || path.contains("raw")) {
                roomKinds.merge("Common", 1, Integer::sum);
            } else if (path.contains("omega")) {
                roomKinds.merge("Omega", 1, Integer::sum);
            } else if (path.contains("challenge")) {
                roomKinds.merge("Challenge", 1, Integer::sum);
            } else if (!path.contains("start")) {
                roomKinds.merge("Other", 1, Integer::sum);
            }
        }

        List<EndScreenStat> roomRows = new ArrayList<>();

        roomRows.add(roomRow("Common", roomKinds, ScreenTextures.MAP_ROOM_COMMON));
        roomRows.add(roomRow("Omega", roomKinds, ScreenTextures.MAP_ROOM_OMEGA));
        roomRows.add(roomRow("Challenge", roomKinds, ScreenTextures.MAP_ROOM_CHALLENGE));
        // Other rooms reuse the boss room map icon.
        roomRows.add(roomRow("Other", roomKinds, ScreenTextures.MAP_ROOM_BOSS));

        // A null detailed record counts as zero; otherwise each completed position counts once.
        int challengesCleared = stats.getDetailedRoomsDiscovered() == null
                ? 0 : stats.getDetailedRoomsDiscovered().getCompletedPositions().size();

        roomRows.add(EndScreenStat.stat("challengesCleared", "Challenges Cleared", challengesCleared)
                .icon(ScreenTextures.MAP_ROOM_COMPLETE));

        // The explored percentage is added only when the map model knows the layout size.
        if (map.knowsLayoutSize()) {
            roomRows.add(EndScreenStat.stat("exploredPercent", "Explored", map.exploredPercent())
                    .format(EndScreenStat.Format.PERCENT).icon(ScreenTextures.MAP_ROOM_COMMON));
        }

        // The total comes straight from the collector, not from these rows; it need not match
        // their sum, since the rows also include challenges cleared and explored.
        register(EndScreenGroup.withTotal("rooms", "Rooms Discovered",
                EndScreenStat.stat("roomsFound", "Rooms Discovered", stats.getTotalDiscoveredRoomsExcludingStart())
                        .icon(ScreenTextures.MAP_ROOM_COMMON),
                roomRows));

        register(EndScreenGroup.of("pylons", "Pylons", List.of(
                EndScreenStat.stat("pylons", "Pylons Used", stats.getPylonsUsed()),
                EndScreenStat.stat("pylonsBroken", "Pylons Broken", stats.getPylonsBroken()))));

        List<EndScreenStat> experienceRows = new ArrayList<>();

        // Each source is multiplied and rounded to a whole number; for example, 40.4 × 1.5 = 60.6
        // shows "+61".
        experienceRows.add(EndScreenStat.text("Multiplier", multiplierText(xpMultiplier)));

        for (XpSource source : xpSources) {
            experienceRows.add(EndScreenStat.text(source.name(),
                    "+" + TextUtil.fullNumber(Math.round(source.value() * xpMultiplier))).icon(source.icon()));
        }

        // Score is unmultiplied experience over twelve, rounded down; 250 gives 20.
        experienceRows.add(EndScreenStat.stat("score", "Score",
                        Math.floor(stats.getExperienceWithoutMultiplier(vault) / 12.0))
                .icon(ScreenTextures.TAB_ICON_STATISTICS));

        // The total is xpTotal, which includes the greed bonus, so the rounded source rows need
        // not add up to it.
        register(EndScreenGroup.withTotal("experience", "Experience",
                EndScreenStat.stat("xpGained", "Vault XP", xpTotal).icon(ScreenTextures.ICON_HOURGLASS),
                experienceRows));

        register(EndScreenGroup.of("doors", "Doors", List.of(
                EndScreenStat.stat("treasureRooms", "Treasure Rooms Opened", stats.getTreasureRoomsOpened())
                        .icon(ScreenTextures.TREASURE_DOOR_SMALL_ICON),
                EndScreenStat.stat("vendoors", "Vendoors Opened", stats.getVendoorRoomsOpened())
                        .icon(ScreenTextures.VENDOOR_SMALL_ICON),
                EndScreenStat.stat("goldSpent", "Gold Spent", stats.getGoldSpent())
                        .icon(new ItemStack(ModBlocks.VAULT_GOLD)))));

        List<EndScreenStat> dungeonRows = new ArrayList<>();

        // One row per difficulty key, in the map's order. The value sums every door type's count,
        // and each door type adds an indented grey line to the row's tooltip.
        for (Map.Entry<String, Map<DungeonDoorBlock.Type, Integer>> entry : stats.getDungeonsOpened().entrySet()) {
            int total = entry.getValue().values().stream().mapToInt(Integer::intValue).sum();
            List<Component> lines = new ArrayList<>();
            entry.getValue().forEach((type, count) -> lines.add(new TextComponent("  " +
                    StringUtils.convertToTitleCase(type.name().toLowerCase(Locale.ROOT)) + ": " + count)
                    .m_130940_(ChatFormatting.GRAY)));
            // The key is lowercased before title casing, so "SIMPLE" reads "Simple"; the row key
            // uses the lowercased form, as in "dungeons:simple".
            String difficulty = StringUtils.convertToTitleCase(entry.getKey().toLowerCase(Locale.ROOT));

            dungeonRows.add(EndScreenStat.stat("dungeons:" + entry.getKey().toLowerCase(Locale.ROOT), difficulty, total)
                    .fullName(difficulty + " Dungeons").nameColor(dungeonColor(entry.getKey()))
                    .icon(ScreenTextures.DUNGEON_DOORS_SMALL_ICON).lines(lines));
        }

        register(EndScreenGroup.withTotal("dungeons", "Dungeons Opened",
                EndScreenStat.stat("dungeonsOpened", "Dungeons Opened", stats.getTotalDungeonsOpened())
                        .icon(ScreenTextures.DUNGEON_DOORS_SMALL_ICON),
                dungeonRows));

        // A missing reputation stat counts as an empty map, so every god shows 0.
        Map<VaultGod, Integer> reputation = stats.has(StatCollector.GOD_ALTAR_REPUTATION)
                ? stats.get(StatCollector.GOD_ALTAR_REPUTATION) : Map.of();
        List<Component> reputationLines = new ArrayList<>();
        int reputationTotal = 0;

        // Every god gets a line, even at zero, in the order of VaultGod.values(); the line is
        // coloured with the god's colour and the amount in white.
        for (VaultGod god : VaultGod.values()) {
            int amount = reputation.getOrDefault(god, 0);
            reputationTotal += amount;

            reputationLines.add(new TextComponent("  " + god.getName() + ": ")
                    .m_130948_(Style.f_131099_.m_178520_(god.getColor()))
                    .m_7220_(new TextComponent(String.valueOf(amount)).m_130940_(ChatFormatting.WHITE)));
        }

        // Completions and failures default to 0.0 when the collector lacks the stat.
        register(EndScreenGroup.of("gods", "Gods", List.of(
                EndScreenStat.stat("godTasksCompleted", "God Tasks Completed",
                                stats.has(StatCollector.GOD_ALTAR_COMPLETIONS)
                                        ? stats.get(StatCollector.GOD_ALTAR_COMPLETIONS) : 0.0)
                        .icon(ScreenTextures.ICON_VELARA),
                EndScreenStat.stat("godTasksFailed", "God Tasks Failed",
                                stats.has(StatCollector.GOD_ALTAR_FAILS)
                                        ? stats.get(StatCollector.GOD_ALTAR_FAILS) : 0.0)
                        .icon(ScreenTextures.ICON_IDONA),
                EndScreenStat.stat("reputation", "Reputation Gained", reputationTotal)
                        .icon(ScreenTextures.ICON_WENDARR)
                        .lines(reputationLines))));
    }

    private EndScreenStat roomRow(String kind, Map<String, Integer> counts, TextureAtlasRegion icon) {
        // Reads the count filled in by buildVault, defaulting to 0; "Omega" gives the key
        // "rooms:omega" and the full name "Omega Rooms".
        return EndScreenStat.stat("rooms:" + kind.toLowerCase(Locale.ROOT), kind, counts.getOrDefault(kind, 0))
                .fullName(kind + " Rooms").icon(icon);
    }

    private static int dungeonColor(String difficulty) {
        // Matched case-insensitively; -1 is the no-colour value, which addSection replaces with
        // the default tooltip name ink.
        return switch (difficulty.toLowerCase(Locale.ROOT)) {
            case "simple" -> 0x69CAD8;
            case "medium" -> 0xFFA500;
            case "difficult" -> 0xFF0000;
            default -> -1;
        };
    }

    private int fruitsEaten() {
        int eaten = 0;

        for (ClockModifier modifier : vault.get(Vault.CLOCK).get(TickClock.MODIFIERS)) {
            // Counts only fruit extensions on the clock whose player equals asPlayer; an extension
            // with no player never matches, because equals(null) is false.
            if (modifier instanceof FruitExtension fruit && asPlayer.equals(fruit.get(FruitExtension.PLAYER))) {
                eaten++;
            }
        }

        return eaten;
    }

    public static String multiplierText(float multiplier) {
        // One decimal place: 1.5 gives "x1.5" and 2 gives "x2.0".
        return "x" + String.format(Locale.ROOT, "%.1f", multiplier);
    }

    public static String timeText(int ticks) {
        // Clamps negative tick counts to zero before formatting.
        return UIHelper.formatTimeString(Math.max(0, ticks));
    }

    /** Hover card with the per-source XP breakdown. */
    public List<Component> xpTooltip() {
        // Uses the same multiply-and-round as the experience rows, so the card and the list show
        // the same figures.
        List<StatSectionsTooltip.Row> rows = new ArrayList<>();

        for (XpSource source : xpSources) {
            rows.add(StatSectionsTooltip.Row.of(source.icon(), source.name(),
                    "+" + TextUtil.fullNumber(Math.round(source.value() * xpMultiplier))));
        }

        // Title, one-column table of sources, separator, then the total and a note on the
        // multiplier, in that order.
        return List.of(
                new TextComponent("Vault Experience").m_130948_(Style.f_131099_.m_178520_(XP_YELLOW)),
                StatSectionsTooltip.table(rows, 1),
                new TooltipSeparator(),
                new TextComponent("Total ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(new TextComponent("+" + TextUtil.fullNumber(xpTotal) + " xp")
                                .m_130948_(Style.f_131099_.m_178520_(XP_YELLOW))),
                new TextComponent(multiplierText(xpMultiplier) + " multiplier included")
                        .m_130940_(ChatFormatting.DARK_GRAY));
    }

    public List<Component> themeTooltip() {
        // Name first, then lore lines, then the series line only when the series is set.
        List<Component> lines = new ArrayList<>();

        lines.add(new TextComponent(themeName));
        lines.addAll(themeLore);

        if (!series.isEmpty()) {
            lines.add(new TextComponent("Series: " + series).m_130948_(Style.f_131099_.m_178520_(THEME_SERIES_INK)));
        }

        return lines;
    }

    // --- Tabs (one hand-laid layout per topic) ---

    public List<List<EndScreenGroup>> tab(int index) {
        // Each inner list is one column of groups; any index other than 1 to 3 gives no columns.
        return switch (index) {
            case 1 -> List.of(
                    groupsOf("vault", "rooms", "pylons"),
                    groupsOf("experience", "doors", "dungeons", "gods"));

            case 2 -> List.of(
                    groupsOf("chests", "rarity", "barrels", "otherLoot"),
                    groupsOf("ores"));

            case 3 -> List.of(
                    groupsOf("mobs", "special"),
                    groupsOf("damage", "survival"));

            default -> List.of();
        };
    }

    // --- Customize ---

    /** Two columns for the Customize overlay, covering every group. */
    public List<List<EndScreenGroup>> pickerColumns() {
        // Lists all sixteen registered group keys by hand, so a group added to a builder shows
        // here only if its key is added too.
        return List.of(
                groupsOf("chests", "rarity", "barrels", "otherLoot", "ores"),
                groupsOf("mobs", "special", "damage", "survival",
                        "vault", "rooms", "pylons", "experience", "doors", "dungeons", "gods"));
    }

    /** Renders the given groups as stat list groups, with the same tooltips. */
    public List<StatListGroup> listGroups(List<EndScreenGroup> groups) {
        // The tooltip lambdas are built on hover, not now; rows without a key get none, while a
        // total row always gets one.
        List<StatListGroup> listGroups = new ArrayList<>();

        for (EndScreenGroup group : groups) {
            List<StatListRow> rows = new ArrayList<>();

            for (EndScreenStat stat : group.rows()) {
                StatListRow row = stat.toRow();

                if (stat.key() != null) {
                    row.tooltip(() -> tooltip(stat));
                }

                rows.add(row);
            }

            StatListRow total = null;

            if (group.total() != null) {
                EndScreenStat totalStat = group.total();
                total = totalStat.toRow().tooltip(() -> tooltip(totalStat));
            }

            listGroups.add(StatListGroup.of(group.key(), group.name(), rows).withTotal(total));
        }

        return listGroups;
    }

    /**
     * Unknown keys are skipped without error, and the result keeps the order the keys were passed
     * in.
     */
    private List<EndScreenGroup> groupsOf(String... keys) {
        List<EndScreenGroup> found = new ArrayList<>();

        for (String key : keys) {
            EndScreenGroup group = groups.get(key);

            if (group != null) {
                found.add(group);
            }
        }

        return found;
    }

    // --- Lookups used by cards and hover tooltips ---

    @Nullable
    public EndScreenStat stat(String key) {
        // Null for an unknown key and for any row registered without a key.
        return catalogue.get(key);
    }

    /**
     * The card starts with the row's full name. The body is chosen in order: the chest total's
     * combined card; then a total whose own group has keyed rows; then a row with members; then
     * the plain value. The row's extra lines always come last.
     */
    public List<Component> tooltip(EndScreenStat stat) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(stat.fullName()));
        // Only total rows are in groupsByTotal, so ownGroup is null for ordinary rows.
        EndScreenGroup ownGroup = stat.key() == null ? null : groupsByTotal.get(stat.key());

        if ("chests".equals(stat.key())) {
            List<StatSectionsTooltip.Section> sections = new ArrayList<>();
            // Chest and barrel sections show only non-zero rows; the rarity section below shows
            // all its rows, zeros included, and the card lays the sections out in two columns.
            addSection(sections, groups.get("chests"), true);
            addSection(sections, groups.get("barrels"), true);

            EndScreenStat coins = catalogue.get("coinPiles");

            if (coins != null) {
                sections.add(new StatSectionsTooltip.Section("Also Looted", null,
                        List.of(StatSectionsTooltip.Row.of(coins.sprite(), coins.name(), coins.valueText(false)))));
            }

            addSection(sections, groups.get("rarity"), false);
            lines.add(StatSectionsTooltip.of(sections, 2));
        } else if (ownGroup != null && ownGroup.rows().stream().anyMatch(row -> row.key() != null)) {
            List<StatSectionsTooltip.Section> sections = new ArrayList<>();
            addSection(sections, ownGroup, true);

            if (!sections.isEmpty()) {
                lines.add(StatSectionsTooltip.of(sections, 1));
            }
        } else if (!stat.members().isEmpty()) {
            List<StatSectionsTooltip.Row> rows = new ArrayList<>();

            for (EndScreenStat.Member member : stat.members()) {
                rows.add(StatSectionsTooltip.Row.of(null, member.name(), TextUtil.fullNumber(member.count())));
            }

            lines.add(StatSectionsTooltip.of(
                    List.of(new StatSectionsTooltip.Section(stat.name(), stat.valueText(false), rows)), 1));
        } else {
            lines.add(new TextComponent(stat.valueText(false)).m_130940_(ChatFormatting.GRAY));
        }

        lines.addAll(stat.lines());
        return lines;
    }

    /**
     * Adds nothing for a null group or when no row qualifies, so callers can pass groups.get
     * results directly.
     */
    private static void addSection(List<StatSectionsTooltip.Section> sections,
                                   @Nullable EndScreenGroup group, boolean onlyNonZero) {
        if (group == null) {
            return;
        }

        List<StatSectionsTooltip.Row> rows = new ArrayList<>();

        for (EndScreenStat row : group.rows()) {
            // Because && binds tighter than ||, keyless rows are always skipped, and rows at zero
            // or below are skipped only when onlyNonZero is set.
            if (row.key() == null || onlyNonZero && row.value() <= 0) {
                continue;
            }

            int nameColor = row.nameColor() == -1 ? TOOLTIP_NAME_INK : row.nameColor();
            rows.add(new StatSectionsTooltip.Row(row.sprite(), row.name(), nameColor, row.valueText(false), 0xFFFFFF));
        }

        if (rows.isEmpty()) {
            return;
        }

        // The section header shows the group total's value, or no value for groups without a
        // total.
        sections.add(new StatSectionsTooltip.Section(group.name(),
                group.total() == null ? null : group.total().valueText(false), rows));
    }

    // --- Raw accessors ---

    public int level() {
        return vault.get(Vault.LEVEL).get();
    }

    public int timeSpentTicks() {
        return timeSpentTicks(snapshot);
    }

    /**
     * Can be negative on the clock; timeText clamps it when shown.
     */
    public int timeLeftTicks() {
        return vault.get(Vault.CLOCK).get(TickClock.DISPLAY_TIME);
    }

    public Completion completion() {
        return stats.getCompletion();
    }

    /**
     * Delegates to GreedVaults; this class reads nothing else about greed besides the XP bonus.
     */
    public Optional<Integer> greedTier() {
        return GreedVaults.playedGreedTier(vault);
    }

    public String objective() {
        return objective;
    }

    public String themeName() {
        return themeName;
    }

    public String series() {
        return series;
    }

    public int xpTotal() {
        return xpTotal;
    }

    public float xpMultiplier() {
        return xpMultiplier;
    }

    public List<XpSource> xpSources() {
        return xpSources;
    }

    public EndScreenMapModel map() {
        return map;
    }

    public Vault vault() {
        return vault;
    }

    public StatCollector stats() {
        return stats;
    }

    /** The lower 48 bits of the vault seed. */
    public long seed() {
        // The mask keeps the result non-negative; for example, a seed of -1 becomes
        // 281474976710655.
        return vault.get(Vault.SEED) & 0xFFFFFFFFFFFFL;
    }
}
