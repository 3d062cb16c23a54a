/*
 * Draws a column of stat rows and maps mouse positions back to rows. Each row starts at the
 * element's world y plus its index times the row step, which is the row height plus the vertical
 * gap. An atlas icon wins over an item icon, the name sits at its own offset, and the formatted
 * value is right-aligned to the element's right edge with the optional middle text just to its
 * left. Values are pulled from each stat's supplier on every draw, so a row follows live data.
 * Tooltips and clicks share one hit test, so both agree on which row is under the mouse.
 */
package selnenor.vault.client.gui.screen.summary.element;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.TextBorder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

/**
 * A column of stat rows: an optional icon, the stat name, and the formatted value at the right
 * edge. Each row is 11 pixels tall plus the vertical gap. Hovering a row shows its description;
 * clicking it runs the row's click action.
 */
public class StatLabelListElement<E extends StatLabelListElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement, IGuiEventElement {
    /**
     * Fixed row height in pixels. The vertical gap is added on top, so a gap of 3 gives a 14 pixel
     * step between row tops.
     */
    public static final int ROW_HEIGHT = 11;

    /**
     * Immutable copy taken at construction, so adding stats to the builder afterwards does not
     * change an element already built.
     */
    private final List<Stat<?>> stats;
    private final TextColor textColor;
    private final int verticalGap;
    private boolean visible = true;

    protected StatLabelListElement(ISpatial spatial, List<Stat<?>> stats, TextColor textColor, int verticalGap) {
        super(spatial);
        // List.copyOf rejects null entries, so a null stat fails here rather than during drawing.
        this.stats = List.copyOf(stats);
        this.textColor = textColor;
        this.verticalGap = verticalGap;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Stat<?>> getStats() {
        return this.stats;
    }

    private int rowStep() {
        // The gap sits below each row, so row i starts at y + i * step.
        return ROW_HEIGHT + this.verticalGap;
    }

    /** The row under the given point, or -1. */
    private int rowAt(double mouseX, double mouseY) {
        // Points left of, right of or above the element hit no row. There is no bottom-edge test
        // here; the row count check below bounds the list instead.
        if (mouseX < this.worldSpatial.x() || mouseX >= this.worldSpatial.x() + this.worldSpatial.width() || mouseY < this.worldSpatial.y()) {
            return -1;
        }
        // Integer division assigns the gap below a row to that row. With an 11 pixel row and a 3
        // pixel gap, a point 30 pixels below the top gives 30 / 14 = 2, the third row.
        int row = (int) ((mouseY - this.worldSpatial.y()) / this.rowStep());
        // An index past the last stat means the point is below the list.
        return row < this.stats.size() ? row : -1;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        Font font = TextBorder.DEFAULT_FONT.get();
        // A null colour falls back to 0.
        int color = this.textColor == null ? 0 : this.textColor.m_131265_();
        int x = this.worldSpatial.x();
        // Icons are drawn at z + 1 and text at z + 2, so text lays over the icon of the same row.
        int z = this.worldSpatial.z();
        int right = x + this.worldSpatial.width();

        for (int i = 0; i < this.stats.size(); i++) {
            Stat<?> stat = this.stats.get(i);
            int y = this.worldSpatial.y() + i * this.rowStep();
            // An atlas icon takes priority; the item is drawn only when no atlas region is set.
            if (stat.iconAtlas != null) {
                renderer.render(stat.iconAtlas, poseStack, x + stat.iconOffset.x(), y + stat.iconOffset.y(), z + 1);
            } else if (stat.iconItem != null && !stat.iconItem.m_41619_()) {
                // Items are drawn at 2/3 size so they fit the 11 pixel row.
                PoseStack viewStack = RenderSystem.m_157191_();
                viewStack.m_85836_();
                viewStack.m_166854_(poseStack.m_85850_().m_85861_());
                // The item sits one pixel higher than an atlas icon at the same offset.
                viewStack.m_85837_(x + stat.iconOffset.x(), y + stat.iconOffset.y() - 1, z + 1);
                // A standard 16 pixel item drawn at 0.66 comes out at about 10.6 pixels, inside
                // the 11 pixel row.
                viewStack.m_85841_(0.66F, 0.66F, 1.0F);
                RenderSystem.m_157182_();
                Minecraft.m_91087_().m_91291_().m_115123_(stat.iconItem, 0, 0);
                viewStack.m_85849_();
                RenderSystem.m_157182_();
            }

            // Only the name uses nameOffset; the value and middle text always sit at y + 1.
            renderer.renderPlain(new TextComponent(stat.name).m_7532_(), font, poseStack, x + stat.nameOffset.x(), y + stat.nameOffset.y() + 1, z + 2, color);
            String middle = stat.middle;
            String value = stat.formattedValue();
            int valueWidth = font.m_92895_(value);
            // The value is right-aligned: with the right edge at 200 and a value 20 pixels wide,
            // the value starts at 180.
            renderer.renderPlain(new TextComponent(value).m_7532_(), font, poseStack, right - valueWidth, y + 1, z + 2, color);
            if (middle != null && !middle.isEmpty()) {
                int middleWidth = font.m_92895_(middle);
                // The middle text ends 4 pixels before the value. Continuing the example, a 30
                // pixel middle text starts at 200 - 20 - 4 - 30 = 146. An empty or null middle
                // draws nothing.
                renderer.renderPlain(new TextComponent(middle).m_7532_(), font, poseStack, right - valueWidth - 4 - middleWidth, y + 1, z + 2, color);
            }
        }
    }

    @Override
    public boolean onHoverTooltip(ITooltipRenderer tooltipRenderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, TooltipFlag tooltipFlag) {
        // Uses the same hit test as clicks, so hovering and clicking agree on the row.
        int row = this.rowAt(mouseX, mouseY);
        if (row < 0) {
            return false;
        }
        List<String> description = this.stats.get(row).description;
        // A row with no description lines shows no tooltip and reports false.
        if (description.isEmpty()) {
            return false;
        }
        List<Component> lines = new ArrayList<>();
        description.forEach(line -> lines.add(new TextComponent(line)));
        // Each description string becomes one tooltip line, shown to the right of the mouse.
        tooltipRenderer.renderComponentTooltip(poseStack, lines, mouseX, mouseY, TooltipDirection.RIGHT);
        return true;
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int button) {
        int row = this.rowAt(mouseX, mouseY);
        // Any mouse button triggers the row's action; a row with no action reports the click as
        // not handled.
        if (row < 0 || this.stats.get(row).onClick == null) {
            return false;
        }
        this.stats.get(row).onClick.run();
        return true;
    }

    /**
     * Collects the element's settings. The defaults are a zero spatial, colour 0 and no vertical
     * gap.
     */
    public static class Builder {
        private ISpatial spatial = Spatials.zero();
        private TextColor textColor = TextColor.m_131266_(0);
        /**
         * Stats are appended in call order, which becomes the top-to-bottom row order.
         */
        private final List<Stat<?>> stats = new ArrayList<>();
        private int verticalGap;

        public Builder spatial(ISpatial spatial) {
            this.spatial = spatial;
            return this;
        }

        public Builder textColor(TextColor textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder addStat(Stat<?> stat) {
            this.stats.add(stat);
            return this;
        }

        public Builder addStats(List<Stat<?>> stats) {
            this.stats.addAll(stats);
            return this;
        }

        public Builder verticalGap(int verticalGap) {
            this.verticalGap = verticalGap;
            return this;
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        public StatLabelListElement<?> build() {
            // The raw constructor call lets the builder return a wildcard-typed element. The
            // constructor copies the list, so reusing the builder does not affect elements already
            // built.
            return new StatLabelListElement(this.spatial, this.stats, this.textColor, this.verticalGap);
        }
    }

    /**
     * One row: its name, a value read when drawn, how the value is written, and what hovering and
     * clicking the row show or do.
     */
    public static class Stat<T> {
        private final String name;
        /**
         * Text drawn between the name and the value; empty or null draws nothing.
         */
        private final String middle;
        private final List<String> description;
        /**
         * Read on each call to getValue, so a supplier gives the current value at draw time.
         */
        private final Supplier<? extends T> value;
        private final Function<? super T, String> valueFormatter;
        /**
         * Null means the row does not react to clicks.
         */
        private final Runnable onClick;
        /**
         * Only one icon is drawn: the atlas region when it is set, otherwise this item.
         */
        private final ItemStack iconItem;
        private final TextureAtlasRegion iconAtlas;
        private final IPosition iconOffset;
        private final IPosition nameOffset;

        private Stat(Builder<T> builder) {
            this.name = builder.name;
            this.middle = builder.middle;
            // Copied, so later description calls on the same builder do not change this stat.
            this.description = List.copyOf(builder.description);
            this.value = builder.value;
            this.valueFormatter = builder.valueFormatter;
            this.onClick = builder.onClick;
            this.iconItem = builder.iconItem;
            this.iconAtlas = builder.iconAtlas;
            this.iconOffset = builder.iconOffset;
            this.nameOffset = builder.nameOffset;
        }

        public static Builder<Object> builder() {
            return new Builder<>();
        }

        /** A row showing fixed text, with an optional text between name and value. */
        public static Stat<String> ofString(String name, String middle, String value) {
            // Uses a String-typed builder with no formatter, so the value is shown as the string
            // itself.
            Builder<String> builder = new Builder<>();
            builder.name(name).value(value);
            // Set on the field directly, since the builder has no method for it.
            builder.middle = middle;
            return builder.build();
        }

        public String getName() {
            return this.name;
        }

        public T getValue() {
            // With no value set this is null, and formattedValue then gives an empty string.
            return this.value == null ? null : this.value.get();
        }

        public String formattedValue() {
            T current = this.getValue();
            if (current == null) {
                return "";
            }
            // Without a formatter the String.valueOf text of the value is shown, so a plain string
            // appears unchanged.
            return this.valueFormatter == null ? String.valueOf(current) : this.valueFormatter.apply(current);
        }

        public static class Builder<T> {
            /**
             * The defaults are an empty name and middle, no description, no value, no action, no
             * icon and zero offsets.
             */
            private String name = "";
            private String middle = "";
            private final List<String> description = new ArrayList<>();
            private Supplier<? extends T> value;
            private Function<? super T, String> valueFormatter;
            private Runnable onClick;
            private ItemStack iconItem;
            private TextureAtlasRegion iconAtlas;
            private IPosition iconOffset = IPosition.ZERO;
            private IPosition nameOffset = IPosition.ZERO;

            public Builder<T> name(String name) {
                this.name = name;
                return this;
            }

            public Builder<T> description(String description) {
                // Each call appends a line, and each string becomes one tooltip line.
                this.description.add(description);
                return this;
            }

            public Builder<T> description(List<String> description) {
                this.description.addAll(description);
                return this;
            }

            public Builder<T> value(T value) {
                // Wraps the fixed value in a supplier that always returns it, so both value forms
                // are read the same way.
                this.value = () -> value;
                return this;
            }

            public Builder<T> value(Supplier<? extends T> value) {
                // The supplier is called on every draw and on every getValue call.
                this.value = value;
                return this;
            }

            public Builder<T> valueFormatter(Function<? super T, String> valueFormatter) {
                this.valueFormatter = valueFormatter;
                return this;
            }

            public Builder<T> onClick(Runnable onClick) {
                this.onClick = onClick;
                return this;
            }

            public Builder<T> iconItem(ItemStack iconItem) {
                this.iconItem = iconItem;
                return this;
            }

            public Builder<T> iconAtlas(TextureAtlasRegion iconAtlas) {
                this.iconAtlas = iconAtlas;
                return this;
            }

            public Builder<T> iconOffset(IPosition iconOffset) {
                this.iconOffset = iconOffset;
                return this;
            }

            public Builder<T> nameOffset(IPosition nameOffset) {
                this.nameOffset = nameOffset;
                return this;
            }

            public Stat<T> build() {
                return new Stat<>(this);
            }
        }
    }
}
