/*
 * Offers particle trail choices as a scrollable list of 16 px tall buttons and delivers the picked
 * TrailEntry to a callback. TrailSelectorModel keeps a private copy of the entries. Its
 * createSelectable wraps each entry in a TrailSelectableElement, and its whenSelected hook unwraps
 * the chosen row to its entry. A call to setEntries swaps the model's list and then calls
 * refreshElements. Each row renders its button and then a label built from the trail type, its int
 * color and the discovered flag.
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
import selnenor.vault.item.PlayerParticleTrailItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

import org.jetbrains.annotations.NotNull;

public class TrailSelectorElement extends ScrollableListSelectorElement<TrailSelectorElement, TrailSelectorElement.TrailEntry, TrailSelectorElement.TrailSelectableElement> {

    private final TrailSelectorModel model;

    /**
     * Keeps a typed reference by casting the base's selectorModel to the TrailSelectorModel passed
     * to super, which setEntries relies on.
     */
    public TrailSelectorElement(ISpatial spatial, List<TrailEntry> entries, Consumer<TrailEntry> onSelect) {
        super(spatial, new TrailSelectorModel(entries, onSelect));
        this.model = (TrailSelectorModel) this.selectorModel;
    }

    public void setEntries(List<TrailEntry> newEntries) {
        this.model.setEntries(newEntries);
        this.refreshElements();
    }

    public static class TrailSelectorModel extends SelectorModel<TrailSelectableElement, TrailEntry> {

        private List<TrailEntry> entries;
        private final Consumer<TrailEntry> onSelectCallback;

        public TrailSelectorModel(List<TrailEntry> entries, Consumer<TrailEntry> onSelectCallback) {
            // Copying the incoming list means edits made by the caller afterwards do not alter the
            // model; setEntries copies again on each replacement.
            this.entries = new ArrayList<>(entries);
            this.onSelectCallback = onSelectCallback;

            // The callback is given the TrailEntry held by the selected row, not the row element.
            this.whenSelected(elem -> onSelectCallback.accept(elem.getEntry()));
        }

        public void setEntries(List<TrailEntry> newEntries) {
            this.entries = new ArrayList<>(newEntries);
        }

        @Override
        public List<TrailEntry> getEntries() {
            // The list returned here is the model's own, not a copy.
            return entries;
        }

        @Override
        public TrailSelectableElement createSelectable(ISpatial spatial, TrailEntry entry) {
            return new TrailSelectableElement(spatial, entry);
        }
    }

    public static class TrailSelectableElement extends SelectableButtonElement<TrailSelectableElement> {

        private final TrailEntry entry;
        private final LabelTextStyle textStyle;

        public TrailSelectableElement(ISpatial spatial, TrailEntry entry) {
            // Only the given x, y and width are used; the height is always 16 px. setWidth then
            // applies the same width again, and the action passed is an empty lambda.
            super(Spatials.positionXY(spatial.x(), spatial.y()).size(spatial.width(), 16),
                    ScreenTextures.BUTTON_ALCHEMY_MODIFIER_TEXTURES, () -> {});

            this.setWidth(spatial.width());
            this.entry = entry;
            this.textStyle = LabelTextStyle.defaultStyle()
                    .shadowFromTextColor()
                    .build();

            // Locked trails with requirement text get that text as their tooltip. The
            // three-argument TrailEntry constructor sets it to null, so those entries show none.
            if (!entry.discovered() && entry.requirementText() != null) {
                this.tooltip(() -> entry.requirementText());
            }
        }

        public TrailEntry getEntry() {
            return entry;
        }

        @Override
        public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            // The text is painted after the button so it sits on top, starting 4 px inside the row
            // and wrapping at width - 8.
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

    public record TrailEntry(PlayerParticleTrailItem.TrailType type, int color, boolean discovered, Component requirementText) {

        public TrailEntry(PlayerParticleTrailItem.TrailType type, int color, boolean discovered) {
            this(type, color, discovered, null);
        }

        /**
         * A null type gives a GRAY "None", and a locked trail shows its type name in DARK_GRAY
         * with STRIKETHROUGH.
         */
        public Component getDisplayComponent() {
            if (this.type == null) {
                return new TextComponent("None").m_130940_(ChatFormatting.GRAY);
            }
            if (!this.discovered) {
                return new TextComponent(this.type.getDisplayName())
                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            }
            // Only unlocked trails use the color field, applied through Style.f_131099_.m_178520_
            // to the type's display name.
            return new TextComponent(this.type.getDisplayName())
                    .m_130948_(Style.f_131099_.m_178520_(this.color));
        }
    }
}
