/*
 * Builds a full-window credits screen for supporters. It shows a logo and headings, a continuously
 * scrolling list of supporter names, a column of tier buttons and a "support" link button. When a
 * tier is given, it also shows a 3D player preview wearing that tier's reward gear, with reward
 * icons and perk text. All elements are created once in the constructor and positioned from the
 * window size and font height. Picking a tier button replaces the screen with a new instance for
 * that tier, while the nested scroller keeps its own offset and timer between render calls.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ItemStackDisplayElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.PlayerGearRenderElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IMutableSpatial;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.framework.text.TextBorder;
import selnenor.vault.client.render.PatreonRewardGear;
import selnenor.vault.dynamodel.DynamicModel;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.item.gear.VaultArmorItem;
import selnenor.vault.item.gear.VaultAxeItem;
import selnenor.vault.item.gear.VaultSwordItem;
import selnenor.vault.www.patreon.PatreonManager;
import selnenor.vault.www.patreon.PatreonTier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SupportersCreditsScreen extends AbstractElementScreen {
    private static final ResourceLocation LOGO_LOCATION = VaultMod.id("textures/gui/title/logo.png");
    private static final ResourceLocation BACKGROUND_LOCATION = VaultMod.id("textures/gui/title/bg.png");
    public static final TextureAtlasRegion LOGO;

    static {
        LOGO = TextureAtlasRegion.of(ModTextureAtlases.TITLE, LOGO_LOCATION);
    }

    /**
     * With a null tier the screen shows only the headings, the names, the tier buttons and the
     * support link; no preview, perk text or reward icons are built.
     */
    public SupportersCreditsScreen(@Nullable PatreonTier currentTier) {
        super(new TextComponent("Patreon Rewards"), ScreenRenderers.getImmediate(),
                ScreenTooltipRenderer::create);
        Window window = Minecraft.m_91087_().m_91268_();
        setGuiSize(Spatials.size(window.m_85445_(), window.m_85446_()));

        TextureAtlasRegion logoRegion = TextureAtlasRegion.of(ModTextureAtlases.TITLE, VaultMod.id("gui/title/logo"));
        addElement(new TextureAtlasElement<>(
                Spatials.positionXY(15, 15),
                Spatials.size(
                        (int) (logoRegion.getSprite().m_118405_() * 0.1),
                        (int) (logoRegion.getSprite().m_118408_() * 0.1)
                ),
                logoRegion
        ).scale(0.1F, 0.1F).layout(this.translateWorldSpatial()));

        // The label's y is 20 + scaled logo height + 5. The logo starts at y 15, so the label sits
        // 10 px below the logo's bottom edge.
        addElement(new LabelElement<>(
                Spatials.positionXYZ(16, 20 + (int) (logoRegion.getSprite().m_118408_() * 0.1) + 5, 5),
                new TextComponent("Patreon Supporters"),
                LabelTextStyle.defaultStyle()
                        .shadowFromTextColor()
                        .scale(0.75F)
        ));

        // The thank-you line sits 2 px lower than the heading plus the heading's height at 0.75
        // scale, so the two lines stack without overlapping.
        LabelElement<?> thankYouLabel = new LabelElement<>(
                Spatials.positionXYZ(16, 22 + (int) (TextBorder.DEFAULT_FONT.get().f_92710_ * 0.75F) +
                        (int) (logoRegion.getSprite().m_118408_() * 0.1) + 5, 5),
                new TextComponent("Thank you to the following people supporting via Patreon")
                        .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(0x00E0E0E0))),
                LabelTextStyle.defaultStyle()
                        .shadowFromTextColor()
                        .scale(0.5F)
        );
        addElement(thankYouLabel);

        // The scrolling names start just below the thank-you label
        int currentY = 22 + (int) (TextBorder.DEFAULT_FONT.get().f_92710_ * 0.75F) +
                (int) (logoRegion.getSprite().m_118408_() * 0.1) + 5 +
                (int) (TextBorder.DEFAULT_FONT.get().f_92710_ * 0.5F) + 8;
        // The name area extends down to 30 px above the bottom of the window.
        int scrollingNamesHeight = window.m_85446_() - currentY - 30;
        List<String> playerNames = new ArrayList<>();
        // Only entries whose tier is non-null are credited, and the map key is the text that gets
        // displayed.
        for (Map.Entry<String, PatreonManager.PatreonRewardSet> entry : PatreonManager.getInstance().getAllPlayers().entrySet()) {
            if(entry.getValue().getVaultHuntersTier() != null) {
                playerNames.add(entry.getKey());
            }
        }

        // Shuffling gives a different order each time the screen is constructed, including when a
        // tier button rebuilds it.
        Collections.shuffle(playerNames);

        // No scroller is added for an empty list. Otherwise it spans the left half of the window
        // minus 32 px.
        if (!playerNames.isEmpty()) {
            addElement(new VerticalScrollingNames(
                    Spatials.positionXYZ(16, currentY, 5)
                            .width((window.m_85445_() / 2) - 32)
                            .height(scrollingNamesHeight),
                    playerNames
            ));
        }

        // Tier buttons stack upward from the bottom-right. The first button's bottom edge sits 15
        // px above the screen bottom, because its height is the font height plus 8. Each later
        // button goes 5 px above the previous one's top.
        currentY = imageHeight - 15;
        currentY -= TextBorder.DEFAULT_FONT.get().f_92710_ + 8;
        int maxWidth = 0;
        // Iterating from the last visible tier to the first puts the last tier at the bottom.
        // maxWidth only grows, so each button is at least as wide as every button below it, and
        // all of them are right-aligned 15 px from the edge.
        for (int i = PatreonTier.getVisibleTiers().length - 1; i >= 0; i--) {
            PatreonTier tier = PatreonTier.getVisibleTiers()[i];
            TextComponent tier_label = new TextComponent(tier.getName());
            if(maxWidth < TextBorder.DEFAULT_FONT.get().m_92852_(tier_label) + 20) {
                maxWidth = TextBorder.DEFAULT_FONT.get().m_92852_(tier_label) + 20;
            }

            IMutableSpatial spatial = Spatials.positionXY(imageWidth - maxWidth - 15, currentY).width(maxWidth);
            // The current tier's button is disabled. Clicking any other button replaces this
            // screen with a fresh one built for that tier.
            addElement(new NineSliceButtonElement<>(spatial.height(TextBorder.DEFAULT_FONT.get().f_92710_ + 8),
                    ScreenTextures.BUTTON_EMPTY_DARK_GRAY_TEXTURES, () -> Minecraft.m_91087_()
                    .m_91152_(new SupportersCreditsScreen(tier)))
                    .label(() -> tier_label)
                    .setDisabled(tier == currentTier));
            currentY -= TextBorder.DEFAULT_FONT.get().f_92710_ + 8 + 5;
        }

        PlayerGearRenderElement<?> playerElement = null;
        if(currentTier != null) {
            // The preview is a 300 by 400 element centered on the screen. Equipment suppliers are
            // attached to it by the loops below.
            playerElement = addElement(new PlayerGearRenderElement<>(
                    Spatials.positionXYZ(imageWidth / 2 - 150, imageHeight / 2 - 200, 100),
                    Spatials.size(300, 400),
                    null,
                    () -> ""
            ).setModelScale(2.0F).setModelOffset(new Vector3f(0.0F, -120.0F, 0.0F)));

            // Perk lines are right-aligned 15 px from the right edge, starting at y 15. xOffset
            // subtracts the text width scaled by the same factor as the label, so the right edges
            // line up.
            int yOffset = 15;
            List<String> tierDescriptions = new ArrayList<>();
            tierDescriptions.add("You get:");
            tierDescriptions.addAll(currentTier.getPerks());
            for (String description : tierDescriptions) {
                // The first entry, the "You get:" heading, is drawn at 0.75 scale with a shadow,
                // and the perks at 0.5. Each line advances y by its scaled font height plus 2 px.
                boolean firstDescription = tierDescriptions.indexOf(description) == 0;
                TextComponent component = new TextComponent(description);
                int xOffset = imageWidth - 15 - (int) (TextBorder.DEFAULT_FONT.get()
                        .m_92852_(component) * (firstDescription ? 0.75F : 0.5F));

                addElement(new LabelElement<>(
                        Spatials.positionXYZ(xOffset, yOffset, 100),
                        component,
                        firstDescription ? LabelTextStyle.defaultStyle()
                                .shadowFromTextColor()
                                .scale(0.75F)
                                : LabelTextStyle.defaultStyle().scale(0.5F)
                ));

                yOffset += (int) (TextBorder.DEFAULT_FONT.get().f_92710_ * (firstDescription ? 0.75F : 0.5F)) + 2;
            }

            // Reward icons cover the current tier and every tier before it.
            List<ResourceLocation> allModels = new ArrayList<>();
            for (PatreonTier tier : currentTier.getCurrentAndPreviousTiers()) {
                allModels.addAll(tier.getModelRewards());
            }
            final PatreonTier highestTier = PatreonTier.getHighestTier(currentTier.getCurrentAndPreviousTiers());
            int maxPerRow = 4;
            // Icons fill a grid of four per row, running right to left and taking models from the
            // end of the list. For i = 0 the icon is at x = imageWidth - 31, y = yOffset + 10. For
            // i = 5 it is column 1, row 1, so x = imageWidth - 51, y = yOffset + 30. A model with
            // no registry entry is skipped but still uses up its slot, which leaves a gap.
            for (int i = 0; i < allModels.size(); i++) {
                ResourceLocation model = allModels.get(allModels.size() - 1 - i);
                int x = imageWidth - 15 - (i % maxPerRow) * 20 - 16;
                int y = yOffset + 10 + (i / maxPerRow) * 20;

                Optional<Pair<? extends DynamicModel<?>, Item>> modelItem = ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(model);
                if (modelItem.isEmpty()) {
                    continue;
                }

                final Pair<? extends DynamicModel<?>, Item> modelItemPair = modelItem.get();
                // A model that has a registry entry but no display stack makes orElseThrow throw
                // NoSuchElementException, which aborts building the screen.
                ItemStack modelItemStack = PatreonRewardGear.displayStack(model).orElseThrow();
                if(playerElement != null) {
                    modelItemPair.getSecond().getEquipmentSlot(modelItemStack);
                    // Armor goes to its own equipment slot on the preview. When several models
                    // share a slot, the one applied last stays on the preview.
                    if(modelItemPair.getSecond() instanceof VaultArmorItem armorItem) {
                        playerElement.setEquipmentSupplier(armorItem.m_40402_(), () -> modelItemStack);
                    } else if(modelItemPair.getSecond() instanceof VaultSwordItem || modelItemPair.getSecond() instanceof VaultAxeItem && playerElement.hasMainHand()) {
                        playerElement.setMainHandSupplier(() -> modelItemStack);
                    }
                }

                // Each icon's tooltip has two lines: the model's display name, followed by a line
                // taken from the stack.
                addElement(new ItemStackDisplayElement<>(Spatials.positionXYZ(x, y, 10).size(16, 16), modelItemStack)
                                .tooltip(Tooltips.multi(TooltipDirection.RIGHT, () -> List.of(new TextComponent(modelItemPair.getFirst().getDisplayName()), modelItemStack.m_41786_())))
                );
            }

            // The highest tier's rewards are applied again after the grid loop, so they are set
            // last. They therefore override any earlier tier's gear in the same preview slot. This
            // loop adds no icons.
            for (ResourceLocation model : highestTier.getModelRewards()) {
                Optional<Pair<? extends DynamicModel<?>, Item>> modelItem = ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(model);
                if (modelItem.isEmpty()) {
                    continue;
                }

                final Pair<? extends DynamicModel<?>, Item> modelItemPair = modelItem.get();
                ItemStack modelItemStack = PatreonRewardGear.displayStack(model).orElseThrow();
                if(playerElement != null) {
                    modelItemPair.getSecond().getEquipmentSlot(modelItemStack);
                    if(modelItemPair.getSecond() instanceof VaultArmorItem armorItem) {
                        playerElement.setEquipmentSupplier(armorItem.m_40402_(), () -> modelItemStack);
                    } else if(modelItemPair.getSecond() instanceof VaultSwordItem || modelItemPair.getSecond() instanceof VaultAxeItem && playerElement.hasMainHand()) {
                        playerElement.setMainHandSupplier(() -> modelItemStack);
                    }
                }
            }
        }
        // The support link is anchored bottom-left, with its bottom edge 15 px above the screen
        // bottom. Its width equals the width of its text.
        currentY = imageHeight - 15 - TextBorder.DEFAULT_FONT.get().f_92710_;
        IMutableSpatial spatial = Spatials.positionXYZ(16, currentY, 5).width(TextBorder.DEFAULT_FONT.get().m_92852_(new TextComponent("Support us here!")));
        addElement(new NineSliceButtonElement<>(spatial.height(TextBorder.DEFAULT_FONT.get().f_92710_),
                new NineSliceButtonElement.NineSliceButtonTextures(ScreenTextures.NINE_SLICE_EMPTY, ScreenTextures.NINE_SLICE_EMPTY, ScreenTextures.NINE_SLICE_EMPTY, ScreenTextures.NINE_SLICE_EMPTY),
                () -> Util.m_137581_().m_137646_("https://www.supporters.example/page"))
                .label(() -> new TextComponent("Support us here!").m_130940_(ChatFormatting.UNDERLINE))
                .layout(this.translateWorldSpatial())
        );
    }

    /**
     * Returning false keeps the screen open when the inventory key is pressed.
     */
    @Override
    protected boolean closesOnInventoryKey() {
        return false;
    }

    @Override
    protected void renderBackgroundFill(@NotNull PoseStack stack) {
        RenderSystem.m_69482_();
        RenderSystem.m_157456_(0, BACKGROUND_LOCATION);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        m_93133_(stack, 0, 0, 0.0F, 0.0F, this.f_96543_, this.f_96544_, this.f_96543_,
                this.f_96544_);
        RenderSystem.m_69465_();
        // Draws a fill over the whole background texture. Integer.MIN_VALUE is the bit pattern
        // 0x80000000, so only the top byte of the color is set.
        m_93172_(stack, 0, 0, this.f_96543_, this.f_96544_, Integer.MIN_VALUE);
    }

    /**
     * A clipped list that scrolls names upward forever. The end of the list wraps back to the
     * start, and lines fade within 40 px of the top and bottom edges.
     */
    public static class VerticalScrollingNames extends AbstractSpatialElement<VerticalScrollingNames>
            implements IRenderedElement {

        private final List<String> names;
        /**
         * Scroll offset in pixels, kept within one full cycle of the list.
         */
        private float scrollPosition = 0.0f;
        /**
         * The value -1 marks that no frame has been drawn yet, so the first render moves the list
         * by zero.
         */
        private long lastRenderNanos = -1L;

        public VerticalScrollingNames(ISpatial spatial, List<String> names) {
            super(spatial);
            this.names = new ArrayList<>();
            // The names are copied into the element's own list, and one entry equal to the text
            // "null" is removed.
            this.names.addAll(names);
            this.names.remove("null");
        }

        /**
         * The element is always visible. setVisible does nothing, so visibility cannot be switched
         * off through this element.
         */
        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public void setVisible(boolean visibility) {
        }

        @Override
        public void render(IElementRenderer renderer, @NotNull PoseStack matrixStack,
                           int mouseX, int mouseY, float partialTicks) {
            // Returning early on an empty list also avoids a zero cycle height, which would make
            // the modulo below produce NaN.
            if (names.isEmpty())
                return;

            Font font = TextBorder.DEFAULT_FONT.get();
            int lineSpacing = 8;
            float adjustedLineHeight = font.f_92710_ * 0.5f;
            // Each name takes half the font height plus 8 px. For example, a font height of 9
            // gives 12.5 px per name, so 10 names make a 125 px cycle.
            float totalScrollHeight = names.size() * (adjustedLineHeight + lineSpacing);
            float scrollSpeed = 30.0f;
            // Advances by the real time elapsed since the previous render call, at 30 px per
            // second, e.g. 0.5 s moves the list 15 px.
            long nowNanos = System.nanoTime();
            float elapsedSeconds = lastRenderNanos < 0L ? 0.0f : (nowNanos - lastRenderNanos) / 1.0E9f;
            lastRenderNanos = nowNanos;
            scrollPosition += scrollSpeed * elapsedSeconds;
            // The double modulo keeps the offset in [0, cycle) even for a negative value. With a
            // 125 px cycle, 130 becomes 5.
            scrollPosition = ((scrollPosition % totalScrollHeight) + totalScrollHeight)
                    % totalScrollHeight;

            float componentHeight = worldSpatial.height();
            float startX = worldSpatial.x();
            float componentY = worldSpatial.y();
            float fadeZoneHeight = 40.0f;

            // The clip is closed in finally, so a failure while drawing cannot leave the clip
            // region active for later elements.
            renderer.beginClipRegion(worldSpatial);

            try {
                RenderSystem.m_69478_();

                for (int i = 0; i < names.size(); i++) {
                    String name = names.get(i);

                    float baseY = componentY + (i * (adjustedLineHeight + lineSpacing) - scrollPosition);

                    float renderY = baseY;
                    boolean shouldRender = false;

                    // Try the unwrapped position first, then one full cycle above and below
                    if (baseY + adjustedLineHeight >= componentY - fadeZoneHeight &&
                            baseY <= componentY + componentHeight + fadeZoneHeight) {
                        renderY = baseY;
                        shouldRender = true;
                    } else {
                        // The offset is below one cycle, so adding a cycle moves names that
                        // scrolled off the top back below the last name, which makes the loop
                        // seamless. For example, with a 125 px cycle and an offset of 100, name 0
                        // has baseY = top - 100 and is wrapped to top + 25.
                        float wrappedY = baseY + totalScrollHeight;
                        if (wrappedY + adjustedLineHeight >= componentY - fadeZoneHeight &&
                                wrappedY <= componentY + componentHeight + fadeZoneHeight) {
                            renderY = wrappedY;
                            shouldRender = true;
                        } else {
                            // Subtracting a cycle is tried last, for rows whose unwrapped position
                            // lies below the visible area.
                            wrappedY = baseY - totalScrollHeight;
                            if (wrappedY + adjustedLineHeight >= componentY - fadeZoneHeight &&
                                    wrappedY <= componentY + componentHeight + fadeZoneHeight) {
                                renderY = wrappedY;
                                shouldRender = true;
                            }
                        }
                    }

                    if (shouldRender) {
                        float alpha = 1.0f;
                        // The top distance is measured from the line's top to the box's top, and
                        // the bottom distance from the line's bottom to the box's bottom.
                        float distanceFromTop = renderY - componentY;
                        float distanceFromBottom = (componentY + componentHeight) - (renderY + adjustedLineHeight);

                        if (distanceFromTop >= 0 && distanceFromTop < fadeZoneHeight) {
                            alpha = distanceFromTop / fadeZoneHeight;
                        } else if (distanceFromBottom >= 0 && distanceFromBottom < fadeZoneHeight) {
                            alpha = distanceFromBottom / fadeZoneHeight;
                        } else if (distanceFromTop < 0 || distanceFromBottom < 0) {
                            continue;
                        }

                        if (alpha < 0.15f)
                            continue;

                        alpha = Math.max(0.0f, Math.min(1.0f, alpha));

                        int alphaInt = (int) (alpha * 255.0f) & 0xFF;
                        int colorWithAlpha = 0x00E0E0E0 | (alphaInt << 24);

                        font.m_92883_(matrixStack, name, startX, renderY, colorWithAlpha);
                    }
                }

                // Resets all four color factors to 1 after the loop, so drawing that follows
                // starts from full color.
                RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);

            } finally {
                renderer.endClipRegion();
            }
        }
    }


}
