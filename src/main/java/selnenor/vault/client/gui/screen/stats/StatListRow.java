package selnenor.vault.client.gui.screen.stats;

import selnenor.vault.client.atlas.TextureAtlasRegion;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * One row of a stat list: its key and label, the value text, its icon, and the flags that change how
 * the row is drawn. Built through the factories and the chained setters.
 */
public final class StatListRow {

    /** Default label colour, opaque white. */
    public static final int DEFAULT_COLOR = 0xFFFFFFFF;

    @Nullable private final String key;
    private final String label;
    private String valueText = "";
    /**
     * The value colour starts as 0xFFFFFF, with no alpha bits, unlike DEFAULT_COLOR; text() passes
     * the same value.
     */
    private int valueColor = 0xFFFFFF;
    @Nullable private List<StatListText> valueParts;
    private boolean colouredStat;
    private int labelColor = DEFAULT_COLOR;
    private ItemStack itemIcon = ItemStack.f_41583_;
    @Nullable private TextureAtlasRegion spriteIcon;
    private boolean zero;
    private boolean capped;
    private boolean quiet;
    @Nullable private Supplier<List<Component>> tooltip;

    /** Render-time animation state; the defaults leave a freshly built row static. */
    private float alpha = 1.0F;
    private float valuePop = 1.0F;
    @Nullable private StatListText change;
    private float changeAlpha = 1.0F;
    @Nullable private Component richLabel;
    @Nullable private java.util.function.Supplier<Component> liveLabel;
    private boolean placeholder;
    @Nullable private String signature;
    @Nullable private Object payload;
    /** Rows shown under this one when it is opened; a child is drawn indented. */
    private List<StatListRow> children = List.of();
    private boolean nested;

    private StatListRow(@Nullable String key, String label) {
        this.key = key;
        this.label = label;
    }

    /** A row bound to a stat key. */
    public static StatListRow stat(String key, String label) {
        return new StatListRow(key, label);
    }

    /** A plain row with no stat key behind it. */
    public static StatListRow text(String label, String valueText) {
        return new StatListRow(null, label).value(valueText, 0xFFFFFF);
    }

    /** Sets the value text and its colour. */
    public StatListRow value(String text, int color) {
        this.valueText = text;
        this.valueColor = color;
        return this;
    }

    /** Sets the value as pre-coloured parts; the flat text joins them and the colour is the first part's. */
    public StatListRow valueParts(List<StatListText> parts) {
        StringBuilder text = new StringBuilder();
        for (StatListText part : parts) {
            text.append(part.text());
        }
        // The parts are copied so later edits to the caller's list do not reach the row;
        // List.copyOf throws NullPointerException on a null part.
        this.valueParts = java.util.List.copyOf(parts);
        this.valueText = text.toString();
        // An empty list keeps the previous colour, clears the text to "" and leaves valueParts as
        // an empty list, not null. Parts ("+3", red) and ("%", grey) give the text "+3%" in red.
        this.valueColor = parts.isEmpty() ? this.valueColor : parts.get(0).color();
        return this;
    }

    /** Sets the value and marks it as a coloured stat value. */
    public StatListRow statValue(String text, int readerColor) {
        this.colouredStat = true;
        // The flag is never cleared, so a later value() call keeps the row marked as a coloured
        // stat.
        return value(text, readerColor);
    }

    /** Sets the colour of the row's label text. */
    public StatListRow labelColor(int color) {
        this.labelColor = color;
        return this;
    }

    /** Sets the item shown in the row's icon slot. */
    public StatListRow icon(ItemStack icon) {
        this.itemIcon = icon;
        return this;
    }

    /** Sets the atlas sprite shown in the row's icon slot. */
    public StatListRow icon(@Nullable TextureAtlasRegion icon) {
        this.spriteIcon = icon;
        return this;
    }

    /** Marks the row as having a zero value. */
    public StatListRow zero(boolean zero) {
        this.zero = zero;
        return this;
    }

    /** Marks the row as sitting at its cap. */
    public StatListRow capped(boolean capped) {
        this.capped = capped;
        return this;
    }

    /** Marks the row's value to be drawn muted. */
    public StatListRow quiet(boolean quiet) {
        this.quiet = quiet;
        return this;
    }

    /** Supplies the lines shown when the row is hovered. */
    public StatListRow tooltip(@Nullable Supplier<List<Component>> tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    /** Sets the row's opacity, 1 solid and 0 invisible. */
    public StatListRow alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    /** Sets the scale applied to the value text. */
    public StatListRow valuePop(float scale) {
        this.valuePop = scale;
        return this;
    }

    /** Sets the change text shown beside the value and its opacity. */
    public StatListRow change(@Nullable StatListText change, float alpha) {
        this.change = change;
        this.changeAlpha = alpha;
        return this;
    }

    /** Sets a rich label drawn in place of the plain {@link #label} string. */
    public StatListRow label(@Nullable Component richLabel) {
        this.richLabel = richLabel;
        return this;
    }

    /**
     * Sets a label that is rebuilt from the supplier whenever the rich label is read; its first result is
     * also kept as the rich label.
     */
    public StatListRow liveLabel(java.util.function.Supplier<Component> liveLabel) {
        this.liveLabel = liveLabel;
        // The supplier is called once here. getLabelText(), getSignature() and identity() read
        // this stored result, not a fresh one.
        this.richLabel = liveLabel.get();
        return this;
    }

    /** Marks the row as a placeholder. */
    public StatListRow placeholder(boolean placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /** Overrides the signature; by default it is the label text and the value text. */
    public StatListRow signature(@Nullable String signature) {
        this.signature = signature;
        return this;
    }

    /** Attaches an arbitrary object to the row. */
    public StatListRow payload(@Nullable Object payload) {
        this.payload = payload;
        return this;
    }

    /** Rows that open under this one; each is marked as nested. */
    public StatListRow children(List<StatListRow> children) {
        this.children = List.copyOf(children);
        this.children.forEach(child -> child.nested = true);
        return this;
    }

    public List<StatListRow> getChildren() {
        return this.children;
    }

    public boolean isNested() {
        return this.nested;
    }

    @Nullable
    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getValueText() {
        return valueText;
    }

    public int getValueColor() {
        return valueColor;
    }

    /** Pre-coloured value parts, or {@code null} for a single-colour value. */
    @Nullable
    public List<StatListText> getValueParts() {
        return valueParts;
    }

    /** Whether the value was set through {@link #statValue}. */
    public boolean isColouredStat() {
        return colouredStat;
    }

    public int getLabelColor() {
        return labelColor;
    }

    /** The item icon, empty when none was set. */
    public ItemStack getItemIcon() {
        return itemIcon;
    }

    /** The sprite icon, or {@code null} when none was set. */
    @Nullable
    public TextureAtlasRegion getSpriteIcon() {
        return spriteIcon;
    }

    /** Whether the row has an item or a sprite icon. */
    public boolean hasIcon() {
        return !itemIcon.m_41619_() || spriteIcon != null;
    }

    public boolean isZero() {
        return zero;
    }

    public boolean isCapped() {
        return capped;
    }

    public boolean isQuiet() {
        return quiet;
    }

    @Nullable
    public Supplier<List<Component>> getTooltip() {
        return tooltip;
    }

    /** The row's opacity, 1 solid and 0 invisible. */
    public float getAlpha() {
        return alpha;
    }

    /** Scale of the value text; 1 is natural size. */
    public float getValuePop() {
        return valuePop;
    }

    /** The change text, or {@code null} when there is none. */
    @Nullable
    public StatListText getChange() {
        return change;
    }

    public float getChangeAlpha() {
        return changeAlpha;
    }

    /** The rich label, taken fresh from the live label when one is set, or {@code null}. */
    @Nullable
    public Component getRichLabel() {
        // With a live label, the supplier is called on every read, so this can differ from the
        // text getLabelText() returns.
        return liveLabel != null ? liveLabel.get() : richLabel;
    }

    /** The rich label's text when there is one, otherwise the plain label. */
    public String getLabelText() {
        // This reads the stored rich label, so with a live label it keeps the text from when
        // liveLabel() was called.
        return richLabel == null ? label : richLabel.getString();
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    /** The set signature, or the label text and value text joined by a NUL character. */
    public String getSignature() {
        // The NUL separator keeps label "ab" with value "c" apart from label "a" with value "bc".
        // Label "Block" and value "5" give "Block", a NUL, then "5".
        return signature != null ? signature : getLabelText() + "\0" + valueText;
    }

    /** The attached object, or {@code null}. */
    @Nullable
    public Object getPayload() {
        return payload;
    }

    /** This row's identity across frames: its stat key when it has one, otherwise its label. */
    public String identity() {
        // Keyless rows with the same label text share an identity. A text row labelled "Time" gets
        // "label:Time".
        return key != null ? key : ("label:" + getLabelText());
    }
}
