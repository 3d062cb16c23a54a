/*
 * Builds preconfigured toggle buttons and plain nine-slice buttons for an element screen, plus
 * static layout strategies and tooltip lists to pass into them. Each create method funnels into
 * its widest overload. That overload places the button at x and y with the given or default size,
 * and wraps it in a private subclass that can draw a 16-pixel icon and a hover tooltip. It applies
 * the optional disabled supplier and layout only when they are non-null. Tooltips turns strings
 * into the Component lists those subclasses expect, and Layouts returns lambdas that move a widget
 * relative to the screen's size.
 */
package selnenor.vault.util;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.DropdownElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement.NineSliceButtonTextures;
import selnenor.vault.client.gui.framework.element.ToggleButtonElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;
import selnenor.vault.client.gui.framework.element.spi.ITooltipElement;
import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class for reusable GUI components such as buttons with tooltips and icons,
 * common layout strategies and tooltip builders.
 */
public class GuiHelper {

    // Default sizes and spacing constants
    public static final int DEFAULT_WIDGET_WIDTH = 150;

    /**
     * With the fixed 16-pixel icon height in the render methods, a default-height button leaves
     * (20 - 16) / 2 = 2 pixels above the icon.
     */
    public static final int DEFAULT_WIDGET_HEIGHT = 20;

    /**
     * Both render methods use a literal 4 for the icon's left inset instead of reading this value,
     * so changing it does not move icons.
     */
    public static final int DEFAULT_PADDING = 4;

    /**
     * Icon width, height and centering also use a literal 16, so changing this constant alone does
     * not resize icons.
     */
    public static final int DEFAULT_ICON_SIZE = 16;

    public static final int ICON_TEXT_SPACING = 4;

    private final AbstractElementScreen screen;

    public GuiHelper(AbstractElementScreen screen) {
        this.screen = screen;
    }

    // Toggle Button Creation
    public ToggleButtonElement createToggleButton(int x, int y, String label, Supplier<String> valueGetter, Runnable onClick) {
        // Uses DEFAULT_WIDGET_WIDTH by DEFAULT_WIDGET_HEIGHT and passes null for tooltip, disabled
        // condition, icon and layout, so the button gets none of them.
        return createToggleButton(x, y, DEFAULT_WIDGET_WIDTH, DEFAULT_WIDGET_HEIGHT, label, valueGetter, onClick, null, null, null, null);
    }

    public ToggleButtonElement createToggleButton(int x, int y, int width, int height, String label, Supplier<String> valueGetter, Runnable onClick) {
        return createToggleButton(x, y, width, height, label, valueGetter, onClick, null, null, null, null);
    }

    /**
     * This overload and the next two differ only in the type of their last parameter. A call with
     * a bare null there is ambiguous to the compiler and needs a cast to pick the tooltip,
     * disabled-condition or icon form.
     */
    public ToggleButtonElement createToggleButton(int x, int y, String label, Supplier<String> valueGetter, Runnable onClick, @Nullable List<Component> tooltip) {
        return createToggleButton(x, y, DEFAULT_WIDGET_WIDTH, DEFAULT_WIDGET_HEIGHT, label, valueGetter, onClick, tooltip, null, null, null);
    }

    public ToggleButtonElement createToggleButton(int x, int y, String label, Supplier<String> valueGetter, Runnable onClick, @Nullable Supplier<Boolean> disabledCondition) {
        return createToggleButton(x, y, DEFAULT_WIDGET_WIDTH, DEFAULT_WIDGET_HEIGHT, label, valueGetter, onClick, null, disabledCondition, null, null);
    }

    public ToggleButtonElement createToggleButton(int x, int y, String label, Supplier<String> valueGetter, Runnable onClick, @Nullable TextureAtlasRegion icon) {
        return createToggleButton(x, y, DEFAULT_WIDGET_WIDTH, DEFAULT_WIDGET_HEIGHT, label, valueGetter, onClick, null, null, icon, null);
    }

    /**
     * The label string is wrapped once in a TextComponent, but valueGetter is kept and read on
     * every label render. The disabled supplier and layout are applied after construction and only
     * when non-null, so null leaves ToggleButtonElement's own behaviour in place.
     */
    public ToggleButtonElement createToggleButton(int x, int y, int width, int height, String label, Supplier<String> valueGetter, Runnable onClick, @Nullable List<Component> tooltip, @Nullable Supplier<Boolean> disabledCondition, @Nullable TextureAtlasRegion icon, @Nullable ILayoutStrategy layoutStrategy) {
        var button = new ToggleButtonWithTooltip(
            Spatials.positionXY(x, y).size(width, height),
            new TextComponent(label),
            valueGetter,
            onClick,
            tooltip,
            icon
        );

        if (disabledCondition != null) {
            button.setDisabled(disabledCondition);
        }

        if (layoutStrategy != null) {
            button.layout(layoutStrategy);
        }

        return button;
    }

    // Simple Button Creation
    public NineSliceButtonElement<?> createSimpleButton(int x, int y, String label, Runnable onClick, @Nullable List<Component> tooltip, @Nullable Supplier<Boolean> disabledCondition, @Nullable TextureAtlasRegion icon, @Nullable ILayoutStrategy layoutStrategy) {
        // Fills in DEFAULT_WIDGET_WIDTH by DEFAULT_WIDGET_HEIGHT and forwards every other argument
        // unchanged.
        return createSimpleButton(x, y, DEFAULT_WIDGET_WIDTH, DEFAULT_WIDGET_HEIGHT, label, onClick, tooltip, disabledCondition, icon, layoutStrategy);
    }

    public NineSliceButtonElement<?> createSimpleButton(int x, int y, int width, int height, String label, Runnable onClick, @Nullable List<Component> tooltip, @Nullable Supplier<Boolean> disabledCondition, @Nullable TextureAtlasRegion icon, @Nullable ILayoutStrategy layoutStrategy) {
        // Always uses ScreenTextures.BUTTON_EMPTY_TEXTURES. The label is fixed at creation, unlike
        // the toggle button, whose suffix comes from a supplier.
        var button = new SimpleButtonWithTooltip(
            Spatials.positionXY(x, y).size(width, height),
            ScreenTextures.BUTTON_EMPTY_TEXTURES,
            onClick,
            new TextComponent(label),
            tooltip,
            icon
        );

        if (disabledCondition != null) {
            button.setDisabled(disabledCondition);
        }

        if (layoutStrategy != null) {
            button.layout(layoutStrategy);
        }

        return button;
    }

    // Common Layout Patterns
    public static class Layouts {
        /**
         * Center horizontally at a specific Y position
         */
        public static ILayoutStrategy centeredHorizontally(int yOffset) {
            // A 320-wide screen and a 150-wide widget give 160 - 75 = 85. Integer division drops
            // halves, so a 151-wide widget also gives 85. yOffset is passed unchanged as the Y
            // argument rather than added to a centered value.
            return (screen, gui, parent, world) -> {
                world.translateXY(
                    screen.width() / 2 - world.width() / 2,
                    yOffset
                );
            };
        }

        /**
         * Center both horizontally and vertically
         */
        public static ILayoutStrategy centered() {
            // The same half-screen minus half-widget rule holds on both axes. A 320 by 240 screen
            // with a 150 by 20 widget gives (85, 110).
            return (screen, gui, parent, world) -> {
                world.translateXY(
                    screen.width() / 2 - world.width() / 2,
                    screen.height() / 2 - world.height() / 2
                );
            };
        }

        /**
         * Center horizontally with an X offset
         */
        public static ILayoutStrategy centeredWithOffset(int xOffset, int yOffset) {
            // xOffset is added after centering, so an xOffset of -80 in the 320 and 150 example
            // gives 5. yOffset again goes through unchanged.
            return (screen, gui, parent, world) -> {
                world.translateXY(
                    screen.width() / 2 - world.width() / 2 + xOffset,
                    yOffset
                );
            };
        }
    }

    // Tooltip Helper
    public static class Tooltips {
        public static List<Component> create(String... lines) {
            // One TextComponent per string, in argument order. With no arguments the list is
            // empty, which the button subclasses treat as having no tooltip.
            List<Component> tooltip = new ArrayList<>();
            for (String line : lines) {
                tooltip.add(new TextComponent(line));
            }
            return tooltip;
        }

        public static List<Component> createTranslatable(String... keys) {
            // Works like create, but each key becomes a TranslatableComponent, so the text comes
            // from the key when shown rather than from the string itself.
            List<Component> tooltip = new ArrayList<>();
            for (String key : keys) {
                tooltip.add(new TranslatableComponent(key));
            }
            return tooltip;
        }
    }

    // Inner class for ToggleButton with tooltip support
    private static class ToggleButtonWithTooltip extends ToggleButtonElement {
        /**
         * May be null. Both null and an empty list suppress the tooltip in renderTooltip.
         */
        private final List<Component> tooltip;
        /**
         * May be null, in which case render draws no icon.
         */
        private final TextureAtlasRegion icon;

        public ToggleButtonWithTooltip(ISpatial spatial, Component title, Supplier<String> append, Runnable onClick, @Nullable List<Component> tooltip, @Nullable TextureAtlasRegion icon) {
            super(spatial, title, append, onClick);
            this.tooltip = tooltip;
            this.icon = icon;
        }

        @Override
        public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            // super.render runs first, and the icon is then blitted one z level above the button
            // so it sits on top.
            super.render(renderer, poseStack, mouseX, mouseY, partialTick);
            if (icon != null && isVisible()) {
                int iconX = this.getWorldSpatial().x() + 4;
                // The icon is centered vertically: a 20-high button puts it at y + 2. A button
                // shorter than 16 gives a negative offset, so a height of 10 starts the icon 3
                // pixels above the top edge.
                int iconY = this.getWorldSpatial().y() + (this.getWorldSpatial().height() - 16) / 2;
                icon.blit(poseStack, iconX, iconY, this.getWorldSpatial().z() + 1, 16, 16);
            }
        }

        @Override
        protected void renderLabel(IElementRenderer renderer, PoseStack poseStack, int x, int y, int z, int width) {
            // The label is rebuilt on every call from the title's m_6881_ result, with m_130946_
            // applied to ": " and then to append.get(). The shown value therefore follows the
            // supplier without recreating the button.
            final Component label = component.get().m_6881_().m_130946_(": ").m_130946_(append.get());
            this.labelTextStyle.textBorder().render(renderer, poseStack, label, this.labelTextStyle.textWrap(), this.labelTextStyle.textAlign(), x, y, z, width);
        }

        @Override
        public boolean renderTooltip(ITooltipRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY) {
            // All four checks must hold. The tooltip opens to the right of the cursor, and true is
            // returned only when it has been drawn.
            if (this.tooltip != null && !this.tooltip.isEmpty() && this.isVisible() && this.containsMouse(mouseX, mouseY)) {
                renderer.renderComponentTooltip(poseStack, this.tooltip, mouseX, mouseY, TooltipDirection.RIGHT);
                return true;
            }
            return false;
        }
    }

    // Inner class for SimpleButton with tooltip support
    private static class SimpleButtonWithTooltip extends NineSliceButtonElement<SimpleButtonWithTooltip> implements ITooltipElement {
        private final List<Component> tooltip;
        private final TextureAtlasRegion icon;

        public SimpleButtonWithTooltip(ISpatial spatial, NineSliceButtonTextures textures, Runnable onClick, Component label, @Nullable List<Component> tooltip, @Nullable TextureAtlasRegion icon) {
            super(spatial, textures, onClick);
            // The label supplier always returns the Component captured here, centered, with a
            // shadow taken from the text color.
            this.label(() -> label, LabelTextStyle.shadowFromTextColor().center());
            this.tooltip = tooltip;
            this.icon = icon;
        }

        @Override
        public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            super.render(renderer, poseStack, mouseX, mouseY, partialTick);
            // Same icon placement as the toggle button: 4 pixels in from the left, centered
            // vertically, one z level above.
            if (icon != null && isVisible()) {
                int iconX = this.getWorldSpatial().x() + 4;
                int iconY = this.getWorldSpatial().y() + (this.getWorldSpatial().height() - 16) / 2;
                icon.blit(poseStack, iconX, iconY, this.getWorldSpatial().z() + 1, 16, 16);
            }
        }

        @Override
        protected void renderLabel(IElementRenderer renderer, PoseStack poseStack, int x, int y, int z, int width) {
            // Draws component.get() on its own, without the ": " suffix that the toggle variant
            // adds.
            this.labelTextStyle.textBorder().render(renderer, poseStack, this.component.get(), this.labelTextStyle.textWrap(), this.labelTextStyle.textAlign(), x, y, z, width);
        }

        @Override
        public boolean renderTooltip(ITooltipRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY) {
            // Same rule as the toggle variant: only a non-empty tooltip on a visible button under
            // the cursor is drawn, and only then is true returned.
            if (this.tooltip != null && !this.tooltip.isEmpty() && this.isVisible() && this.containsMouse(mouseX, mouseY)) {
                renderer.renderComponentTooltip(poseStack, this.tooltip, mouseX, mouseY, TooltipDirection.RIGHT);
                return true;
            }
            return false;
        }
    }

    // Inner class for Dropdown with tooltip support
    private static class DropdownWithTooltip extends DropdownElement<DropdownWithTooltip> implements ITooltipElement {
        /**
         * May be null, with the same null-or-empty rule as the button tooltips.
         */
        private final List<Component> tooltip;

        public DropdownWithTooltip(ISpatial spatial, List<String> options, Consumer<String> onSelect, @Nullable List<Component> tooltip) {
            // Options and the select callback go straight to DropdownElement. Only the tooltip is
            // kept here.
            super(spatial, options, onSelect);
            this.tooltip = tooltip;
        }

        @Override
        public boolean renderTooltip(ITooltipRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY) {
            if (this.tooltip != null && !this.tooltip.isEmpty() && this.isVisible() && this.containsMouse(mouseX, mouseY)) {
                renderer.renderComponentTooltip(poseStack, this.tooltip, mouseX, mouseY, TooltipDirection.RIGHT);
                return true;
            }
            return false;
        }
    }
}
