package selnenor.vault.integration.jei.lootinfo;

import selnenor.vault.core.world.loot.LootSources;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Builds the pages of one loot-info group: each source of the group, by name, cut into pages of
 * the items it can give at any level or tier.
 */
public final class LootInfoFactory {

    /** Five rows of nine items fit under the source's row. */
    public static final int ITEMS_PER_PAGE = 5 * 9;

    private LootInfoFactory() {
    }

    public static List<LootInfoPage> create(ResourceLocation groupId) {
        final List<LootInfoPage> pages = new ArrayList<>();
        final LootSources.Group group = LootInfoGroupDefinitionRegistry.groupOf(groupId).orElse(null);
        if (group == null) {
            return pages;
        }

        final List<LootSources.Source> sources = new ArrayList<>(LootSources.sources());
        sources.removeIf(source -> source.group() != group);
        sources.sort(Comparator.comparing(source -> source.name().getString()));

        for (LootSources.Source source : sources) {
            final List<Item> items = List.copyOf(LootSources.itemsOf(source));
            // A source that gives nothing gets no page.
            for (int index = 0; index < items.size(); index += ITEMS_PER_PAGE) {
                pages.add(new LootInfoPage(source,
                        List.copyOf(items.subList(index, Math.min(items.size(), index + ITEMS_PER_PAGE)))));
            }
        }
        return pages;
    }
}
