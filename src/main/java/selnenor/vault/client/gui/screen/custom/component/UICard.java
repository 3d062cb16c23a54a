/*
 * Draws a clickable card with a title, an optional subtitle, an optional row of item icons looked
 * up in the Forge item registry, and a right-aligned row of action icons. A click goes to the icon
 * under the mouse, or else to the card's own callback. A Builder collects the optional parts.
 * Height switches between two constants depending on whether any preview items exist, and render,
 * mouseClicked and getHeight all use that same test. render and mouseClicked compute icon
 * positions with identical arithmetic, so the two must change together.
 */
package selnenor.vault.client.gui.screen.custom.component;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.custom.UIColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Card component with title, optional subtitle, optional item preview, and optional action icons.
 * Supports variable height based on content.
 */
public class UICard implements UIComponent {

    private static final int BASE_HEIGHT = 44;
    /**
     * Used instead of BASE_HEIGHT whenever previewItems is non-empty, leaving room for the item
     * row drawn at y + 34.
     */
    private static final int HEIGHT_WITH_ITEMS = 56;
    private static final int RADIUS = 6;
    private static final int ICON_SIZE = 14;
    private static final int ICON_GAP = 6;
    private static final int ITEM_PREVIEW_SIZE = 16;
    private static final int MAX_PREVIEW_ITEMS = 5;

    private final String title;
    private final String subtitle;
    private final List<Action> actions;
    private final Runnable onClick;
    private final List<ResourceLocation> previewItems;
    private final int totalItemCount;
    /**
     * Index into actions of the icon under the mouse during the last render, or -1 when there is
     * none; render resets it before each scan.
     */
    private int hoveredActionIndex = -1;

    private UICard(Builder builder) {
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        // The card keeps the Builder's own list rather than a copy, so actions added to the same
        // Builder after build() also appear on this card.
        this.actions = builder.actions;
        this.onClick = builder.onClick;
        this.previewItems = builder.previewItems;
        this.totalItemCount = builder.totalItemCount;
    }

    @Override
    public void render(PoseStack poseStack, int x, int y, int width, int mouseX, int mouseY, Font font) {
        boolean hovered = UIColors.isInBounds(mouseX, mouseY, x, y, width, getHeight());
        boolean hasItems = !previewItems.isEmpty();

        // Background
        int bgColor = hovered ? 0xFF262523 : 0xFF212121;
        UIColors.drawRoundedRect(poseStack, x, y, width, getHeight(), RADIUS, bgColor);

        // Adjust text position based on whether we have items
        int textY = hasItems ? y + 6 : (subtitle != null ? y + 8 : y + getHeight() / 2 - 4);

        // Title
        font.m_92883_(poseStack, title, x + 10, textY, 0xFFE8E8E8);

        // Subtitle
        if (subtitle != null) {
            // Text placement has three cases. With items, the title sits at y + 6 and the subtitle
            // at y + 18, above the row at y + 34. With only a subtitle they sit at y + 8 and y +
            // 22. With neither, the title is centred at y + 44 / 2 - 4 = y + 18.
            int subtitleY = hasItems ? y + 18 : y + 22;
            font.m_92883_(poseStack, subtitle, x + 10, subtitleY, 0xFF888888);
        }

        // Item preview row
        if (hasItems) {
            // The row starts 10 pixels in, matching the text's left edge.
            renderItemPreview(poseStack, x + 10, y + 34, font);
        }

        // Action icons (right side, shifted up if items present)
        hoveredActionIndex = -1;
        // Icons are laid out right to left. The cursor starts 10 pixels from the right edge; for
        // each action from last to first it steps left by the icon size, draws, then steps left by
        // the gap. With width 200 and two actions, the last is drawn at x + 176 and the first at x
        // + 156.
        int iconX = x + width - 10;
        // Without items the icon is centred on the 44-pixel height at y + 22 - 7 = y + 15; with
        // items it moves up to y + 12, clear of the preview row.
        int iconY = hasItems ? y + 12 : y + getHeight() / 2 - ICON_SIZE / 2;
        for (int i = actions.size() - 1; i >= 0; i--) {
            Action action = actions.get(i);
            iconX -= ICON_SIZE;

            // The hit box is padded by 2 pixels on each side, so an 18-by-18 area counts for a
            // 14-pixel icon. mouseClicked uses the same padding.
            boolean iconHovered = UIColors.isInBounds(mouseX, mouseY, iconX - 2, iconY - 2, ICON_SIZE + 4, ICON_SIZE + 4);
            if (iconHovered) {
                hoveredActionIndex = i;
            }

            int iconColor = iconHovered ? action.hoverColor : 0xFF888888;
            UIColors.drawIcon(poseStack, action.icon, iconX, iconY, ICON_SIZE, iconColor);

            iconX -= ICON_GAP;
        }
    }

    private void renderItemPreview(PoseStack poseStack, int x, int y, Font font) {
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        // No more than five icons are drawn however long the list is; this matters for the Set
        // overload of itemPreview, which copies every entry.
        int count = Math.min(previewItems.size(), MAX_PREVIEW_ITEMS);

        for (int i = 0; i < count; i++) {
            ResourceLocation itemId = previewItems.get(i);
            // A null lookup skips only the drawing; the slot index i still advances, so the
            // following icons keep their positions.
            Item item = ForgeRegistries.ITEMS.getValue(itemId);
            if (item != null) {
                ItemStack stack = new ItemStack(item);
                try {
                    // Icons are spaced 18 pixels apart. An exception thrown while drawing one
                    // stack is swallowed, so the rest of the row still renders.
                    itemRenderer.m_115123_(stack, x + i * 18, y);
                } catch (Exception ignored) {
                    // Skip items that fail to render
                }
            }
        }

        // Show "+N" if there are more items
        if (totalItemCount > MAX_PREVIEW_ITEMS) {
            // The overflow count comes from totalItemCount, not the list size. With 8 items in
            // total, the row shows five icons and then "+3" at x + 5 * 18 + 4 = x + 94.
            String moreText = "+" + (totalItemCount - MAX_PREVIEW_ITEMS);
            font.m_92883_(poseStack, moreText, x + count * 18 + 4, y + 4, 0xFF888888);
        }
    }

    @Override
    public boolean mouseClicked(int x, int y, int width, double mouseX, double mouseY, int button) {
        // Clicks outside report unhandled; every click inside reports handled, even when no
        // callback is set.
        if (!UIColors.isInBounds(mouseX, mouseY, x, y, width, getHeight())) {
            return false;
        }

        // Check action icons
        boolean hasItems = !previewItems.isEmpty();
        int iconX = x + width - 10;
        int iconY = hasItems ? y + 12 : y + getHeight() / 2 - ICON_SIZE / 2;
        for (int i = actions.size() - 1; i >= 0; i--) {
            Action action = actions.get(i);
            iconX -= ICON_SIZE;

            // An icon click runs only that action, never the card's onClick, and still counts as
            // handled when the action has no callback.
            if (UIColors.isInBounds(mouseX, mouseY, iconX - 2, iconY - 2, ICON_SIZE + 4, ICON_SIZE + 4)) {
                if (action.onClick != null) {
                    action.onClick.run();
                }
                return true;
            }

            iconX -= ICON_GAP;
        }

        // Card click
        if (onClick != null) {
            onClick.run();
        }
        return true;
    }

    @Override
    public int getHeight() {
        // Chosen by whether the preview list is empty, the same test render and mouseClicked use
        // to place the text and icons.
        return previewItems.isEmpty() ? BASE_HEIGHT : HEIGHT_WITH_ITEMS;
    }

    /**
     * Builder for creating cards with optional elements.
     */
    public static Builder builder(String title) {
        return new Builder(title);
    }

    public static class Builder {
        private final String title;
        private String subtitle = null;
        private final List<Action> actions = new ArrayList<>();
        private Runnable onClick = null;
        private List<ResourceLocation> previewItems = new ArrayList<>();
        private int totalItemCount = 0;

        public Builder(String title) {
            this.title = title;
        }

        public Builder subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder onClick(Runnable onClick) {
            this.onClick = onClick;
            return this;
        }

        public Builder itemPreview(Set<ResourceLocation> items) {
            // Copies every entry of the set in its iteration order and records its size as the
            // total, so the "+N" label counts whatever the five-icon row leaves out.
            this.previewItems = new ArrayList<>(items);
            this.totalItemCount = items.size();
            return this;
        }

        public Builder itemPreview(List<ResourceLocation> items, int totalCount) {
            // Keeps at most the first five ids but takes the caller's totalCount as the total. A
            // list of 3 with totalCount 20 shows three icons followed by "+15".
            this.previewItems = new ArrayList<>(items.subList(0, Math.min(items.size(), MAX_PREVIEW_ITEMS)));
            this.totalItemCount = totalCount;
            return this;
        }

        public Builder action(UIColors.IconType icon, Runnable onClick) {
            // Actions are drawn right to left, so the first one added ends up leftmost.
            this.actions.add(new Action(icon, onClick, 0xFFFFC526));
            return this;
        }

        public Builder action(UIColors.IconType icon, Runnable onClick, int hoverColor) {
            this.actions.add(new Action(icon, onClick, hoverColor));
            return this;
        }

        public Builder deleteAction(Runnable onClick) {
            this.actions.add(new Action(UIColors.IconType.DELETE, onClick, 0xFFE74C3C));
            return this;
        }

        public Builder shareAction(Runnable onClick) {
            this.actions.add(new Action(UIColors.IconType.SHARE, onClick, 0xFFFFC526));
            return this;
        }

        public Builder navigateAction(Runnable onClick) {
            this.actions.add(new Action(UIColors.IconType.NAVIGATE, onClick, 0xFFFFC526));
            return this;
        }

        public UICard build() {
            return new UICard(this);
        }
    }

    private static class Action {
        final UIColors.IconType icon;
        final Runnable onClick;
        final int hoverColor;

        /**
         * onClick may be null; mouseClicked checks for this and still consumes the click.
         */
        Action(UIColors.IconType icon, @Nullable Runnable onClick, int hoverColor) {
            this.icon = icon;
            this.onClick = onClick;
            this.hoverColor = hoverColor;
        }
    }
}
