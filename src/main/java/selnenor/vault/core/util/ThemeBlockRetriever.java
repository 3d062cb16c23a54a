/*
 * Decides whether a dropped item should be voided by checking it against the blocks that a vault
 * theme's templates can place. shouldVoidItem first rules out empty input, the player's blacklist
 * and disallowed the_vault ids, then asks getBlocksForTheme. getBlocksForTheme builds each theme's
 * list once and keeps it in CACHE. To build a list, the code walks the start, room and tunnel
 * pools of a ClassicVaultTheme, and generateRooms gathers the filtered blocks produced by weighted
 * tile processors.
 */
package selnenor.vault.core.util;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.PaletteKey;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.generator.theme.ClassicVaultTheme;
import selnenor.vault.core.world.generator.theme.Theme;
import selnenor.vault.core.world.processor.Palette;
import selnenor.vault.core.world.processor.tile.WeightedTileProcessor;
import selnenor.vault.core.world.template.data.TemplatePool;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.VoidStoneBlacklistData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;

public class ThemeBlockRetriever {

    public static final Map<ResourceLocation, List<ResourceLocation>> CACHE = new ConcurrentHashMap<>();


    public static List<ResourceLocation> getBlocksForTheme(ResourceLocation themeId) {
        // computeIfAbsent runs buildBlocksForTheme only for a theme id not yet stored, and nothing
        // here removes entries, so every result is kept, an empty one included.
        return CACHE.computeIfAbsent(themeId, ThemeBlockRetriever::buildBlocksForTheme);
    }

    private static List<ResourceLocation> buildBlocksForTheme(ResourceLocation themeId) {
        if (CACHE.containsKey(themeId)) {
            return CACHE.get(themeId);
        }

        ThemeKey themeKey = VaultRegistry.THEME.getKey(themeId);
        Theme theme = themeKey.get(Version.latest());
        // Themes that are not a ClassicVaultTheme yield an empty list, so for them only the
        // configured custom-room items can be voided.
        if (theme instanceof ClassicVaultTheme classicVaultTheme) {
            // LinkedHashSet drops repeats across the three pools while keeping first-seen order,
            // and List.copyOf returns an unmodifiable copy.
            Set<ResourceLocation> blocks = new LinkedHashSet<>();
            TemplatePool starts = classicVaultTheme.getStarts().get(Version.latest());
            TemplatePool rooms = classicVaultTheme.getRooms().get(Version.latest());
            TemplatePool tunnels = classicVaultTheme.getTunnels().get(Version.latest());

            if (starts != null) generateRooms(starts, blocks);
            if (rooms != null) generateRooms(rooms, blocks);
            if (tunnels != null) generateRooms(tunnels, blocks);

            return List.copyOf(blocks);
        }

        return List.of();
    }

    public static boolean allowVaultBlock(@Nullable ResourceLocation regName) {
        // A missing id is allowed, and so is any id whose m_135827_ is not "the_vault".
        if (regName == null) {
            return true;
        }
        if (!regName.m_135827_().equals("the_vault")) {
            return true;
        }

        String name = regName.toString();
        // Within the_vault, the full id must contain one of four names or be listed in the
        // VOID_CRUCIBLE allowed blocks; for example, an id containing "idona" passes without any
        // config entry.
        return name.contains("velara")
                || name.contains("tenos")
                || name.contains("wendarr")
                || name.contains("idona")
                || ModConfigs.VOID_CRUCIBLE.getAllowedBlocks().contains(regName);
    }

    private static void generateRooms(TemplatePool rooms, Set<ResourceLocation> blocks) {
        List<PaletteKey> palettes = new ArrayList<>();
        rooms.iterate(template -> {
            template.getPalettes().forEach(palettes::add);
            return true;
        });

        if (palettes.isEmpty()) return;

        palettes.forEach(paletteKey -> {
            Palette palette = paletteKey.get(Version.latest());
            // Only WeightedTileProcessor outputs are examined, and weights are ignored, so any
            // tile with an entry counts, even one of weight zero.
            palette.getTileProcessors().forEach(tileProcessor -> {
                if (tileProcessor instanceof WeightedTileProcessor weightedTileProcessor) {
                    WeightedList<PartialTile> partialTileWeightedList = weightedTileProcessor.getOutput();
                    partialTileWeightedList.forEach((tile, weight) -> {
                        // Tiles whose block asWhole is empty are skipped. Other blocks are dropped
                        // when m_49966_().m_60795_() holds, when m_5456_ has no creative tabs,
                        // when they are a LightBlock, or when allowVaultBlock rejects their id.
                        tile.getState().getBlock().asWhole().ifPresent(block -> {
                            if (block.m_49966_().m_60795_()) {
                                return;
                            }
                            // means item wont have a tab
                            if (block.m_5456_().getCreativeTabs().isEmpty()) {
                                return;
                            }
                            if (blocks.contains(block.getRegistryName())) {
                                return;
                            }
                            if (block instanceof LightBlock) {
                                return;
                            }
                            if (block.getRegistryName() != null && !allowVaultBlock(block.getRegistryName())) {
                                return;
                            }

                            blocks.add(block.getRegistryName());
                        });
                    });
                }
            });
        });

    }

    public static boolean shouldVoidItem(ServerPlayer player, ItemEntity itemEntity, ServerLevel world, ResourceLocation theme) {
        // Returns false early for a missing entity, a stack for which m_41619_ holds, a null or
        // empty theme id, or an item with no registry name.
        if (itemEntity == null || itemEntity.m_32055_().m_41619_()) {
            return false;
        }
        if (theme == null || theme.toString().isEmpty()) {
            return false;
        }

        ItemStack stack = itemEntity.m_32055_();
        if (stack.m_41619_() || stack.m_41720_().getRegistryName() == null) {
            return false;
        }

        VoidStoneBlacklistData data = VoidStoneBlacklistData.get(world);
        // The blacklist belongs to each player and is read from VoidStoneBlacklistData for this
        // world; items on it are kept, not voided.
        List<ResourceLocation> blacklist = data.getInventory(player).getBlacklist();
        ResourceLocation itemId = stack.m_41720_().getRegistryName();

        if (itemId != null) {
            if (blacklist.contains(itemId)) return false;

            // Special case for anvil which is BlockItem
            if (stack.m_41720_() instanceof BlockItem blockItem) {
                if (blockItem.m_40614_() instanceof AnvilBlock) {
                    if (blacklist.contains(Blocks.f_50322_.getRegistryName())) return false;
                }
            }
        }


        // Items from the_vault outside the allowed names are never voided, even if a theme would
        // place them.
        if (!allowVaultBlock(stack.m_41720_().getRegistryName())) {
            return false;
        }

        List<ResourceLocation> themes = ThemeBlockRetriever.getBlocksForTheme(theme);
        List<ResourceLocation> specialRooms = ModConfigs.VOID_CRUCIBLE_CUSTOM_ROOMS.getAllItems();
        // The item is voided only if it is one of the theme's blocks or among the configured
        // custom-room items.
        return themes.contains(stack.m_41720_().getRegistryName()) || specialRooms.contains(stack.m_41720_().getRegistryName());
    }


}
