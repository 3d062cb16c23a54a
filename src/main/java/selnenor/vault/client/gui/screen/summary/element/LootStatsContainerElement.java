/*
 * Builds the loot page of the vault exit summary as a scrollable container with two columns split
 * by a vertical bar. The constructor reads every count from the screen data's StatCollector once
 * and buckets chest and barrel counts by chest type and rarity. The left column shows a
 * chest-and-barrel list, then a fixed "Other Loot" block below it. The right column shows mined
 * ores sorted by amount, each with an XP figure taken from the vault stats config. All children
 * are added in the constructor, so the layout reflects the stats as they were at construction,
 * apart from the few rows that read values through suppliers.
 */
package selnenor.vault.client.gui.screen.summary.element;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.VerticalScrollClipContainer;
import selnenor.vault.client.gui.framework.spatial.Padding;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.screen.summary.VaultExitContainerScreenData;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.VaultRarity;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

public class LootStatsContainerElement extends VerticalScrollClipContainer<LootStatsContainerElement> {

    /**
     * Public mutable statics; COLUMN_WIDTH places the splitter bar at x = COLUMN_WIDTH + 10, which
     * is 170 at the default, in the gap between the left column (x 8, width 160) and the right
     * column (x 190).
     */
    public static int COLUMN_WIDTH = 160;
    public static int SECTION_SPACING = 10;
    private float scale = 1;

    /**
     * Does all layout work in the constructor: it collects counts, builds the stat rows, then adds
     * the left list, the Other Loot block, the ore list and the splitter, in that order.
     */
    @OnlyIn(Dist.CLIENT)
    public LootStatsContainerElement(
            ISpatial spatial,
            VaultExitContainerScreenData screenData) {
        super(spatial, Padding.of(0, 0));

        StatCollector statCollector = screenData.getStatsCollector();

        // Data collection
        Map<VaultChestType, Map<VaultRarity, Integer>> chestCounts = new LinkedHashMap<>();
        Map<VaultChestType, Map<VaultRarity, Integer>> barrelCounts = new LinkedHashMap<>();
        Map<VaultChestType, Integer> trappedCounts = new HashMap<>();
        Map<VaultChestType, Integer> totalCounts = new HashMap<>();
        Map<VaultChestType, Integer> totalBarrelCounts = new HashMap<>();

        // Every chest type gets an entry for every rarity, so the per-type lookups below never see
        // a missing key.
        for (VaultChestType chestType : VaultChestType.values()) {
            Map<VaultRarity, Integer> rarityMap = new HashMap<>();
            Map<VaultRarity, Integer> barrelRarityMap = new HashMap<>();
            for (VaultRarity rarity : VaultRarity.values()) {
                rarityMap.put(rarity, VaultExitContainerScreenData.getChestCount(statCollector, chestType, rarity));
                barrelRarityMap.put(rarity, VaultExitContainerScreenData.getBarrelCount(statCollector, chestType, rarity));
            }
            chestCounts.put(chestType, rarityMap);
            barrelCounts.put(chestType, barrelRarityMap);

            trappedCounts.put(chestType, VaultExitContainerScreenData.getTrappedChestCount(statCollector, chestType));

            // The chest total counts trapped chests plus all rarity counts. For example, 2
            // trapped, 3 common and 1 rare give 6. The barrel total at 75 has no trapped part.
            int total = trappedCounts.get(chestType);
            for (int count : rarityMap.values()) {
                total += count;
            }
            totalCounts.put(chestType, total);

            int totalBarrel = 0;
            for (int count : barrelRarityMap.values()) {
                totalBarrel += count;
            }
            totalBarrelCounts.put(chestType, totalBarrel);
        }

        // Calculate data
        int totalChests = totalCounts.values().stream().mapToInt(Integer::intValue).sum();
        List<StatLabelListElement.Stat<?>> chestStats = new ArrayList<>();
        
        // Calculate total chest rarity for the summary
        Map<VaultRarity, Integer> totalRarityMap = new HashMap<>();
        // Folds the per-type rarity maps into one map per rarity for the summary tooltip.
        for (Map.Entry<VaultChestType, Map<VaultRarity, Integer>> entry : chestCounts.entrySet()) {
            Map<VaultRarity, Integer> rarityMap = entry.getValue();
            for (Map.Entry<VaultRarity, Integer> rarityEntry : rarityMap.entrySet()) {
                VaultRarity rarity = rarityEntry.getKey();
                int count = rarityEntry.getValue();
                totalRarityMap.put(rarity, totalRarityMap.getOrDefault(rarity, 0) + count);
            }
        }

        int totalCommon = totalRarityMap.getOrDefault(VaultRarity.COMMON, 0);
        int totalRare = totalRarityMap.getOrDefault(VaultRarity.RARE, 0);
        int totalEpic = totalRarityMap.getOrDefault(VaultRarity.EPIC, 0);
        int totalOmega = totalRarityMap.getOrDefault(VaultRarity.OMEGA, 0);

        // The trapped total is listed as its own tooltip line. It is already included in
        // totalChests through totalCounts.
        int totalTrapped = trappedCounts.values().stream().mapToInt(Integer::intValue).sum();

        List<String> description = new ArrayList<>();
        description.add("Common: " + totalCommon);
        description.add("Rare: " + totalRare);
        description.add("Epic: " + totalEpic);
        description.add("Omega: " + totalOmega);
        description.add("Trapped: " + totalTrapped);

        // Add Total Chest XP
        float totalTotalXp = VaultExitContainerScreenData.getTotalChestsXp(statCollector);
        description.add("");
        description.add("Total XP: " + String.format("%.0f", totalTotalXp));

        // The summary row has a no-op click handler and no icon, unlike the per-type rows.
        chestStats.add(StatLabelListElement.Stat
                .builder()
                .name("Total Chests Looted")
                .description(description)
                .value(totalChests)
                .valueFormatter(StatLabelElement.INTEGER_FORMATTER)
                .onClick(() -> {})
                .build());

        for (VaultChestType chestType : VaultChestType.values()) {
            // These five types get no row of their own, but their counts still feed the summary
            // totals above.
            if (chestType.equals(VaultChestType.ENIGMA) || chestType.equals(VaultChestType.ALTAR) ||
                chestType.equals(VaultChestType.TREASURE) || chestType.equals(VaultChestType.HARDENED) || chestType.equals(VaultChestType.FLESH)) {
                continue;
            }
            VaultChestType type = chestType;
            List<String> typeDescription = new ArrayList<>();
            Map<VaultRarity, Integer> rarityMap = chestCounts.get(type);
            
            int common = rarityMap.getOrDefault(VaultRarity.COMMON, 0);
            // Each rarity's XP is computed by passing only that rarity's count and zeroes for the
            // rest. The call at 154 passes all four counts together for the row total. The trapped
            // count is never passed to getXp, so trapped chests add nothing to these XP figures.
            float commonXP = VaultExitContainerScreenData.getXp(type, common, 0, 0, 0);
            
            int rare = rarityMap.getOrDefault(VaultRarity.RARE, 0);
            float rareXP = VaultExitContainerScreenData.getXp(type, 0, rare, 0, 0);
            
            int epic = rarityMap.getOrDefault(VaultRarity.EPIC, 0);
            float epicXP = VaultExitContainerScreenData.getXp(type, 0, 0, epic, 0);
            
            int omega = rarityMap.getOrDefault(VaultRarity.OMEGA, 0);
            float omegaXP = VaultExitContainerScreenData.getXp(type, 0, 0, 0, omega);
            
            int trapped = trappedCounts.get(type);

            // "%.0f" rounds half up, so an XP of 17.5 shows as "18".
            typeDescription.add("Common: " + common + " (" + String.format("%.0f", commonXP) + " xp)");
            typeDescription.add("Rare: " + rare + " (" + String.format("%.0f", rareXP) + " xp)");
            typeDescription.add("Epic: " + epic + " (" + String.format("%.0f", epicXP) + " xp)");
            typeDescription.add("Omega: " + omega + " (" + String.format("%.0f", omegaXP) + " xp)");
            typeDescription.add("Trapped: " + trapped);
            
            float xpTotal = VaultExitContainerScreenData.getXp(type, common, rare, epic, omega);
            
            typeDescription.add("");
            typeDescription.add("Total XP: " + String.format("%.0f", xpTotal));

            TextureAtlasRegion icon = type.getIcon();
            // The row value is the per-type total from totalCounts, which includes trapped chests.
            // The name is shifted 15 px right to leave room for the icon.
            chestStats.add(StatLabelListElement.Stat
                    .builder()
                    .name(type.getName())
                    .description(typeDescription)
                    .value(totalCounts.get(type))
                    .valueFormatter(StatLabelElement.INTEGER_FORMATTER)
                    .onClick(() -> {})
                    .iconAtlas(icon)
                    .iconOffset(Spatials.positionY(-2))
                    .nameOffset(Spatials.positionX(15))
                    .build());
        }

        // Render barrels using StatLabelListElement
        for (VaultChestType barrelType : VaultChestType.getDefaultChests()) {
            List<String> typeDescription = new ArrayList<>();
            Map<VaultRarity, Integer> rarityMap = barrelCounts.getOrDefault(barrelType, new HashMap<>());
            
            int common = rarityMap.getOrDefault(VaultRarity.COMMON, 0);
            int rare = rarityMap.getOrDefault(VaultRarity.RARE, 0);
            int epic = rarityMap.getOrDefault(VaultRarity.EPIC, 0);
            int omega = rarityMap.getOrDefault(VaultRarity.OMEGA, 0);

            typeDescription.add("Common: " + common);
            typeDescription.add("Rare: " + rare);
            typeDescription.add("Epic: " + epic);
            typeDescription.add("Omega: " + omega);

            // Types without a dedicated barrel icon fall back to the wooden one.
            TextureAtlasRegion icon = switch (barrelType) {
                case GILDED -> ScreenTextures.GILDED_BARREL_SMALL_ICON;
                case LIVING -> ScreenTextures.LIVING_BARREL_SMALL_ICON;
                case ORNATE -> ScreenTextures.ORNATE_BARREL_SMALL_ICON;
                default -> ScreenTextures.WOODEN_BARREL_SMALL_ICON;
            };

            chestStats.add(StatLabelListElement.Stat
                    .builder()
                    .name(barrelType.getName() + " Barrel")
                    .description(typeDescription)
                    .value(totalBarrelCounts.get(barrelType))
                    .valueFormatter(StatLabelElement.INTEGER_FORMATTER)
                    .onClick(() -> {})
                    .iconAtlas(icon)
                    .iconOffset(Spatials.positionY(-2))
                    .nameOffset(Spatials.positionX(15))
                    .build());
        }

        // Each row takes 11 px plus a 10 px base. For example, 1 summary row, 4 chest rows and 4
        // barrel rows give 10 + 9 * 11 = 109.
        int statHeight = 10 + chestStats.size() * 11;

        addElements(StringStatDisplayElement.builder()
                .position(Spatials.positionY(7).positionX(8))
                .icon(ScreenTextures.EMPTY)
                .width(160)
                .height(statHeight)
                .addStats(chestStats)
                .verticalGap(2)
                .build());

        // These rows pass suppliers or method references as values, so their numbers are read from
        // the collector when the row asks for them, not fixed here.
        List<StatLabelListElement.Stat<?>> otherLooted = new ArrayList<>();
                otherLooted.add(StatLabelListElement.Stat
                        .builder()
                        .name("Coin Piles")
                        .description("Total Number of coin piles looted in the vault")
                        .value(() -> VaultExitContainerScreenData.getCoinPile(statCollector))
                        .valueFormatter(StatLabelElement.INTEGER_FORMATTER)
                        .iconItem(new ItemStack(ModBlocks.VAULT_GOLD, 64))
                        .nameOffset(Spatials.positionX(12))
                        .build());

                otherLooted.add(StatLabelListElement.Stat
                        .builder()
                        .name("Soul Shards")
                        .description("Total number of soul shards collected from entities")
                        .value(statCollector::getCollectedSoulShards)
                        .valueFormatter(StatLabelElement.INTEGER_FORMATTER)
                        .iconItem(new ItemStack(ModItems.SOUL_SHARD))
                        .nameOffset(Spatials.positionX(12))
                        .build());

                otherLooted.add(StatLabelListElement.Stat
                        .builder()
                        .name("Treasure Sand")
                        .description("Total number of treasure sand looted in the vault")
                        .value(() -> VaultExitContainerScreenData.getTreasureSand(statCollector))
                        .valueFormatter(StatLabelElement.INTEGER_FORMATTER)
                        .iconItem(new ItemStack(ModBlocks.TREASURE_SAND))
                        .nameOffset(Spatials.positionX(12))
                        .build());

                // This section is placed at a fixed y of 125 in the left column, below the chest
                // rows. Its height uses its own row count.
                addElement(StringStatDisplayElement.builder()
                        .position(Spatials.positionY(125).positionX(2))
                        .name("Other Loot")
                        .titleOffset(Spatials.positionY(6))
                        .width(160)
                        .height(10 + otherLooted.size() * 11)
                        .addStats(otherLooted)
                        .build());

                // --- RIGHT COLUMN (Mined Ores) ---

                Map<ResourceLocation, Integer> oresMined = new LinkedHashMap<>();
                // Holds per-block XP multipliers from the config. Blocks missing from it count as
                // 0 XP at 313.
                Map<ResourceLocation, Float> oreXpMap = ModConfigs.VAULT_STATS.getBlocksMined();

                // Copies the mined-block counts into a linked map in the collector's iteration
                // order. That order decides how rows with equal counts end up when the comparator
                // returns 0.
                Object2IntMap<ResourceLocation> minedBlocks = statCollector.getMinedBlocks();
                for (Object2IntMap.Entry<ResourceLocation> entry : minedBlocks.object2IntEntrySet()) {
                    ResourceLocation loc = entry.getKey();

                    // Coin piles and treasure sand are left out because they already have rows in
                    // Other Loot. The version test skips every entry when the snapshot is not
                    // newer than v1_32, which leaves only a "Total Ores" row of 0.
                    if (loc.m_135815_().equals("coin_pile") ||
                        loc.m_135815_().equals("treasure_sand") ||
                        !screenData.getSnapshot().getVersion().isNewerThan(Version.v1_32) ||
                        loc.m_135815_().equals("ore_wutodie") ||
                        loc.m_135815_().equals("ore_puffium")) {
                        continue;
                    }
                    
                    oresMined.put(loc, entry.getIntValue());
                }

                // The total counts only the entries kept above. It is computed before the loop at
                // 312 drops any entries, so it can include ores that get no row.
                int totalOres = oresMined.values().stream().mapToInt(Integer::intValue).sum();
                List<StatLabelListElement.Stat<?>> oreStats = new ArrayList<>();
                oreStats.add(StatLabelListElement.Stat
                        .builder()
                        .name("Total Ores")
                        .description("Total number of vault ores mined in the vault")
                        .value(totalOres)
                        .valueFormatter(StatLabelElement.INTEGER_FORMATTER)
                        .build());

                // Sort by amount descending, then by block name
                List<Map.Entry<ResourceLocation, Integer>> sortedOres = new ArrayList<>(oresMined.entrySet());
                // Sorts by amount, highest first. Ties are ordered by the registered block's name
                // string. If either block is missing from the registry, the comparator returns 0,
                // and because List.sort is stable, those ties keep their insertion order.
                sortedOres.sort((a, b) -> {
                    // Objects.equals compares the boxed counts by value; using == on Integer
                    // objects would fail for larger counts.
                    if (Objects.equals(a.getValue(), b.getValue())) {
                        var blockA = ForgeRegistries.BLOCKS.getValue(a.getKey());
                        var blockB = ForgeRegistries.BLOCKS.getValue(b.getKey());
                        if (blockA != null && blockB != null) {
                            String nameA = blockA.m_49954_().getString();
                            String nameB = blockB.m_49954_().getString();
                            return nameA.compareTo(nameB);
                        }
                        return 0;
                    }
                    return Integer.compare(b.getValue(), a.getValue());
                });

                for (Map.Entry<ResourceLocation, Integer> entry : sortedOres) {
                    ResourceLocation loc = entry.getKey();
                    int amount = entry.getValue();

                    // The same registry key is looked up as an item, for both the display name and
                    // the icon.
                    ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(loc));
                    // Entries whose stack matches this Items constant get no row.
                    if (stack.m_150930_(Items.f_41852_)) continue;
                    float xpMul = oreXpMap.getOrDefault(loc, 0.0f);

                    // The name is cleaned by removing " - Vault Stone" and every "Ore" substring
                    // without trimming. For example, "Gold Ore - Vault Stone" becomes "Gold " with
                    // the trailing space kept.
                    String itemName = stack.m_41786_().getString().replace(" - Vault Stone", "").replace("Ore", "");
                    List<String> oreDescription = new ArrayList<>();
                    // Gives the XP as multiplier times amount. For example, 2.5 * 7 = 17.5, which
                    // prints as "18".
                    oreDescription.add("XP Gained: " + String.format("%.0f", xpMul * amount));
                    ItemStack iconStack = new ItemStack(ForgeRegistries.ITEMS.getValue(loc));
                    if(!iconStack.m_150930_(Items.f_41852_)) {
                        iconStack.m_41784_().m_128359_("type", "vault_stone");
                        oreStats.add(StatLabelListElement.Stat
                                .builder()
                                .name(itemName)
                                .description(oreDescription)
                                .value(amount)
                                .valueFormatter(StatLabelElement.INTEGER_FORMATTER)
                                .iconItem(iconStack)
                                .nameOffset(Spatials.positionX(12))
                                .iconOffset(Spatials.positionX(0))
                                .build());
                    } else {
                        oreStats.add(StatLabelListElement.Stat
                                .builder()
                                .name(itemName)
                                .description(oreDescription)
                                .value(amount)
                                .valueFormatter(StatLabelElement.INTEGER_FORMATTER)
                                .build());
                    }
                    
                }

                int oreStatHeight = 10 + oreStats.size() * 11;

                // The right column starts at x 190, which is 30 px past the 160 px left column at
                // x 0 to 160 plus its 8 px offset, leaving room for the splitter.
                addElements(StringStatDisplayElement.builder()
                    .position(Spatials.positionY(7).positionX(190))
                    .icon(ScreenTextures.EMPTY)
                    .width(160)
                    .height(oreStatHeight)
                    .verticalGap(2)
                    .addStats(oreStats)
                    .build());

        // The splitter height follows the ore row count only, as 14 + 11 per row, so 4 ore rows
        // give 58 px, whatever the length of the left column.
        int lineHeight = oreStats.size() * 11;


        addElement(new NineSliceElement<>(
                Spatials
                        .positionXY(COLUMN_WIDTH + 10, 5)
                        .size(3, 14 + lineHeight),
                ScreenTextures.VAULT_EXIT_ELEMENT_VERTICAL_SPLITTER));
    }
}
