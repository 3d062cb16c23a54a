/*
 * Builds a titled panel of text stats. A builder collects the position, size, optional icon and
 * title, and a list of stats. The private constructor then sizes the container and adds up to
 * three children in a fixed order: the icon, the title label and the stat list. The container's
 * height is the larger of the requested height and a value derived from the stat count, so leaving
 * height at its default of zero lets the stat count decide. fromMap is a shortcut that turns
 * string pairs into stats through the same builder.
 */
package selnenor.vault.client.gui.screen.summary.element;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.element.ContainerElement;
import selnenor.vault.client.gui.framework.element.DynamicLabelElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.framework.text.TextBorder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;

/**
 * E is a self type, so builder and build are typed to the caller's chosen subtype, although build
 * always creates an instance of this exact class.
 */
public class StringStatDisplayElement<E extends StringStatDisplayElement<E>> extends ContainerElement<E> {

    private final Component name;
    private final TextureAtlasRegion icon;
    private final float iconScale;
    private final IPosition iconOffset;
    private final float titleScale;
    private final IPosition titleOffset;
    private final IndentLevel titleIndentLevel;
    private final TextColor titleColor;
    private final int width;

    private StringStatDisplayElement(Builder<E> builder) {
        // The derived height reserves 20 pixels for the title row plus 11 plus the gap for each
        // stat. Three stats with a gap of 2 give 20 + 3*13 = 59, so a requested height of 40
        // becomes 59 while 80 stays 80. The 20 is reserved even when there is no name.
        super(Spatials.positionXYZ(builder.position).size(builder.width, Math.max(builder.height, 20 + builder.statList.size()*(11+builder.verticalGap))));

        this.name = builder.name;
        this.icon = builder.icon;
        this.iconScale = builder.iconScale;
        this.iconOffset = builder.iconOffset;
        this.titleScale = builder.titleScale;
        this.titleOffset = builder.titleOffset;
        this.titleIndentLevel = builder.titleIndentLevel;
        this.titleColor = builder.titleColor;
        this.width = builder.width;

        // The icon is optional. When present, it occupies a 12 by 12 box at iconOffset before
        // scaling, and it also pushes the title further right.
        if (this.icon != null) {
            this.addElement(new TextureAtlasElement<>(Spatials.positionXYZ(this.iconOffset.x(), this.iconOffset.y(), this.iconOffset.z()).size(12, 12), this.icon)
                    .scale(this.iconScale, this.iconScale));
        }

        if (this.name != null) {
            // The title x is the indent's pixels plus titleOffset.x plus 8 without an icon or 15
            // with one, so with no indent and a zero offset the title starts at 15 beside an icon.
            // The supplier builds a new TextComponent from the name's plain string, so only the
            // colour applied here styles it.
            StringElement titleElement = new StringElement(Spatials.positionXYZ(this.titleIndentLevel.getPixels() + this.titleOffset.x() + (this.icon == null ? 8 : 15), this.titleOffset.y() + 2, this.titleOffset.z() + 1), Spatials.size(builder.width - 15, 12), () -> new TextComponent(this.name.getString())
                    .m_130940_(titleColor != null ? ChatFormatting.BLACK.m_126665_() != null ? ChatFormatting.BLACK : ChatFormatting.WHITE : ChatFormatting.BLACK), LabelTextStyle.left());
            this.addElement(titleElement);
        }

        // With a title, the list starts 8 pixels in and at y 20 minus the gap, so a gap of 4 puts
        // it at 16. Without a title it sits at the container's origin. Its width leaves 8 pixels
        // on each side, so a builder width of 150 gives 134.
        StatLabelListElement<?> statListElement = StatLabelListElement.builder()
                .spatial(Spatials.positionY(this.name != null ? 20 - builder.verticalGap : 0).positionX(this.name != null ? 8 : 0).positionZ(2).width(builder.width - 16))
                .textColor(builder.textColor)
                .addStats(builder.statList)
                .verticalGap(builder.verticalGap)
                .build();
        // One font line per stat
        statListElement.layout((screen, gui, parent, world) -> world.width(builder.width - 16).height(builder.statList.size() * TextBorder.DEFAULT_FONT.get().f_92710_));
        // Added last, so the list follows the icon and the title among the container's children.
        this.addElement(statListElement);
    }

    public static class Builder<E extends StringStatDisplayElement<E>> {

        /**
         * The defaults are a zero position and offsets, no name or icon, width 150, height 0 so
         * the stat-derived height applies, no gap and unit scales.
         */
        private IPosition position = IPosition.ZERO;
        private Component name = null;
        private TextureAtlasRegion icon = null;
        private int width = 150;
        private int height = 0;
        /**
         * Stats accumulate in insertion order across addStat and addStats calls, and duplicates
         * are kept.
         */
        private final List<StatLabelListElement.Stat<?>> statList = new ArrayList<>();

        private int verticalGap = 0;
        private float iconScale = 1;
        private IPosition iconOffset = IPosition.ZERO;
        private float titleScale = 1;
        private IPosition titleOffset = IPosition.ZERO;
        private IndentLevel titleIndentLevel = IndentLevel.NONE;
        private TextColor titleColor = null;
        private TextColor textColor = TextColor.m_131266_(0);

        public Builder<E> position(IPosition position) {
            this.position = position;
            return this;
        }

        public Builder<E> name(Component name) {
            this.name = name;
            return this;
        }

        /**
         * Wraps the raw string in a TextComponent, replacing any name set earlier; whichever name
         * call comes last wins.
         */
        public Builder<E> name(String name) {
            this.name = new TextComponent(name);
            return this;
        }

        public Builder<E> icon(TextureAtlasRegion icon) {
            this.icon = icon;
            return this;
        }

        public Builder<E> width(int width) {
            this.width = width;
            return this;
        }

        public Builder<E> height(int height) {
            this.height = height;
            return this;
        }

        public Builder<E> addStat(StatLabelListElement.Stat<?> stat) {
            this.statList.add(stat);
            return this;
        }

        public Builder<E> addStats(List<StatLabelListElement.Stat<?>> stats) {
            this.statList.addAll(stats);
            return this;
        }

        public Builder<E> verticalGap(int gap) {
            this.verticalGap = gap;
            return this;
        }

        public Builder<E> iconScale(float scale) {
            this.iconScale = scale;
            return this;
        }

        public Builder<E> iconOffset(IPosition offset) {
            this.iconOffset = offset;
            return this;
        }

        public Builder<E> titleScale(float scale) {
            this.titleScale = scale;
            return this;
        }

        public Builder<E> titleOffset(IPosition offset) {
            this.titleOffset = offset;
            return this;
        }

        public Builder<E> titleIndentLevel(IndentLevel level) {
            this.titleIndentLevel = level;
            return this;
        }

        public Builder<E> titleColor(TextColor color) {
            this.titleColor = color;
            return this;
        }

        public Builder<E> textColor(TextColor color) {
            this.textColor = color;
            return this;
        }

        @SuppressWarnings("unchecked")
        public E build() {
            // Built as a raw type because E cannot be instantiated directly. Because of erasure,
            // the unchecked cast below is not checked at this point.
            @SuppressWarnings("rawtypes") StringStatDisplayElement element = new StringStatDisplayElement(this);
            return (E) element;
        }
    }

    public static <E extends StringStatDisplayElement<E>> Builder<E> builder() {
        return new Builder<>();
    }

    public static <E extends StringStatDisplayElement<E>> StringStatDisplayElement<E> fromMap(IPosition position, TextureAtlasRegion icon, Component name, int width, int height, Map<String, String> stringMap) {
        Builder<E> builder = builder();
        builder.position(position).icon(icon).name(name).width(width).height(height);
        // Each map entry becomes one string stat, with the key passed first, an empty string
        // second and the value third. Stats follow the map's iteration order, and an empty map
        // yields no stat rows.
        stringMap.forEach((k, v) -> builder.addStat(StatLabelListElement.Stat.ofString(k, "", v)));
        return builder.build();
    }

    private static final class StringElement extends DynamicLabelElement<Component, StringStatDisplayElement.StringElement> {
        private StringElement(IPosition position, ISize size, Supplier<Component> valueSupplier, LabelTextStyle.Builder labelTextStyle) {
            super(position, size, valueSupplier, labelTextStyle);
        }

        @Override
        protected void onValueChanged(Component value) {
            // Pushes each new value straight into the label, so the title shows whatever the
            // supplier last produced.
            this.set(value);
        }
    }

}
