/*
 * Shows emblem choices as a scrollable list of 16 px tall buttons, one per EmblemEntry, and hands
 * the picked entry to a callback. The outer element keeps the entries in EmblemSelectorModel. The
 * model's createSelectable builds one EmblemSelectableElement per entry, and its whenSelected hook
 * maps the chosen button back to its entry. setEntries swaps the model's copy of the list and then
 * calls refreshElements. Each row draws its button and then the entry's text, whose look depends
 * on the null and discovered state of the entry.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.framework.text.TextAlign;
import selnenor.vault.client.gui.framework.text.TextWrap;
import selnenor.vault.config.EmblemConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

import org.jetbrains.annotations.NotNull;

public class EmblemSelectorElement extends ScrollableListSelectorElement<EmblemSelectorElement, EmblemSelectorElement.EmblemEntry, EmblemSelectorElement.EmblemSelectableElement> {

    private final EmblemSelectorModel model;

    /**
     * Casts the base's selectorModel to the EmblemSelectorModel built in the super call, keeping
     * the typed handle that setEntries needs.
     */
    public EmblemSelectorElement(ISpatial spatial, List<EmblemEntry> entries, Consumer<EmblemEntry> onSelect) {
        super(spatial, new EmblemSelectorModel(entries, onSelect));
        this.model = (EmblemSelectorModel) this.selectorModel;
    }

    public void setEntries(List<EmblemEntry> newEntries) {
        this.model.setEntries(newEntries);
        this.refreshElements();
    }

    public static class EmblemSelectorModel extends SelectorModel<EmblemSelectableElement, EmblemEntry> {

        private List<EmblemEntry> entries;
        private final Consumer<EmblemEntry> onSelectCallback;

        public EmblemSelectorModel(List<EmblemEntry> entries, Consumer<EmblemEntry> onSelectCallback) {
            // The copy keeps later edits to the caller's list from changing what getEntries
            // returns; setEntries copies the same way.
            this.entries = new ArrayList<>(entries);
            this.onSelectCallback = onSelectCallback;

            // Registered once per model. The callback gets the EmblemEntry stored in the selected
            // row, not the row element.
            this.whenSelected(elem -> onSelectCallback.accept(elem.getEntry()));
        }

        public void setEntries(List<EmblemEntry> newEntries) {
            this.entries = new ArrayList<>(newEntries);
        }

        @Override
        public List<EmblemEntry> getEntries() {
            // Returns the internal list itself, not a copy.
            return entries;
        }

        @Override
        public EmblemSelectableElement createSelectable(ISpatial spatial, EmblemEntry entry) {
            return new EmblemSelectableElement(spatial, entry);
        }
    }

    public static class EmblemSelectableElement extends SelectableButtonElement<EmblemSelectableElement> {

        private final EmblemEntry entry;
        private final LabelTextStyle textStyle;

        public EmblemSelectableElement(ISpatial spatial, EmblemEntry entry) {
            // Keeps the given x, y and width but always uses height 16, whatever height the
            // spatial carries; the action passed is an empty lambda.
            super(Spatials.positionXY(spatial.x(), spatial.y()).size(spatial.width(), 16),
                    ScreenTextures.BUTTON_ALCHEMY_MODIFIER_TEXTURES, () -> {});

            this.entry = entry;
            this.textStyle = LabelTextStyle.defaultStyle()
                    .shadowFromTextColor()
                    .build();

            // Only locked entries with requirement text get a tooltip. The two-argument
            // EmblemEntry constructor leaves requirementText null, so its entries never get one.
            if (!entry.discovered() && entry.requirementText() != null) {
                this.tooltip(() -> entry.requirementText());
            }
        }

        public EmblemEntry getEntry() {
            return entry;
        }

        @Override
        public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            // The button is drawn before the text so the label lands on top. The text starts 4 px
            // in from the left and top and wraps within width - 8, leaving 4 px on each side.
            super.render(renderer, poseStack, mouseX, mouseY, partialTick);

            poseStack.m_85836_();
            poseStack.m_85837_(0.0, 0.0, 1.0);

            final Component displayText = this.entry.getDisplayComponent();

            this.textStyle.textBorder().render(
                    renderer, poseStack, displayText, TextWrap.wrap(), TextAlign.LEFT,
                    worldSpatial.x() + 4, worldSpatial.y() + 4, worldSpatial.z(),
                    worldSpatial.width() - 8);

            poseStack.m_85849_();
        }
    }

    public record EmblemEntry(EmblemConfig emblem, boolean discovered, Component requirementText) {

        public EmblemEntry(EmblemConfig emblem, boolean discovered) {
            this(emblem, discovered, null);
        }

        /**
         * A null emblem gives a GRAY "None". An undiscovered emblem gives its symbol, a space and
         * its display name in DARK_GRAY with STRIKETHROUGH. A discovered one uses the emblem's own
         * component unchanged.
         */
        public Component getDisplayComponent() {
            if (this.emblem == null) {
                return new TextComponent("None").m_130940_(ChatFormatting.GRAY);
            }
            if (!this.discovered) {
                return new TextComponent(this.emblem.getSymbol() + " " + this.emblem.getDisplayName())
                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            }
            return this.emblem.getDisplayComponent();
        }
    }
}
