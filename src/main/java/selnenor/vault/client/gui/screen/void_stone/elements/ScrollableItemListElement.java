/*
 * Builds a scrolling grid of 16x16 item cells, once, in the constructor, from a map of registry
 * names to blacklist flags. Each name is looked up in the Forge item registry. Names with no item,
 * or that resolve to the one Items constant checked below, are skipped. Every other entry becomes
 * a ClickableItemStackDisplayElement that shares the one click callback and carries a tooltip of
 * its name. Cells are placed in the map's iteration order.
 */
package selnenor.vault.client.gui.screen.void_stone.elements;

import selnenor.vault.client.gui.framework.element.VerticalScrollClipContainer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public class ScrollableItemListElement extends VerticalScrollClipContainer<ScrollableItemListElement> {
    /**
     * Only read while the constructor builds the cells; nothing in this class rebuilds the grid
     * from it later.
     */
    private final Map<ResourceLocation, Boolean> items;

    public ScrollableItemListElement(ISpatial spatial, Map<ResourceLocation, Boolean> items, Function<ResourceLocation, Boolean> onItemClick) {
        super(spatial);
        this.items = items;

        int x = 0;
        int y = 0;
        for (Map.Entry<ResourceLocation, Boolean> entry : items.entrySet()) {
            ResourceLocation item = entry.getKey();
            Boolean isBlacklisted = entry.getValue();

            Item asItem = ForgeRegistries.ITEMS.getValue(item);
            // A skipped entry leaves x and y untouched, so it leaves no gap in the grid.
            if (asItem == null || asItem == Items.f_41852_) continue;

            // The tooltip lambda splits the item's name into pieces at most 140 wide. Each piece
            // is rebuilt as a plain TextComponent from its string, so the name's styling is not
            // kept.
            ClickableItemStackDisplayElement<?> element = new ClickableItemStackDisplayElement<>(
                    Spatials.positionXY(x, y).size(16, 16),
                    new ItemStack(asItem),
                    isBlacklisted,
                    onItemClick
            ).tooltip(Tooltips.multi(() ->
                    Minecraft.m_91087_().f_91062_.m_92865_()
                            .m_92414_(asItem.m_7626_(new ItemStack(asItem)), 140, Style.f_131099_).stream()
                            .map(formattedText -> (Component) new TextComponent(formattedText.getString())).toList()
            ));
            // After a cell is placed, the next one wraps to a new row when its right edge
            // (x + 18 + 16) would exceed the inner width. With innerWidth 100, cells sit at
            // x 0, 18, ..., 72, and the next row starts 18 lower.
            addElement(element);

            // -- Next position --

            if ((x + 18 + 16) > this.innerWidth()) {
                x = 0;
                y += 18;
                continue;
            }

            // Cells are 16 wide, and both columns and rows advance by 18, which leaves 2 pixels
            // between neighbouring cells.
            x += 18;
        }
    }
}
