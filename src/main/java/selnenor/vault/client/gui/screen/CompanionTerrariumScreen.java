/*
 * Draws the companion terrarium container screen: a row of five tabs along the top edge, a shared
 * body with the container's slots, and either an overview of four companion slots or the details
 * of one companion. The constructor builds the element tree once, choosing overview or companion
 * content from the active tab at that moment; tab clicks, theme picks, renames and releases are
 * only sent to the server from here. Per-frame drawing in m_6305_ and renderSlotItems adds text,
 * icons and tooltips on top of the elements. The info panel, the release panel and name editing
 * are driven by flags that anonymous element overrides read on every render. The modifier grid is
 * rebuilt on every m_181908_ call, and preview entities come from a static cache shared by all
 * instances.
 */
package selnenor.vault.client.gui.screen;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.animation.ElementAnimator;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.EntityModelElement;
import selnenor.vault.client.gui.framework.element.HorizontalNumberedProgressBarElement;
import selnenor.vault.client.gui.framework.element.HorizontalProgressBarElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.framework.element.TextInputElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.config.CompanionTerrariumConfig;
import selnenor.vault.container.CompanionTerrariumContainer;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.entity.entity.pet.PetHelper;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionParticleTrailItem;
import selnenor.vault.item.CompanionPetManager;
import selnenor.vault.item.CompanionSeries;
import selnenor.vault.network.message.ServerboundTerrariumReleaseMessage;
import selnenor.vault.network.message.ServerboundTerrariumRenameMessage;
import selnenor.vault.network.message.ServerboundTerrariumTabChangeMessage;
import selnenor.vault.network.message.ServerboundTerrariumThemeChangeMessage;
import selnenor.vault.util.Tween;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class CompanionTerrariumScreen extends AbstractElementContainerScreen<CompanionTerrariumContainer> {
    /**
     * Each top tab is 28 wide with 3 pixels between tabs; handleTabClick, renderTabIcons and the
     * constructor all place tabs from these values.
     */
    private static final int TAB_WIDTH = 28;
    private static final int TAB_SPACING = 3;
    /**
     * Evaluates to -19, so tab icons sit 19 pixels above the body's top edge, inside the tabs that
     * start at -28.
     */
    private static final int TAB_ICON_Y = -24 + 5;

    // Theme/skin tab icons (positioned vertically on the left side)
    private static final TextureAtlasRegion[] THEME_ICONS = {
            ScreenTextures.TAB_ICON_THEME_1,
            ScreenTextures.TAB_ICON_THEME_2,
            ScreenTextures.TAB_ICON_THEME_3,
            ScreenTextures.TAB_ICON_THEME_4
    };

    // Name edit mode
    private static final ResourceLocation NAMETAG_ICON = VaultMod.id("textures/gui/nametag_gui.png");

    // Release confirm panel
    private static final int RELEASE_PANEL_WIDTH = 110;
    /**
     * Evaluates to 95. This fits the message label at panelY+5 (50 high), the Confirm button at
     * panelY+55 and the Cancel button at panelY+73, each 14 high, so Cancel ends at 87 and leaves
     * 8 pixels of border.
     */
    private static final int RELEASE_PANEL_HEIGHT = 50 + 25 + 16 + 4;

    // Info panel
    private static final int INFO_PANEL_WIDTH = 50 + 16 + 5 + 44;
    /**
     * Four 12-pixel text lines start 6 pixels in, so the last line begins at 42 and fits within
     * the 58-pixel height.
     */
    private static final int INFO_PANEL_HEIGHT = 58;

    /**
     * Tab index 0 is the overview, and tab index n (1 to 4) shows companion slot n-1. Every place
     * that maps between tabs and slots subtracts or adds one.
     */
    private static final int TOTAL_TAB_COUNT = 5; // 1 overview + 4 companion slots
    /**
     * Centres the tab row in the 176-pixel body: 5*28 + 4*3 = 152 and (176-152)/2 = 12, so the
     * tabs start at x = 12, 43, 74, 105 and 136.
     */
    private final int tabStartX;

    // Theme tabs
    private final List<TabElement<?>> themeTabs = new ArrayList<>();
    /**
     * Stays empty on companion tabs because only buildThemeTabs fills it. That makes
     * renderThemeTabTooltips return at once there.
     */
    private List<CompanionTerrariumConfig.ThemeEntry> themeEntries = List.of();

    // Name edit elements
    private LabelElement<?> nameLabel;
    private TextInputElement<?> nameInput;
    /**
     * While true, keyboard and character input goes to nameInput and a left click outside the
     * input confirms the rename.
     */
    private boolean isEditingName = false;
    /**
     * The name shown when editing began ("Companion" if the stack had none). confirmRename
     * compares against it to decide whether a rename message is needed.
     */
    private String originalName;

    // Info panel
    private final ElementAnimator infoPanelAnimation = new ElementAnimator(false, ElementAnimator.Playback.HOLD_ON_LAST_FRAME)
            .addFrame(ElementAnimator.Property.X, 0.0f, 117.0f, Tween.EASE_INOUT_QUADRATIC)
            .addFrame(ElementAnimator.Property.X, 10.0f, 0.0f, Tween.EASE_INOUT_QUADRATIC);
    /**
     * The X value runs from 117 at the first frame to 0 at the second. The info panel adds it to
     * its x offset, so the panel slides from just right of its resting place to rest.
     */
    private boolean infoPanelOpen = false;

    // Release confirmation panel
    private final ElementAnimator releaseConfirmAnimation = new ElementAnimator(false, ElementAnimator.Playback.HOLD_ON_LAST_FRAME)
            .addFrame(ElementAnimator.Property.X, 0.0f, 112.0f, Tween.EASE_INOUT_QUADRATIC)
            .addFrame(ElementAnimator.Property.X, 10.0f, 0.0f, Tween.EASE_INOUT_QUADRATIC);
    /**
     * Read by the four release-panel elements; when false they draw nothing and the Confirm and
     * Cancel buttons report themselves disabled.
     */
    private boolean releaseConfirmOpen = false;

    /**
     * Grid geometry in GUI-relative pixels: cells are 10+1 = 11 pixels, five per row. For example,
     * the eighth icon (index 7) lands in column 2, row 1, at x = 104+22 = 126 and y = 55+11 = 66.
     */
    private static final int MODIFIER_GRID_X = 104;
    private static final int MODIFIER_GRID_Y = 55;
    private static final int MODIFIER_ICON_SIZE = 10;
    private static final int MODIFIER_GRID_SPACING = 1;
    private static final int MODIFIER_GRID_COLUMNS = 5;
    /**
     * A modifier with this id is left out of the grid and drawn alone at the challenge icon
     * position, at its own size.
     */
    private static final ResourceLocation COMPANION_CHALLENGE_ID = VaultMod.id("companion_challenge");
    private static final int CHALLENGE_ICON_SIZE = 9;
    private static final int CHALLENGE_ICON_X = 27;
    private static final int CHALLENGE_ICON_Y = 30;

    /**
     * x and y are offsets from the GUI origin. The challenge entry stores zeros because it is
     * drawn at CHALLENGE_ICON_X/Y instead.
     */
    private record ModifierGridEntry(TextureAtlasRegion icon, VaultModifier<?> modifier, int count, int x, int y) {}
    private final List<ModifierGridEntry> modifierGridEntries = new ArrayList<>();
    /**
     * Null when the active companion has no challenge modifier with an icon; render and tooltip
     * code check this before using it.
     */
    private ModifierGridEntry companionChallengeEntry = null;

    /**
     * Static, so preview entities outlive one screen and are reused when the same companion is
     * shown again. Guava drops entries past ten or two minutes after last access.
     */
    private static final Cache<String, LivingEntity> CACHED_COMPANIONS = CacheBuilder.newBuilder()
            .maximumSize(10)
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .build();

    /**
     * Everything added here stays for the life of the screen, so content for the other tabs is
     * never built in this instance.
     */
    public CompanionTerrariumScreen(CompanionTerrariumContainer container, Inventory inventory, Component title) {
        super(container, inventory, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
        // The body is 176 wide and 179+28 = 207 tall.
        this.setGuiSize(Spatials.size(176, 179 + 28));

        final int totalTabWidth = TAB_WIDTH * 5 + TAB_SPACING * 4;
        this.tabStartX = (176 - totalTabWidth) / 2;

        // Render tabs (behind body)
        for (int tabIdx = 0; tabIdx < TOTAL_TAB_COUNT; tabIdx++) {
            // Same formula as in renderTabIcons and handleTabClick; changing it here alone would
            // put hit areas and icons out of line with the drawn tab.
            final int xPos = this.tabStartX + tabIdx * (TAB_WIDTH + TAB_SPACING);
            // A final copy of the loop index for the anonymous class to capture.
            final int currentTab = tabIdx;
            this.addElement(new TextureAtlasElement(
                    Spatials.positionXYZ(xPos, -28, 1),
                    ScreenTextures.TAB_BACKGROUND_TOP
            ) {
                @Override
                public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                    // Read on every frame, so the highlight follows the active tab without
                    // rebuilding the element.
                    boolean isSelected = currentTab == CompanionTerrariumScreen.this.f_97732_.getActiveTab();
                    // The overview tab always counts as available; a companion tab counts as
                    // available only when its slot's stack does not report m_41619_.
                    boolean hasCompanion = currentTab == 0 || !CompanionTerrariumScreen.this.f_97732_.getCompanionInSlot(currentTab - 1).m_41619_();

                    TextureAtlasRegion texture;
                    if (isSelected) {
                        texture = ScreenTextures.TAB_BACKGROUND_TOP_SELECTED;
                    } else if (hasCompanion) {
                        texture = ScreenTextures.TAB_BACKGROUND_TOP;
                    } else {
                        texture = ScreenTextures.TAB_BACKGROUND_TOP_DISABLED;
                    }

                    // Unselected tabs are drawn 4 pixels lower, so the selected tab rises above
                    // the others. handleTabClick uses the same 4-pixel difference for its hit
                    // area.
                    renderer.render(texture, poseStack,
                            this.worldSpatial.x(),
                            this.worldSpatial.y() + (isSelected ? 0 : 4),
                            hasCompanion ? 1 : -1);
                }
            }.layout(this.translateWorldSpatial()));
        }

        // Body background
        this.addElement(new NineSliceElement(
                Spatials.positionXY(0, 0).size(this.getGuiSpatial()),
                ScreenTextures.DEFAULT_WINDOW_BACKGROUND
        ).layout(this.translateWorldSpatial()));

        // Player inventory label
        this.addElement(new LabelElement<>(
                Spatials.positionXYZ(7, container.m_38853_(8).f_40221_ - 11, 2),
                inventory.m_5446_().m_6881_().m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)),
                LabelTextStyle.defaultStyle().left()
        ).layout(this.translateWorldSpatial()));

        // Slots, with disabled backgrounds for locked slots
        this.addElement(new SlotsElement<>(Spatials.zero(), container.f_38839_,
                slot -> {
                    // Locked relic, trail and ancient relic slots each get a disabled background;
                    // every other slot, locked or not, uses the inset background.
                    if (slot instanceof CompanionTerrariumContainer.RelicSlot relicSlot && !relicSlot.isUnlocked()) {
                        return ScreenTextures.ITEM_SLOT_COMPANION_SLOT_DISABLED;
                    }
                    if (slot instanceof CompanionTerrariumContainer.TrailSlot trailSlot && !trailSlot.isUnlocked()) {
                        return ScreenTextures.ITEM_SLOT_RELIC_SLOT_DISABLED;
                    }
                    if (slot instanceof CompanionTerrariumContainer.AncientRelicSlot ancientSlot && !ancientSlot.isUnlocked()) {
                        return ScreenTextures.ITEM_SLOT_ANCIENT_RELIC_DISABLED;
                    }
                    return ScreenTextures.INSET_ITEM_SLOT_BACKGROUND;
                }
        ).layout(this.translateWorldSpatial()));

        // Chosen once at construction. Later tab changes are only sent to the server from
        // handleTabClick.
        if (container.getActiveTab() == 0) {
            buildOverviewTab();
        } else {
            buildCompanionTab();
        }
    }

    /**
     * Runs only on companion tabs. It rebuilds the modifier grid from the current stack so relic
     * changes show up, advances both panel animations by one step, and ticks the edit box while
     * renaming.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (this.f_97732_.getActiveTab() >= 1) {
            computeModifierGrid(this.f_97732_.getActiveCompanionStack());
            infoPanelAnimation.tick(1f);
            releaseConfirmAnimation.tick(1f);
            if (isEditingName) {
                nameInput.tickEditBox();
            }
        }
    }

    /**
     * The overview body shows only the title and theme tabs as elements; companion rows are drawn
     * each frame by renderOverviewDetails.
     */
    private void buildOverviewTab() {
        // Title
        this.addElement(new LabelElement<>(
                Spatials.positionXYZ(7, 7, 2),
                new TextComponent("Companion Terrarium").m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)),
                LabelTextStyle.defaultStyle().left()
        ).layout(this.translateWorldSpatial()));

        buildThemeTabs();
    }

    private void buildThemeTabs() {
        // If the config has no themes, no tabs are built and renderThemeTabTooltips finds an empty
        // list and returns.
        themeEntries = ModConfigs.COMPANION_TERRARIUM.getThemes();
        if (themeEntries.isEmpty()) return;

        ResourceLocation currentTheme = f_97732_.getThemeId();

        // At most THEME_ICONS.length tabs are built, so any themes past the fourth get no tab.
        for (int i = 0; i < themeEntries.size() && i < THEME_ICONS.length; i++) {
            final CompanionTerrariumConfig.ThemeEntry theme = themeEntries.get(i);
            boolean isSelected = theme.getId().equals(currentTheme);

            // The tabs sit at y = 10, 40, 70 and 100. renderThemeTabTooltips repeats this formula
            // for its hover boxes.
            int yPos = 10 + i * 30;
            final TabElement<?> tab = new TabElement<>(
                    Spatials.positionXY(-24, yPos),
                    THEME_ICONS[i],
                    () -> selectTheme(theme)
            );
            tab.setSelected(isSelected);
            tab.layout(this.translateWorldSpatial());
            this.addElement(tab);
            themeTabs.add(tab);
        }
    }

    /**
     * Clicking the current theme does nothing. Otherwise the screen sends the change and updates
     * the tab highlights at once, without waiting for the server to report the new theme.
     */
    private void selectTheme(CompanionTerrariumConfig.ThemeEntry theme) {
        if (!theme.getId().equals(f_97732_.getThemeId())) {
            ModNetwork.sendToServer(new ServerboundTerrariumThemeChangeMessage(f_97732_.getPos(), theme.getId()));
            Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            for (int i = 0; i < themeTabs.size() && i < themeEntries.size(); i++) {
                themeTabs.get(i).setSelected(themeEntries.get(i).getId().equals(theme.getId()));
            }
        }
    }

    /**
     * Starts with the temporal modifier's name, then lists every modifier id from the filled relic
     * slots and the ancient relic, counted across all of them. For example, two relics that both
     * carry the same id produce one line " Name x2". The LinkedHashMap keeps first-seen order, and
     * ids that VaultModifierRegistry cannot resolve are left out.
     */
    private List<Component> buildModifierTooltip(ItemStack companion, VaultModifier<?> temporalModifier) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(new TextComponent(temporalModifier.getDisplayName())
                .m_130948_(Style.f_131099_.m_131148_(temporalModifier.getDisplayTextColor())));

        // Collect relic/ancient relic modifiers
        Map<ResourceLocation, Integer> modifierCounts = new LinkedHashMap<>();
        int relicSlots = CompanionItem.getRelicSlots(companion);
        for (int slot = 0; slot < relicSlots; slot++) {
            CompanionItem.getRelic(companion, slot).ifPresent(
                    pair -> pair.getSecond().forEach(id -> modifierCounts.merge(id, 1, Integer::sum)));
        }
        CompanionItem.getAncientRelic(companion).ifPresent(
                pair -> pair.getSecond().forEach(id -> modifierCounts.merge(id, 1, Integer::sum)));

        // The "Relic Modifiers:" section is added only when at least one relic id was found, even
        // if none of them resolves.
        if (!modifierCounts.isEmpty()) {
            tooltip.add(TextComponent.f_131282_);
            tooltip.add(new TextComponent("Relic Modifiers:").m_130940_(ChatFormatting.GRAY));
            modifierCounts.forEach((id, count) ->
                    VaultModifierRegistry.getOpt(id).ifPresent(mod -> {
                        String text = count > 1 ? mod.getDisplayName() + " x" + count : mod.getDisplayName();
                        tooltip.add(new TextComponent(" " + text)
                                .m_130948_(Style.f_131099_.m_131148_(mod.getDisplayTextColor())));
                    })
            );
        }
        return tooltip;
    }

    /**
     * If the active stack reports m_41619_, only the shared slots and background are built, and
     * nameLabel and nameInput stay unset.
     */
    private void buildCompanionTab() {
        ItemStack companionStack = this.f_97732_.getActiveCompanionStack();
        if (companionStack.m_41619_()) return;

        // === Name Label ===
        String companionName = CompanionItem.getPetName(companionStack);
        // A null or empty stored name falls back to "Companion"; startEditingName and
        // renderOverviewDetails use the same fallback.
        if (companionName == null || companionName.isEmpty()) companionName = "Companion";
        nameLabel = new LabelElement<>(
                Spatials.positionXYZ(17, 7, 1),
                new TextComponent(companionName).m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)),
                LabelTextStyle.left()
        ).layout(this.translateWorldSpatial());
        this.addElement(nameLabel);

        // Name input widget (hidden by default, edit mode triggered by clicking name tag icon)
        nameInput = new TextInputElement<>(
                Spatials.positionXYZ(17, 5, 10).size(100, 12),
                Minecraft.m_91087_().f_91062_
        );
        // Limits typed names to 32 characters.
        nameInput.setMaxLength(32);
        // Hidden until startEditingName makes it visible and hides nameLabel in its place.
        nameInput.setVisible(false);
        this.addElement(nameInput.layout(this.translateWorldSpatial()));

        // === Entity Model Preview ===
        final EntityModelElement<?> modelElement = new EntityModelElement<>(
                Spatials.positionXY(25, 18),
                Spatials.size(54, 72),
                () -> getCachedCompanion(companionStack),
                Spatials.positionXY(0, -10),
                1
        );
        // The model element gets its entity through a supplier, so getCachedCompanion runs when
        // the element asks. A null result is possible when there is no level, no pet type or no
        // entity.
        this.addElement(modelElement.layout(this.translateWorldSpatial()));

        // === Hearts ===
        int x = 27;
        // One heart per point of maximum hearts, 9 pixels apart from x=27, filled for the first
        // getCompanionHearts of them. With a maximum of 5 and 3 current, hearts sit at 27, 36 and
        // 45 filled and at 54 and 63 empty.
        for (int i = 0; i < CompanionItem.getCompanionMaxHearts(companionStack); i++) {
            boolean isFull = i < CompanionItem.getCompanionHearts(companionStack);
            this.addElement(new TextureAtlasElement<>(
                    Spatials.positionXYZ(x, 20, 5),
                    isFull ? ScreenTextures.FULL_HEART : ScreenTextures.EMPTY_HEART
            ).layout(this.translateWorldSpatial()));
            x += 9;
        }

        // === XP Bar (under hearts) ===
        this.addElement(new HorizontalNumberedProgressBarElement(
                Spatials.positionXYZ(31, 80, 300),
                ScreenTextures.COMPANION_HOME_XP_BAR,
                ScreenTextures.COMPANION_HOME_XP_BAR_PROGRESS,
                () -> (float) CompanionItem.getCompanionXP(companionStack)
                        / Math.max(1, CompanionItem.getXPRequiredForNextLevel(companionStack)),
                HorizontalProgressBarElement.Direction.LEFT_TO_RIGHT,
                () -> CompanionItem.getCompanionLevel(companionStack),
                String::valueOf,
                TextColor.m_131266_(0xFFED2D),
                LabelTextStyle.border4(TextColor.m_131266_(0x47150B)),
                HorizontalNumberedProgressBarElement.Style.CENTER,
                Spatials.positionY(4).positionZ(5)
        ).layout(this.translateWorldSpatial()));

        // === Temporal Modifier (top right, with tooltip) ===
        if (CompanionItem.getTemporalModifier(companionStack).isPresent()) {
            Optional<VaultModifier<?>> modifierOptional =
                    VaultModifierRegistry.getOpt(CompanionItem.getTemporalModifier(companionStack).get());
            // The 32-pixel icon is added only when the id resolves in the registry and the
            // modifier has an icon; otherwise nothing is shown in that spot.
            if (modifierOptional.isPresent() && modifierOptional.get().getIcon().isPresent()) {
                this.addElement(new TextureAtlasElement<>(
                        Spatials.positionXYZ(116, 20, 5),
                        Spatials.size(32, 32),
                        TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS,
                                modifierOptional.get().getIcon().get())
                ).scale(2f, 2f)
                .tooltip(Tooltips.multi(() -> List.of(
                        new TextComponent(modifierOptional.get().getDisplayName())
                                .m_130948_(Style.f_131099_.m_131148_(modifierOptional.get().getDisplayTextColor())),
                        new TextComponent("Duration: " + UIHelper.formatTimeString(CompanionItem.getTemporalDuration(companionStack))))))
                .layout(this.translateWorldSpatial()));
            }
        }

        // Builds the grid now so the first frame has icons before the first m_181908_ call
        // rebuilds it.
        computeModifierGrid(companionStack);
        buildInfoButton(companionStack);
        buildReleaseButton(companionStack);
    }

    /**
     * Both side buttons sit in a column at x = -20, left of the body. Opening either panel clears
     * the other panel's flag, so only one panel draws at a time.
     */
    private void buildInfoButton(ItemStack companionStack) {
        int infoBtnX = -20;
        int infoBtnY = 1;

        this.addElement(new ButtonElement<>(
                Spatials.positionXYZ(infoBtnX, infoBtnY, 998),
                ScreenTextures.BUTTON_EMPTY_16_TEXTURES,
                () -> {
                    infoPanelOpen = !infoPanelOpen;
                    // Opening plays the slide forward. On closing, the flag is already false and
                    // the panel's render returns at once, so the reverse slide is not seen.
                    infoPanelAnimation.backwards(!infoPanelOpen).start();
                    releaseConfirmOpen = false; // close the other panel
                    Minecraft.m_91087_().m_91106_().m_120367_(
                            SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                }
        ).layout(this.translateWorldSpatial())
        .tooltip(Tooltips.single(
                () -> new TextComponent("Companion Info"))));

        this.addElement(new TextureAtlasElement<>(
                Spatials.positionXYZ(infoBtnX + 1, infoBtnY + 1, 999),
                Spatials.size(16, 16),
                TextureAtlasRegion.of(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/info_button"))
        ).layout(this.translateWorldSpatial()));

        // Expanding background panel, slides in from the left; hidden while the animation is past the threshold
        final int infoPanelX = -116;
        final int infoPanelY = 40;
        // The animation starts at 117, so the panel stays hidden until the slide has moved at
        // least one pixel. This keeps it from flashing at its far position when opened.
        final float infoHideThreshold = 116f;
        this.addElement(new NineSliceElement(
                Spatials.positionXYZ(infoPanelX, infoPanelY, -10).size(INFO_PANEL_WIDTH, INFO_PANEL_HEIGHT),
                ScreenTextures.DEFAULT_WINDOW_BACKGROUND) {
            @Override
            public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                // Drawing depends on both the flag and the animation, not on element visibility,
                // so this element stays in the tree on every companion tab.
                if (!CompanionTerrariumScreen.this.infoPanelOpen) return;
                float animX = CompanionTerrariumScreen.this.infoPanelAnimation.get(ElementAnimator.Property.X);
                if (animX >= infoHideThreshold) return;

                poseStack.m_85836_();
                // Shifts the panel by the animated offset. At animX 0 it rests at x = -116, and
                // its 115-pixel width puts its right edge at -1, just left of the body.
                poseStack.m_85837_(animX, 0, 0);
                super.render(renderer, poseStack, mouseX, mouseY, partialTick);

                // Render info text
                poseStack.m_85837_(0, 0, -9);
                Font font = Minecraft.m_91087_().f_91062_;
                int textColor = 0x3F3F3F;
                // Text starts 6 pixels inside the panel's top-left corner, with one line every 12
                // pixels.
                int tx = worldSpatial.x() + 6;
                int ty = worldSpatial.y() + 6;
                int lineHeight = 12;

                // Vault runs
                font.m_92883_(poseStack, CompanionItem.getVaultRuns(companionStack) + " Vault Runs", tx, ty, textColor);

                // Age
                long days = 0;
                // If the stored hatch date is missing or not an ISO date, LocalDate.parse throws
                // and the age stays at 0 days.
                try {
                    LocalDate hatchDate = LocalDate.parse(CompanionItem.getHatchedDate(companionStack));
                    days = ChronoUnit.DAYS.between(hatchDate, LocalDate.now());
                } catch (Exception ignored) {}
                font.m_92883_(poseStack, days + " Days Old", tx, ty + lineHeight, textColor);

                // Cooldown status
                int cooldown = CompanionItem.getCurrentCooldown(companionStack);
                // Zero or fewer hearts shows "Retired" even when a cooldown is still running; a
                // running cooldown shows "Resting"; otherwise "Ready".
                if (CompanionItem.getCompanionHearts(companionStack) <= 0) {
                    font.m_92883_(poseStack, "Retired", tx, ty + lineHeight * 2, 0xAA0000);
                } else if (cooldown > 0) {
                    // The remaining cooldown is multiplied by 20 before UIHelper.formatTimeString,
                    // the same scaling renderOverviewDetails uses.
                    font.m_92883_(poseStack, "Resting " + UIHelper.formatTimeString(cooldown * 20L),
                            tx, ty + lineHeight * 2, 0xAA0000);
                } else {
                    font.m_92883_(poseStack, "Ready", tx, ty + lineHeight * 2, 0x55AA55);
                }

                // Total cooldown for the current level
                int level = CompanionItem.getCompanionLevel(companionStack);
                float multiplier = ModConfigs.COMPANIONS.getCooldownMultiplier();
                int base = CompanionItem.getBaseCooldown(companionStack);
                // Each level above 1 adds base*multiplier, rounded once. For example, base 10,
                // multiplier 0.5 and level 3 give 10 + round(10) = 20; at level 1 the total is
                // just the base.
                int totalCooldown = base + Math.round(base * multiplier * (level - 1));
                font.m_92883_(poseStack, totalCooldown + " Minutes Cooldown", tx, ty + lineHeight * 3, textColor);

                poseStack.m_85849_();
            }
        }.layout(this.translateWorldSpatial()));

    }

    /**
     * The release button sits 20 pixels below the info button. The confirmation panel behind it is
     * made of four elements that share one animation and one flag.
     */
    private void buildReleaseButton(ItemStack companionStack) {
        int releaseBtnX = -20;
        int releaseBtnY = 21;

        // Release button (on the far-left column)
        this.addElement(new ButtonElement<>(
                Spatials.positionXYZ(releaseBtnX, releaseBtnY, 998),
                ScreenTextures.BUTTON_EMPTY_16_TEXTURES,
                () -> {
                    releaseConfirmOpen = !releaseConfirmOpen;
                    releaseConfirmAnimation.backwards(!releaseConfirmOpen).start();
                    infoPanelOpen = false; // close info panel
                    Minecraft.m_91087_().m_91106_().m_120367_(
                            SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                }
        ).layout(this.translateWorldSpatial())
        .tooltip(Tooltips.single(
                () -> new TextComponent("Release Companion"))));
        this.addElement(new TextureAtlasElement<>(
                Spatials.positionXYZ(releaseBtnX + 1, releaseBtnY + 1, 999),
                ScreenTextures.ICON_COMPANION_RELEASE
        ).layout(this.translateWorldSpatial()));

        // Confirmation panel (expands to the left)
        final int panelX = -111;
        final int panelY = 40;
        // One below the animation's starting value of 112, so the panel and its contents stay
        // hidden until the slide has begun.
        final float hideThreshold = 111f;
        this.addElement(new NineSliceElement(
                Spatials.positionXYZ(panelX, panelY, -10).size(RELEASE_PANEL_WIDTH, RELEASE_PANEL_HEIGHT),
                ScreenTextures.DEFAULT_WINDOW_BACKGROUND) {
            @Override
            public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                // The panel, the label and both buttons repeat this guard and translation with the
                // same animX, so they appear and slide as one unit.
                if (!CompanionTerrariumScreen.this.releaseConfirmOpen) return;
                float animX = CompanionTerrariumScreen.this.releaseConfirmAnimation.get(ElementAnimator.Property.X);
                if (animX >= hideThreshold) return;
                poseStack.m_85836_();
                poseStack.m_85837_(animX, 0, 0);
                super.render(renderer, poseStack, mouseX, mouseY, partialTick);
                poseStack.m_85849_();
            }
        }.layout(this.translateWorldSpatial()));

        // Message label
        this.addElement(new LabelElement(
                Spatials.positionXYZ(panelX + 5, panelY + 5, -9),
                Spatials.size(100, 50),
                new TextComponent("Releasing will destroy all relics and trails stored inside.")
                        .m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)),
                LabelTextStyle.wrap().left()
        ) {
            @Override
            public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                // Same guard and offset as the panel behind it, so the text moves with the panel.
                if (!CompanionTerrariumScreen.this.releaseConfirmOpen) return;
                float animX = CompanionTerrariumScreen.this.releaseConfirmAnimation.get(ElementAnimator.Property.X);
                if (animX >= hideThreshold) return;
                poseStack.m_85836_();
                poseStack.m_85837_(animX, 0, 0);
                super.render(renderer, poseStack, mouseX, mouseY, partialTick);
                poseStack.m_85849_();
            }
        }.layout(this.translateWorldSpatial()));

        // Confirm (red) and Cancel (gray) buttons
        int btnWidth = 98;
        int btnX = panelX + 6;
        int confirmY = panelY + 55;
        int cancelY = panelY + 55 + 18;
        this.addElement(new NineSliceButtonElement(
                Spatials.positionXYZ(btnX, confirmY, -9).size(btnWidth, 14),
                ScreenTextures.BUTTON_EMPTY_RED_TEXTURES,
                () -> {
                    // Tab n maps to companion slot n-1. The release is only sent to the server,
                    // and the flag is then cleared so the panel stops drawing.
                    int companionSlot = this.f_97732_.getActiveTab() - 1;
                    ModNetwork.sendToServer(new ServerboundTerrariumReleaseMessage(this.f_97732_.getPos(), companionSlot));
                    releaseConfirmOpen = false;
                }) {
            @Override
            public boolean isDisabled() {
                // The button accepts clicks only when the panel is open and fully slid in (animX
                // exactly 0), so a moving or hidden button cannot be pressed.
                return !releaseConfirmOpen || releaseConfirmAnimation.get(ElementAnimator.Property.X) != 0;
            }
            @Override
            public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                if (!CompanionTerrariumScreen.this.releaseConfirmOpen) return;
                float animX = CompanionTerrariumScreen.this.releaseConfirmAnimation.get(ElementAnimator.Property.X);
                if (animX >= hideThreshold) return;
                poseStack.m_85836_();
                poseStack.m_85837_(animX, 0, 0);
                super.render(renderer, poseStack, mouseX, mouseY, partialTick);
                poseStack.m_85849_();
            }
        }
        .label(() -> new TextComponent("Confirm").m_130940_(ChatFormatting.WHITE))
        .layout(this.translateWorldSpatial()));

        this.addElement(new NineSliceButtonElement(
                Spatials.positionXYZ(btnX, cancelY, -9).size(btnWidth, 14),
                ScreenTextures.BUTTON_EMPTY_GRAY_TEXTURES,
                () -> {
                    // Clears the flag and reverses the slide. Because render returns once the flag
                    // is false, the panel disappears at once.
                    releaseConfirmOpen = false;
                    releaseConfirmAnimation.backwards(true).start();
                    Minecraft.m_91087_().m_91106_().m_120367_(
                            SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                }) {
            @Override
            public boolean isDisabled() {
                // Same rule as Confirm: only active once the panel has settled at offset 0.
                return !releaseConfirmOpen || releaseConfirmAnimation.get(ElementAnimator.Property.X) != 0;
            }
            @Override
            public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                if (!CompanionTerrariumScreen.this.releaseConfirmOpen) return;
                float animX = CompanionTerrariumScreen.this.releaseConfirmAnimation.get(ElementAnimator.Property.X);
                if (animX >= hideThreshold) return;
                poseStack.m_85836_();
                poseStack.m_85837_(animX, 0, 0);
                super.render(renderer, poseStack, mouseX, mouseY, partialTick);
                poseStack.m_85849_();
            }
        }
        .label(() -> new TextComponent("Cancel"))
        .layout(this.translateWorldSpatial()));
    }

    /**
     * Clears the previous results first, so a changed or removed stack never leaves stale icons.
     * Non-companion stacks end with an empty grid and no challenge entry.
     */
    private void computeModifierGrid(ItemStack companionStack) {
        modifierGridEntries.clear();
        companionChallengeEntry = null;
        if (companionStack.m_41619_() || !(companionStack.m_41720_() instanceof CompanionItem)) return;

        // Counts each modifier id across all filled relic slots and the ancient relic, in
        // first-seen order, the same way buildModifierTooltip does.
        Map<ResourceLocation, Integer> modifierCounts = new LinkedHashMap<>();

        int relicSlotCount = CompanionItem.getRelicSlots(companionStack);
        for (int slot = 0; slot < relicSlotCount; slot++) {
            CompanionItem.getRelic(companionStack, slot).ifPresent(
                    pair -> pair.getSecond().forEach(id -> modifierCounts.merge(id, 1, Integer::sum)));
        }
        CompanionItem.getAncientRelic(companionStack).ifPresent(
                pair -> pair.getSecond().forEach(id -> modifierCounts.merge(id, 1, Integer::sum)));

        final int cellSize = MODIFIER_ICON_SIZE + MODIFIER_GRID_SPACING;
        int index = 0;
        for (var entry : modifierCounts.entrySet()) {
            var modOpt = VaultModifierRegistry.getOpt(entry.getKey());
            // Ids that do not resolve, or whose modifier has no icon, are skipped without taking a
            // grid index, so the grid has no gaps.
            if (modOpt.isEmpty() || modOpt.get().getIcon().isEmpty()) continue;

            // The challenge modifier keeps its count but does not take a grid cell; later
            // modifiers fill the space it would have used.
            if (entry.getKey().equals(COMPANION_CHALLENGE_ID)) {
                companionChallengeEntry = new ModifierGridEntry(
                        TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS, modOpt.get().getIcon().get()),
                        modOpt.get(), entry.getValue(), 0, 0);
                continue;
            }

            // Row-major placement: index 6 gives column 1, row 1, so x = 104+11 = 115 and y =
            // 55+11 = 66.
            int col = index % MODIFIER_GRID_COLUMNS;
            int row = index / MODIFIER_GRID_COLUMNS;
            int x = MODIFIER_GRID_X + col * cellSize;
            int y = MODIFIER_GRID_Y + row * cellSize;
            modifierGridEntries.add(new ModifierGridEntry(
                    TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS, modOpt.get().getIcon().get()),
                    modOpt.get(), entry.getValue(), x, y));
            index++;
        }
    }

    /**
     * Builds a frozen display entity for the stack, or returns the cached one. It returns null
     * with nothing cached when there is no pet type, no client level or no entity from
     * ModEntities.PET, so a later call tries again.
     */
    private LivingEntity getCachedCompanion(ItemStack companionStack) {
        String petType = CompanionItem.getPetType(companionStack);
        // The cache key is the pet type together with the stack's tag, so companions that differ
        // in name, trail or skins each get their own entity. An entry expires two minutes after
        // its last access, or is evicted past ten entries.
        if (petType == null) return null;
        String cacheKey = petType + "|" + companionStack.m_41783_();

        LivingEntity entity = CACHED_COMPANIONS.getIfPresent(cacheKey);
        if (entity != null) return entity;

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return null;

        CompanionSeries series = CompanionItem.getPetSeries(companionStack);

        PetEntity pet = ModEntities.PET.m_20615_(level);
        if (pet == null) return null;

        // Variant traits are applied only for the PET series; other series rely on companion data,
        // spawn data and skins alone.
        if (series == CompanionSeries.PET) {
            PetHelper.getVariant(petType).ifPresent(variant -> {
                if (variant.traits() != null) variant.traits().apply(pet);
            });
        }

        pet.setCompanionData(companionStack);
        CompoundTag spawnData = CompanionItem.getSpawnData(companionStack);
        // Spawn data is applied after setCompanionData, so anything it sets is written later.
        if (spawnData != null) pet.setVanillaEntityData(spawnData);

        // Apply particle trail
        List<Integer> cols = CompanionItem.getAllCosmeticColours(companionStack);
        List<CompanionParticleTrailItem.TrailType> types = CompanionItem.getAllCosmeticTrailTypes(companionStack);
        List<Integer> validCols = new ArrayList<>();
        List<CompanionParticleTrailItem.TrailType> validTypes = new ArrayList<>();
        // Colours and trail types are paired by index. A colour of -1 drops the pair, and colours
        // past the end of the type list are dropped. For example, colours [c1, -1, c3] with types
        // [A, B] give colours [c1] and types [A].
        for (int i = 0; i < cols.size(); i++) {
            if (i < types.size() && cols.get(i) != -1) {
                validCols.add(cols.get(i));
                validTypes.add(types.get(i));
            }
        }
        pet.setParticleColours(validCols);
        pet.setParticleTrailTypes(validTypes);

        CompanionPetManager.applySkinsToEntity(pet, companionStack);
        pet.freezeForDisplay();

        entity = pet;

        // Stored under the key built above; an entry that is evicted is simply rebuilt on the next
        // call.
        CACHED_COMPANIONS.put(cacheKey, entity);
        return entity;
    }

    /**
     * Drawn on top of slot items on companion tabs. Icons are scaled down from 16 pixels and show
     * a count label only when the count is above 1.
     */
    private void renderModifierIcons(PoseStack poseStack) {
        Font font = Minecraft.m_91087_().f_91062_;

        if (companionChallengeEntry != null) {
            // Modifier icons are 16px; scale down to the challenge icon size
            float challengeScale = (float) CHALLENGE_ICON_SIZE / 16;
            poseStack.m_85836_();
            poseStack.m_85837_(this.f_97735_ + CHALLENGE_ICON_X, this.f_97736_ + CHALLENGE_ICON_Y, 5);
            poseStack.m_85841_(challengeScale, challengeScale, 1.0f);
            companionChallengeEntry.icon.blit(poseStack, 0, 0, 0);
            poseStack.m_85849_();
            if (companionChallengeEntry.count > 1) {
                String countText = "x" + companionChallengeEntry.count;
                int textWidth = font.m_92895_(countText);
                poseStack.m_85836_();
                // The label is anchored at the icon's bottom-right corner and drawn at half scale,
                // right-aligned by -textWidth and raised by -9. On screen it ends at the corner
                // and rises 4.5 pixels, at z 200 above the icon.
                poseStack.m_85837_(this.f_97735_ + CHALLENGE_ICON_X + CHALLENGE_ICON_SIZE, this.f_97736_ + CHALLENGE_ICON_Y + CHALLENGE_ICON_SIZE, 200);
                poseStack.m_85841_(0.5f, 0.5f, 1f);
                font.m_92750_(poseStack, countText, -textWidth, -9, 0xFFFFFF);
                poseStack.m_85849_();
            }
        }
        if (modifierGridEntries.isEmpty()) return;

        // Modifier icons are 16px; scale down to the grid icon size
        float iconScale = (float) MODIFIER_ICON_SIZE / 16;
        for (ModifierGridEntry entry : modifierGridEntries) {
            poseStack.m_85836_();
            poseStack.m_85837_(this.f_97735_ + entry.x, this.f_97736_ + entry.y, 5);
            poseStack.m_85841_(iconScale, iconScale, 1.0f);
            entry.icon.blit(poseStack, 0, 0, 0);
            poseStack.m_85849_();

            if (entry.count > 1) {
                String countText = "x" + entry.count;
                int textWidth = font.m_92895_(countText);
                poseStack.m_85836_();
                poseStack.m_85837_(this.f_97735_ + entry.x + MODIFIER_ICON_SIZE, this.f_97736_ + entry.y + MODIFIER_ICON_SIZE, 200);
                poseStack.m_85841_(0.5f, 0.5f, 1f);
                font.m_92750_(poseStack, countText, -textWidth, -9, 0xFFFFFF);
                poseStack.m_85849_();
            }
        }
    }

    /**
     * The challenge icon is checked first and wins. Otherwise the first grid cell under the mouse
     * gets a tooltip with the modifier's coloured name; counts are not included.
     */
    private void renderModifierTooltips(PoseStack poseStack, int mouseX, int mouseY) {
        if (companionChallengeEntry != null) {
            int absX = this.f_97735_ + CHALLENGE_ICON_X;
            int absY = this.f_97736_ + CHALLENGE_ICON_Y;
            if (mouseX >= absX && mouseX < absX + CHALLENGE_ICON_SIZE
                    && mouseY >= absY && mouseY < absY + CHALLENGE_ICON_SIZE) {
                this.m_96602_(poseStack,
                        new TextComponent(companionChallengeEntry.modifier.getDisplayName())
                                .m_130948_(Style.f_131099_.m_131148_(companionChallengeEntry.modifier.getDisplayTextColor())),
                        mouseX, mouseY);
                return;
            }
        }
        for (ModifierGridEntry entry : modifierGridEntries) {
            int absX = this.f_97735_ + entry.x;
            int absY = this.f_97736_ + entry.y;
            // The hit box is the 10x10 icon only; the 1-pixel gaps between cells show no tooltip.
            if (mouseX >= absX && mouseX < absX + MODIFIER_ICON_SIZE
                    && mouseY >= absY && mouseY < absY + MODIFIER_ICON_SIZE) {
                this.m_96602_(poseStack,
                        new TextComponent(entry.modifier.getDisplayName())
                                .m_130948_(Style.f_131099_.m_131148_(entry.modifier.getDisplayTextColor())),
                        mouseX, mouseY);
                break;
            }
        }
    }

    /**
     * Calls super first, so the modifier icons are drawn over the slot items.
     */
    @Override
    protected void renderSlotItems(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.renderSlotItems(poseStack, mouseX, mouseY, partialTick);
        if (f_97732_.getActiveTab() >= 1) {
            renderModifierIcons(poseStack);
        }
    }

    /**
     * super draws the elements first; tab icons and the per-tab overlays and tooltips follow so
     * they sit on top.
     */
    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        super.m_6305_(poseStack, mouseX, mouseY, partialTicks);

        renderTabIcons();

        if (f_97732_.getActiveTab() == 0) {
            renderOverviewDetails(poseStack, mouseX, mouseY);
            renderThemeTabTooltips(poseStack, mouseX, mouseY);
        } else {
            renderModifierTooltips(poseStack, mouseX, mouseY);
            // The name tag icon and its hint are shown only when not editing, because the edit box
            // takes the icon's place.
            if (!isEditingName) {
                renderNameTagIcon(poseStack);
                if (isMouseOverNameTagIcon(mouseX, mouseY)) {
                    this.m_96602_(poseStack, new TextComponent("Click to edit name"), mouseX, mouseY);
                }
            }
        }
    }

    /**
     * Draws four rows 20 pixels apart, starting at y = 20 (20, 40, 60, 80). The hovered
     * temporal-modifier tooltip is kept and drawn after the loop so later rows cannot cover it.
     */
    private void renderOverviewDetails(PoseStack poseStack, int mouseX, int mouseY) {
        Font font = Minecraft.m_91087_().f_91062_;
        List<Component> hoveredModifierTooltip = null;

        for (int i = 0; i < 4; i++) {
            ItemStack companion = f_97732_.getCompanionInSlot(i);
            int yPos = 20 + i * 20;

            if (!companion.m_41619_() && companion.m_41720_() instanceof CompanionItem) {
                String name = CompanionItem.getPetName(companion);
                if (name == null || name.isEmpty()) name = "Companion";
                font.m_92883_(poseStack, name, this.f_97735_ + 28, this.f_97736_ + yPos + 2, 0x3F3F3F);

                int cooldown = CompanionItem.getCurrentCooldown(companion);
                // Ready requires both no cooldown and at least one heart. Retired is checked
                // first, so a companion with no hearts never shows a timer.
                boolean isReady = cooldown <= 0 && CompanionItem.getCompanionHearts(companion) > 0;
                boolean isRetired = CompanionItem.getCompanionHearts(companion) <= 0;

                String statusText;
                int statusColor;
                if (isRetired) {
                    statusText = "Retired";
                    statusColor = 0xAA0000;
                } else if (isReady) {
                    statusText = "Ready";
                    statusColor = 0x55AA55;
                } else {
                    statusText = UIHelper.formatTimeString(cooldown * 20L);
                    statusColor = 0xAA5500;
                }

                int companionLevel = CompanionItem.getCompanionLevel(companion);
                String levelText = "Lv." + companionLevel + " ";
                poseStack.m_85836_();
                // The level and status are drawn at half scale on one line. The status is offset
                // by the level text's width in scaled units, so the two join without a gap.
                poseStack.m_85837_(this.f_97735_ + 28, this.f_97736_ + yPos + 12, 2);
                poseStack.m_85841_(0.5f, 0.5f, 1f);
                font.m_92883_(poseStack, levelText, 0, 0, 0x3F3F3F);
                font.m_92883_(poseStack, statusText, font.m_92895_(levelText), 0, statusColor);
                poseStack.m_85849_();

                // Temporal modifier with tooltip
                Optional<ResourceLocation> temporalModifierId = CompanionItem.getTemporalModifier(companion);
                if (!temporalModifierId.isEmpty()) {
                    Optional<VaultModifier<?>> temporalModifier = VaultModifierRegistry.getOpt(temporalModifierId.get());
                    if (!temporalModifier.isEmpty()) {
                        VaultModifier<?> modifier = temporalModifier.get();
                        if (!modifier.getIcon().isEmpty()) {
                            TextureAtlasRegion icon = TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS,
                                    modifier.getIcon().orElseThrow());
                            poseStack.m_85836_();
                            // The icon is drawn unscaled at x = 155 in each row, matching the
                            // 16x16 hover box checked below.
                            poseStack.m_85837_(this.f_97735_ + 155, this.f_97736_ + yPos, 5);
                            icon.blit(poseStack, 0, 0, 0);
                            poseStack.m_85849_();

                            // Check hover for tooltip
                            int iconX = this.f_97735_ + 155;
                            int iconY = this.f_97736_ + yPos;
                            if (mouseX >= iconX && mouseX < iconX + 16 && mouseY >= iconY && mouseY < iconY + 16) {
                                hoveredModifierTooltip = buildModifierTooltip(companion, modifier);
                            }
                        }
                    }
                }
            } else {
                font.m_92883_(poseStack, "Empty Slot", this.f_97735_ + 28, this.f_97736_ + yPos + 5, 0x555555);
            }
        }

        if (hoveredModifierTooltip != null) {
            // Only the last hovered row's tooltip is kept, since the variable is overwritten row
            // by row.
            m_169388_(poseStack, hoveredModifierTooltip, Optional.empty(), mouseX, mouseY);
        }
    }

    /**
     * Draws the icon layer for all five tabs each frame: "All" on tab 0, bright when active; the
     * companion item when the slot is filled; and a grey "-" when it is empty.
     */
    private void renderTabIcons() {
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        Font font = Minecraft.m_91087_().f_91062_;

        for (int tabIdx = 0; tabIdx < TOTAL_TAB_COUNT; tabIdx++) {
            int xPos = this.tabStartX + tabIdx * (TAB_WIDTH + TAB_SPACING);
            // Icons sit 6 pixels inside each tab. Tab 1, for example, starts at 12 + 31 = 43, so
            // its icon is at x = 49 from the GUI origin.
            int iconScreenX = this.f_97735_ + xPos + 6;
            int iconScreenY = this.f_97736_ + TAB_ICON_Y;

            if (tabIdx == 0) {
                // The text is drawn with a new PoseStack, so the passed pose's transformations do
                // not apply to it.
                font.m_92883_(new PoseStack(), "All", iconScreenX + 1, iconScreenY + 4,
                        tabIdx == this.f_97732_.getActiveTab() ? 0xFFFFFF : 0xAAAAAA);
            } else {
                ItemStack companion = this.f_97732_.getCompanionInSlot(tabIdx - 1);
                if (!companion.m_41619_()) {
                    itemRenderer.m_115123_(companion, iconScreenX, iconScreenY);
                } else {
                    font.m_92883_(new PoseStack(), "-", iconScreenX + 5, iconScreenY + 4, 0x666666);
                }
            }
        }
    }

    /**
     * Hover boxes span from TAB_BACKGROUND_LEFT's width left of f_97735_ up to f_97735_, at the
     * same y positions as buildThemeTabs. The first match shows the theme's name.
     */
    private void renderThemeTabTooltips(PoseStack poseStack, int mouseX, int mouseY) {
        if (themeEntries.isEmpty()) return;

        int tabWidth = ScreenTextures.TAB_BACKGROUND_LEFT.width();
        int tabHeight = ScreenTextures.TAB_BACKGROUND_LEFT.height();

        for (int i = 0; i < themeTabs.size() && i < themeEntries.size(); i++) {
            int yPos = 10 + i * 30;
            int tabX = this.f_97735_ - tabWidth;
            int tabY = this.f_97736_ + yPos;

            if (mouseX >= tabX && mouseX < this.f_97735_ && mouseY >= tabY && mouseY < tabY + tabHeight) {
                this.m_96602_(poseStack, new TextComponent(themeEntries.get(i).getName()), mouseX, mouseY);
                return;
            }
        }
    }

    // === Name Editing ===

    private void renderNameTagIcon(PoseStack poseStack) {
        // Render at top-left of body, next to name text
        RenderSystem.m_157456_(0, NAMETAG_ICON);
        // Draws the 8x8 name tag texture 7 pixels in from the GUI's top-left corner, before the
        // name label at x = 17.
        GuiComponent.m_93133_(poseStack, this.f_97735_ + 7, this.f_97736_ + 7, 0, 0, 8, 8, 8, 8);
    }

    /**
     * The hit area is 10x10 from the icon's corner, reaching two pixels past the 8-pixel icon on
     * the right and bottom.
     */
    private boolean isMouseOverNameTagIcon(double mouseX, double mouseY) {
        int iconX = this.f_97735_ + 7;
        int iconY = this.f_97736_ + 7;
        return mouseX >= iconX && mouseX < iconX + 10
                && mouseY >= iconY && mouseY < iconY + 10;
    }

    /**
     * Matches nameInput's placement, 100x12 at (17, 5). m_6375_ uses it to decide whether a click
     * while editing should confirm the rename.
     */
    private boolean isMouseOverNameInput(double mouseX, double mouseY) {
        int inputX = this.f_97735_ + 17;
        int inputY = this.f_97736_ + 5;
        return mouseX >= inputX && mouseX < inputX + 100
                && mouseY >= inputY && mouseY < inputY + 12;
    }

    /**
     * Fills the input with the current name (or "Companion") and records it as originalName, so an
     * unchanged name sends nothing when confirmed.
     */
    private void startEditingName() {
        ItemStack companionStack = this.f_97732_.getActiveCompanionStack();
        isEditingName = true;
        originalName = CompanionItem.getPetName(companionStack);
        if (originalName == null || originalName.isEmpty()) originalName = "Companion";
        nameInput.setInput(originalName);
        nameInput.setVisible(true);
        nameInput.setFocused(true);
        nameLabel.setVisible(false);
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
    }

    /**
     * A blank or whitespace-only entry reverts to the original name. A changed name is written to
     * the local stack and sent to the server with the slot index (tab - 1). The label is refreshed
     * in every case.
     */
    private void confirmRename() {
        ItemStack companionStack = this.f_97732_.getActiveCompanionStack();
        String newName = nameInput.getInput().trim();
        if (newName.isEmpty()) newName = originalName;
        if (!newName.equals(originalName)) {
            CompanionItem.setPetName(companionStack, newName);
            int companionSlot = this.f_97732_.getActiveTab() - 1;
            ModNetwork.sendToServer(new ServerboundTerrariumRenameMessage(this.f_97732_.getPos(), companionSlot, newName));
        }
        // The label is set from newName, so it shows the trimmed text or the original when the
        // input was blank.
        nameLabel.set(new TextComponent(newName).m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)));
        nameLabel.setVisible(true);
        nameInput.setVisible(false);
        nameInput.setFocused(false);
        isEditingName = false;
    }

    /**
     * Leaves the input's text as typed; startEditingName overwrites it the next time editing
     * begins.
     */
    private void cancelRename() {
        nameLabel.setVisible(true);
        nameInput.setVisible(false);
        nameInput.setFocused(false);
        isEditingName = false;
    }

    /**
     * Only left clicks get special handling. While editing, a click outside the input confirms the
     * rename and is still passed to super so other widgets react. Otherwise tab clicks are checked
     * before the name tag icon.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (f_97732_.getActiveTab() >= 1 && isEditingName) {
                if (!isMouseOverNameInput(mouseX, mouseY)) {
                    confirmRename();
                }
                // Fall through to let clicks on other widgets work
                return super.m_6375_(mouseX, mouseY, button);
            }
            if (handleTabClick(mouseX, mouseY)) return true;
            if (f_97732_.getActiveTab() >= 1 && isMouseOverNameTagIcon(mouseX, mouseY)) {
                startEditingName();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While editing, every key is consumed: Enter (either key) confirms, Escape cancels
        // without closing the screen, and anything else goes to nameInput.
        if (f_97732_.getActiveTab() >= 1 && isEditingName) {
            if (keyCode == 257 || keyCode == 335) { // Enter
                confirmRename();
                return true;
            }
            if (keyCode == 256) { // Escape — cancel edit instead of closing screen
                cancelRename();
                return true;
            }
            nameInput.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }

        InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);
        // When not editing, Escape or any key that f_92092_ matches closes the screen through
        // m_7379_.
        if (keyCode == 256 || Minecraft.m_91087_().f_91066_.f_92092_.isActiveAndMatches(key)) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // While editing, typed characters go to nameInput and its result is returned instead of
        // super's.
        if (f_97732_.getActiveTab() >= 1 && isEditingName) {
            return nameInput.m_5534_(codePoint, modifiers);
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Returns true for any click that lands on a tab, so the click goes no further. A click on an
     * empty companion tab or the current tab does nothing else; a new tab is only requested from
     * the server, along with the click sound.
     */
    private boolean handleTabClick(double mouseX, double mouseY) {
        for (int tabIdx = 0; tabIdx < TOTAL_TAB_COUNT; tabIdx++) {
            boolean isSelected = tabIdx == this.f_97732_.getActiveTab();
            int xPos = this.f_97735_ + this.tabStartX + tabIdx * (TAB_WIDTH + TAB_SPACING);
            // The selected tab's hit box runs from -28 with height 32 and an unselected one from
            // -24 with height 28, so both end 4 pixels into the body. This matches the 4-pixel
            // drop used when drawing.
            int tabY = this.f_97736_ + (isSelected ? -28 : -24);
            int tabHeight = isSelected ? 32 : 28;

            if (mouseX >= xPos && mouseX < xPos + TAB_WIDTH
                    && mouseY >= tabY && mouseY < tabY + tabHeight) {

                boolean hasCompanion = tabIdx == 0 || !this.f_97732_.getCompanionInSlot(tabIdx - 1).m_41619_();
                if (!hasCompanion) return true;

                if (tabIdx != this.f_97732_.getActiveTab()) {
                    ModNetwork.sendToServer(new ServerboundTerrariumTabChangeMessage(this.f_97732_.getPos(), tabIdx));
                    Minecraft.m_91087_().m_91106_().m_120367_(
                            SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Over a locked relic, trail or ancient relic slot, the slot's unlock tooltip is shown and
     * true is returned without calling super; every other slot uses the default hover tooltip.
     */
    @Override
    protected boolean renderHoveredSlotTooltips(@NotNull PoseStack stack, int mouseX, int mouseY) {
        if (this.f_97734_ instanceof CompanionTerrariumContainer.RelicSlot relicSlot) {
            if (!relicSlot.isUnlocked()) {
                m_169388_(stack, relicSlot.getUnlockTooltip(), Optional.empty(), mouseX, mouseY);
                return true;
            }
        }
        if (this.f_97734_ instanceof CompanionTerrariumContainer.TrailSlot trailSlot) {
            if (!trailSlot.isUnlocked()) {
                m_169388_(stack, trailSlot.getUnlockTooltip(), Optional.empty(), mouseX, mouseY);
                return true;
            }
        }
        if (this.f_97734_ instanceof CompanionTerrariumContainer.AncientRelicSlot ancientSlot) {
            if (!ancientSlot.isUnlocked()) {
                m_169388_(stack, ancientSlot.getUnlockTooltip(), Optional.empty(), mouseX, mouseY);
                return true;
            }
        }
        return super.renderHoveredSlotTooltips(stack, mouseX, mouseY);
    }

}
