/*
 * Shows the jewels rolled into a pouch stack side by side, each as a full-height clickable column,
 * and reports the player's pick to the server as an index. Opening the screen reads the jewel list
 * once, and the init step turns each jewel into a JewelSelection button. Each button draws its
 * jewel at four times normal size and, when the unboxing-details option is on, the prefix and
 * suffix lines beneath it, shrinking the text to fit. The shared choiceSent flag makes exactly one
 * selection message leave per screen: the clicked index, or -1 when the screen goes away with no
 * click.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModOptions;
import selnenor.vault.item.JewelPouchItem;
import selnenor.vault.network.message.JewelPouchSelectionMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

public class JewelPouchSelectionScreen extends Screen {
    /**
     * Only these affix types are listed, prefixes first, then suffixes; other modifier groups
     * never appear in the details.
     */
    private static final List<VaultGearModifier.AffixType> DETAIL_AFFIX_TYPES =
            List.of(VaultGearModifier.AffixType.PREFIX, VaultGearModifier.AffixType.SUFFIX);
    private static final float DETAIL_GAP_BELOW_ITEM = 8F;
    private static final float DETAIL_TEXT_SCALE = 0.75F;
    private static final float DETAIL_TEXT_SHRINK_PER_STEP = 0.05F;
    private static final int DETAIL_TEXT_SHRINK_STEPS = 5;
    private static final int DETAIL_LINE_GAP = 4;
    private static final int DETAIL_SIDE_PADDING = 2;
    private static final int DETAIL_BOTTOM_MARGIN = 4;

    private final List<JewelPouchItem.RolledJewel> jewels;
    /**
     * Set by a click before the screen closes, so the close hook does not also send -1.
     */
    private boolean choiceSent;

    public JewelPouchSelectionScreen(ItemStack stack) {
        super(new TextComponent("Jewel Box Selection"));
        this.jewels = JewelPouchItem.getJewels(stack);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        float width = 56F;
        float spanX = width * this.jewels.size();

        for (int i = 0; i < this.jewels.size(); i++) {
            final JewelPouchItem.RolledJewel outcome = this.jewels.get(i);
            float x = this.f_96543_ / 2F - spanX / 2F + i * width;
            // Columns are 56 wide and centred as a group, spanning the full screen height. With a
            // 320-wide screen and three jewels, spanX is 168 and the columns start at x 76, 132
            // and 188.
            this.m_142416_(new JewelSelection(i, outcome, (int) x, 0, (int) width, this.f_96544_));
        }
    }

    public void m_6305_(PoseStack matrixStack, int pMouseX, int pMouseY, float pPartialTick) {
        // The background is drawn first so the buttons that super renders land on top of it.
        this.m_7333_(matrixStack);
        super.m_6305_(matrixStack, pMouseX, pMouseY, pPartialTick);
    }

    public void m_7861_() {
        super.m_7861_();

        // A screen left without a click still tells the server, using -1 as "no choice".
        if (!this.choiceSent) {
            this.choiceSent = true;
            ModNetwork.CHANNEL.sendToServer(new JewelPouchSelectionMessage(-1));
        }
    }

    @Override
    public boolean m_7043_() {
        // The game is not paused while this screen is open.
        return false;
    }

    /**
     * Read jewel name (if real-unique) plus prefix + suffix modifier lines, coloured with
     * {@link VaultGearModifierReader#applyAccessibilityColour}.
     */
    public static List<Component> jewelDetailLines(ItemStack jewel) {
        List<Component> lines = new ArrayList<>();

        // Stacks without vault gear data give an empty list, which makes the caller draw nothing.
        if (!((Object) GearDataCache.readVaultGear(jewel) instanceof VaultGearData data)) {
            return lines;
        }

        if (GearMarks.isRealUnique(data)) {
            lines.add(jewel.m_41786_());
        }

        for (VaultGearModifier.AffixType type : DETAIL_AFFIX_TYPES) {
            for (final VaultGearModifier<?> modifier : data.getModifiers(type)) {
                // Modifiers whose display is empty are skipped instead of adding a blank line.
                modifier.getDisplay(data, type, jewel, false)
                        .ifPresent(display -> lines.add(VaultGearModifierReader.applyAccessibilityColour(display)));
            }
        }

        return lines;
    }

    public class JewelSelection extends Button {
        private final int index;
        private final JewelPouchItem.RolledJewel outcome;

        public JewelSelection(int index, JewelPouchItem.RolledJewel outcome, int x, int y, int width, int height) {
            // The press action calls m_5691_ on the button itself, so the override below handles
            // the click.
            super(x, y, width, height, new TextComponent(""), Button::m_5691_);
            this.index = index;
            this.outcome = outcome;
        }

        @Override
        public void m_6303_(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
            if (this.m_198029_()) {
                RenderSystem.m_69478_();
                ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_, buf -> {
                    ScreenDrawHelper.rect(buf, matrixStack)
                            .at(this.f_93620_, this.f_93621_)
                            .dim(this.f_93618_, this.f_93619_)
                            .color(583847116)
                            .drawColored();
                });
            }

            var renderStack = this.outcome.stack();

            float scale = 4F;
            matrixStack.m_85836_();
            // The origin moves to the column centre, is scaled by 4, then shifts back by 8 so the
            // 16-pixel item is centred as a 64-pixel icon.
            matrixStack.m_85837_(
                    this.f_93620_ + this.f_93618_ / 2F,
                    this.f_93621_ + this.f_93619_ / 2F,
                    0
            );
            matrixStack.m_85841_(scale, scale, 1.0F);
            matrixStack.m_85837_(-8, -8, 0);

            PoseStack modelViewStack = RenderSystem.m_157191_();
            modelViewStack.m_85836_();
            // The item renderer draws through the global model-view stack, so the pose built above
            // is copied onto it and applied. Both pushes are popped and reapplied afterwards so
            // later drawing is unaffected.
            modelViewStack.m_166854_(matrixStack.m_85850_().m_85861_());
            RenderSystem.m_157182_();

            ItemRenderer renderer = Minecraft.m_91087_().m_91291_();

            renderer.m_115123_(renderStack, 0, 0);

            modelViewStack.m_85836_();
            modelViewStack.m_85837_(0, 0, -100.0D);
            renderer.m_115174_(Minecraft.m_91087_().f_91062_, renderStack, 0, 0, "");
            modelViewStack.m_85849_();

            modelViewStack.m_85849_();
            RenderSystem.m_157182_();

            matrixStack.m_85849_();

            if (ModOptions.SHOW_UNBOXING_DETAILS.getValue()) {
                // The scaled item reaches scale * 8 = 32 pixels below the column centre. The
                // detail text starts DETAIL_GAP_BELOW_ITEM further down.
                float itemBottom = this.f_93621_ + this.f_93619_ / 2F + scale * 8F;
                this.renderDetailLines(matrixStack, JewelPouchSelectionScreen.jewelDetailLines(renderStack), itemBottom + DETAIL_GAP_BELOW_ITEM);
            }

            // The tooltip appears for any point inside the column's bounds, using the screen's
            // normal item tooltip for the jewel.
            if (mouseX >= this.f_93620_ && mouseX < this.f_93620_ + this.f_93618_
                    && mouseY >= this.f_93621_ && mouseY < this.f_93621_ + this.f_93619_) {
                List<Component> tooltip = JewelPouchSelectionScreen.this.m_96555_(renderStack);
                JewelPouchSelectionScreen.this.m_169388_(matrixStack, tooltip, Optional.empty(), mouseX, mouseY);
            }
        }

        /**
         * Render the jewel's name + modifiers below the centered item, scaled so the whole
         * block fits within the remaining slot height.
         *
         * @param top y coordinate where the first detail line starts
         */
        private void renderDetailLines(PoseStack matrixStack, List<Component> lines, float top) {
            if (lines.isEmpty()) {
                return;
            }

            // The room left runs from top to the column bottom, less the margin. With a column at
            // y 0 and 240 high, top is 120 + 32 + 8 = 160, leaving 76.
            float availableHeight = this.f_93621_ + this.f_93619_ - DETAIL_BOTTOM_MARGIN - top;
            float textScale = this.fittingDetailTextScale(lines, availableHeight);
            int wrapWidth = this.detailWrapWidth(textScale);
            int lineHeight = Minecraft.m_91087_().f_91062_.f_92710_;

            matrixStack.m_85836_();
            // The translation comes before the scale, so yOffset below is in unscaled text units
            // and every line is centred on the column's middle.
            matrixStack.m_85837_(this.f_93620_ + this.f_93618_ / 2F, top, 0);
            matrixStack.m_85841_(textScale, textScale, 1.0F);

            int yOffset = 0;
            for (Component line : lines) {
                matrixStack.m_85836_();
                matrixStack.m_85837_(0, yOffset, 0);
                int wrappedLineCount = UIHelper.renderCenteredWrappedCenterAlignText(matrixStack, line, wrapWidth, 0);
                // A modifier that wraps onto several lines moves the next one down by all of them,
                // plus the gap.
                yOffset += wrappedLineCount * lineHeight + DETAIL_LINE_GAP;
                matrixStack.m_85849_();
            }

            matrixStack.m_85849_();
        }

        /**
         * Shrink from {@link #DETAIL_TEXT_SCALE} until all lines fit the slot height. Re-wrap at
         * each scale so wide modifiers do not overflow horizontally.
         */
        private float fittingDetailTextScale(List<Component> lines, float availableHeight) {
            float textScale = DETAIL_TEXT_SCALE;

            // The scales tried are 0.75, 0.70, 0.65, 0.60 and 0.55. If none of them fits, the loop
            // ends with about 0.50, which is returned without a height check.
            for (int shrinkStep = 0; shrinkStep < DETAIL_TEXT_SHRINK_STEPS; shrinkStep++) {
                int detailHeight = this.detailHeight(lines, this.detailWrapWidth(textScale));

                // detailHeight is in unscaled units, so it is multiplied by the candidate scale
                // before being compared with the screen-space room.
                if (detailHeight * textScale <= availableHeight) {
                    return textScale;
                }

                textScale -= DETAIL_TEXT_SHRINK_PER_STEP;
            }

            return textScale;
        }

        private int detailHeight(List<Component> lines, int wrapWidth) {
            int lineHeight = Minecraft.m_91087_().f_91062_.f_92710_;
            int height = 0;
            for (Component line : lines) {
                // The gap is added after every line, the last included, which matches how
                // renderDetailLines advances yOffset.
                height += UIHelper.getLines(line, wrapWidth).size() * lineHeight + DETAIL_LINE_GAP;
            }
            return height;
        }

        private int detailWrapWidth(float textScale) {
            // The width is in unscaled text units. At scale 0.75 with a 56-wide column, (56 - 4) /
            // 0.75 truncates to 69.
            return (int) ((this.f_93618_ - DETAIL_SIDE_PADDING * 2) / textScale);
        }

        @Override
        public void m_5691_() {
            // The flag is set before closing, so the close hook sees a choice was made and sends
            // no -1.
            JewelPouchSelectionScreen.this.choiceSent = true;
            ModNetwork.CHANNEL.sendToServer(new JewelPouchSelectionMessage(this.index));
            JewelPouchSelectionScreen.this.m_7379_();
        }
    }
}
