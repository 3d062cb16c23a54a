package selnenor.vault.client.gui.screen.accessibility;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.spi.ElementStore;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.framework.text.TextBorder;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.InventoryHudRenderer;
import selnenor.vault.client.render.hud.module.AbstractHudModule;
import selnenor.vault.client.render.hud.module.InventoryHudModule;
import selnenor.vault.client.render.hud.module.settings.ConditionalModuleSetting;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.ModuleSettingsPage;
import selnenor.vault.util.Alignment;
import selnenor.vault.util.StringUtils;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.TextComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Interactive editor for vault HUD module positions.
 *
 * <p><b>Usage:</b>
 * <ul>
 *   <li>Drag modules to reposition them</li>
 *   <li>Hold Shift while clicking a module to open its settings</li>
 *   <li>Hold Alt while dragging to snap to grid</li>
 *   <li>Click Done or press ESC to return to the previous screen</li>
 *   <li>Click Reset to restore all modules to their defaults</li>
 * </ul>
 *
 * <p>Snapping uses a 4x4 pixel grid based on screen center. Hold <b>Alt</b> while dragging to enable grid snapping.
 * Modules snap to grid intersections (where grid lines cross) for precise alignment. Grid lines are displayed
 * while Alt is held.
 *
 * <p>Grid snapping is completely optional - free-form positioning is always available by default.
 */
public class InventoryHudEditScreen extends AbstractElementScreen {

    /**
     * The parent is reopened by both closing and the Done button.
     */
    private final Screen parent;

    // Drag state for modules
    private InventoryHudModule<?> dragging;
    /**
     * The module whose settings panel is open. Null means no panel is shown.
     */
    private InventoryHudModule<?> selected;
    /**
     * Distance from the cursor to the dragged module's top-left corner at the moment it was
     * grabbed.
     */
    private int offsetX, offsetY;

    // Grid size for snapping (in pixels)
    private static final int GRID_SIZE = 4;

    // Settings panel state
    private boolean draggingSettings = false;
    /**
     * Top-left corner of the settings panel in screen pixels.
     */
    private int settingsX = 50, settingsY = 50;
    private int settingsOffsetX, settingsOffsetY;
    private static final int SETTINGS_WIDTH = 200, SETTINGS_HEIGHT = 150;

    // Elements for settings panel
    private final ElementStore settingsElements;
    private int selectedPageIndex = 0;

    public InventoryHudEditScreen(Screen parent) {
        super(new TextComponent("Vault HUD Settings"), ScreenRenderers.getBuffered(), ScreenTooltipRenderer::create);
        Window window = Minecraft.m_91087_().m_91268_();
        this.setGuiSize(Spatials.size(window.m_85445_(), window.m_85446_()));
        this.parent = parent;
        this.settingsElements = new ElementStore();
    }

    @Override
    public void m_7379_() {
        // Closing returns to the parent screen instead of dropping straight back into the game.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    protected void m_7856_() {
        // Update screen size to match current window (important for vanilla window resizing)
        Window window = Minecraft.m_91087_().m_91268_();
        this.setGuiSize(Spatials.size(window.m_85445_(), window.m_85446_()));

        super.m_7856_();
        // Clearing after super rebuilds the buttons and label from scratch, so repeated calls on
        // resize do not duplicate them.
        this.removeAllElements();

        // Done button
        this.addElement(new NineSliceButtonElement<>(
                Spatials.positionXY(10, 10).size(50, 20),
                selnenor.vault.client.gui.framework.ScreenTextures.BUTTON_EMPTY_TEXTURES,
                () -> Minecraft.m_91087_().m_91152_(this.parent)
        )
                .tint(VaultButtonTint.CONFIRM)
                .label(() -> new TextComponent("Done"), LabelTextStyle.shadowFromTextColor().center())
                .layout(this.translateWorldSpatial()));

        // Reset button
        this.addElement(new NineSliceButtonElement<>(
                Spatials.positionXY(70, 10).size(50, 20),
                selnenor.vault.client.gui.framework.ScreenTextures.BUTTON_EMPTY_TEXTURES,
                () -> {
                    // Reset all modules to their defaults
                    InventoryHudRenderer.getModules().forEach(selnenor.vault.client.render.hud.module.InventoryHudModule::resetToDefaults);
                }
        )
                .tint(VaultButtonTint.DANGER)
                .label(() -> new TextComponent("Reset"), LabelTextStyle.shadowFromTextColor().center())
                .layout(this.translateWorldSpatial()));

        // Instructions
        TextComponent txt = new TextComponent("Shift + Click to edit, Hold Alt to snap to grid.");
        int txtWidth = TextBorder.DEFAULT_FONT.get().m_92852_(txt);
        this.addElement(new LabelElement<>(
                Spatials.positionXYZ(
                        this.imageWidth / 2 - txtWidth / 2,
                        this.imageHeight / 2 - 9 / 2, // 9 is the font line height
                        0
                ),
                txt,
                LabelTextStyle.shadowFromTextColor().center().wrap()
        )
                .layout(this.translateWorldSpatial()));

        // The settings elements live in their own store, not the screen's element list, so they
        // are rebuilt here to survive a resize.
        if (selected != null && selected.hasSettings()) {
            updateSettingsPanel();
        }
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        // Render grid overlay if Alt is pressed (before the screen's own rendering so it's behind everything)
        if (this.m_96639_()) {
            // The grid is drawn before super so every other element covers it.
            this.renderGrid(poseStack);
        }

        super.m_6305_(poseStack, mouseX, mouseY, partialTicks);


        // Render each module in edit mode
        for (InventoryHudModule mod : InventoryHudRenderer.getModules()) {
            var context = mod.createRenderContext(
                    mod.getScale(),
                    this.getScreenSize().width(),
                    this.getScreenSize().height(),
                    mouseX,
                    mouseY,
                    true,
                    (selected == mod),
                    poseStack,
                    partialTicks
            );

            mod.render(context);
        }

        // Render settings panel if the selected module has settings
        if (selected == null || !selected.hasSettings())
            return;

        this.renderSettingsPanel(poseStack, mouseX, mouseY, partialTicks);
    }

    @Override
    protected void renderBackgroundFill(@NotNull PoseStack poseStack) {
        // Don't render the gray background tint
    }

    /**
     * Renders a subtle grid overlay for snapping assistance.
     * Only shown when Alt is pressed. The grid is centered on the screen center.
     * Grid intersections indicate valid snap positions for hud modules.
     */
    private void renderGrid(PoseStack poseStack) {
        // The top byte is alpha, so 0x44 gives grid lines at about 27% opacity.
        int gridColor = 0x44FFFFFF; // Subtle transparent white
        int centerLineColor = 0xFFFFFFFF; // White center lines

        // Calculate screen center
        int centerX = this.f_96543_ / 2 - 1;
        int centerY = this.f_96544_ / 2 - 1;

        // Draw vertical lines from center outward (left side)
        for (int x = centerX; x >= 0; x -= GRID_SIZE) {
            // Only the first line of the left and upward loops is the centre line. The right and
            // downward loops start one cell past the centre so it is not drawn twice.
            int color = (x == centerX) ? centerLineColor : gridColor;
            this.m_93172_(poseStack, x, 0, x + 1, f_96544_, color);
        }

        // Draw vertical lines from center outward (right side)
        for (int x = centerX + GRID_SIZE; x < f_96543_; x += GRID_SIZE) {
            this.m_93172_(poseStack, x, 0, x + 1, f_96544_, gridColor);
        }

        // Draw horizontal lines from center outward (up)
        for (int y = centerY; y >= 0; y -= GRID_SIZE) {
            int color = (y == centerY) ? centerLineColor : gridColor;
            this.m_93172_(poseStack, 0, y, f_96543_, y + 1, color);
        }

        // Draw horizontal lines from center outward (down)
        for (int y = centerY + GRID_SIZE; y < f_96544_; y += GRID_SIZE) {
            this.m_93172_(poseStack, 0, y, f_96543_, y + 1, gridColor);
        }
    }

    /**
     * Renders the settings panel for the selected module.
     */
    private void renderSettingsPanel(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // Calculate dynamic height based on the displayed settings
        int totalHeight = calculateSettingsPanelHeight();

        // Push and pop keep the panel translations from leaking into later rendering.
        poseStack.m_85836_();

        // Clamp panel vertically to screen bounds
        settingsY = Math.max(0, Math.min(this.f_96544_ - totalHeight, settingsY));
        int clampedX = settingsX;
        int clampedY = settingsY;

        // Apply transformation at a high z-level to ensure panel is on top of everything
        poseStack.m_85837_(clampedX, clampedY, 900.0);

        // Begin element rendering for the panel
        this.elementRenderer.beginFrame();
        com.mojang.blaze3d.systems.RenderSystem.m_69482_();
        this.elementRenderer.begin();

        // Draw background and title bar using screen textures at the translated position
        this.elementRenderer.render(selnenor.vault.client.gui.framework.ScreenTextures.HUD_CONTROLS_BACKGROUND, poseStack, Spatials.size(SETTINGS_WIDTH, totalHeight));
        this.elementRenderer.render(selnenor.vault.client.gui.framework.ScreenTextures.HUD_CONTROLS_TITLE, poseStack, Spatials.size(SETTINGS_WIDTH, 20));

        // Render text at an even higher z-level to ensure it's above the title bar
        poseStack.m_85837_(0.0, 0.0, 40.0);

        // A blank display name falls back to a title built from the module key.
        String titleText = selected.getDisplayName().isBlank() ? StringUtils.convertToTitleCase(selected.key()) + " Settings" : selected.getDisplayName();

        int titleWidth = this.f_96547_.m_92895_(titleText);
        if (titleWidth > 180) {
            int charsToShow = 180 / this.f_96547_.m_92895_("W");
            titleText = titleText.substring(0, charsToShow) + "...";
            titleWidth = 180;
        }

        // 100 is half the 200 px panel width, so this centres the title. Titles wider than 180 px
        // are cut at 180 divided by the width of "W", then given "...".
        this.m_93236_(poseStack, this.f_96547_, titleText, 100 - titleWidth / 2, 6, 0xFFFFFF);

        // Render page indicator if multiple pages exist
        renderSettingsPageLabel(poseStack);

        // Draw close button at top-right
        this.m_93236_(poseStack, this.f_96547_, "X", 185, 6, 0xFFAAAA);

        // Render elements relative to the panel's position
        selected.getSettingsPages();
        for (selnenor.vault.client.gui.framework.element.spi.IRenderedElement element : settingsElements.getRenderedElementList()) {
            if (element.isVisible()) {
                // Mouse coordinates are converted to the panel-relative coordinate space
                int relX = mouseX - settingsX;
                int relY = mouseY - settingsY;
                element.render(this.elementRenderer, poseStack, relX, relY, partialTick);
            }
        }

        this.elementRenderer.end();
        com.mojang.blaze3d.systems.RenderSystem.m_69465_();
        this.elementRenderer.endFrame();

        poseStack.m_85849_();
    }

    /**
     * Calculates the dynamic height of the settings panel based on the actual displayed settings.
     */
    private int calculateSettingsPanelHeight() {
        if (selected == null || !selected.hasSettings())
            return 50;

        // The base of 30 is the 25 px start of the first element plus 5 px. Two visible 12 px
        // settings start at 25 and 42, and the panel becomes 30 + 17 + 17 = 64 px tall.
        int height =  30;

        // Add heights of all settings that should display
        for (ModuleSetting setting : getCurrentSettingsPage().getSettings()) {
            // This skip rule must match the one in updateSettingsPanel. Otherwise the panel height
            // and the created elements disagree.
            if (setting instanceof ConditionalModuleSetting cond && !cond.shouldDisplay())
                continue;

            height += setting.getHeight() + 5; // setting height plus margin
        }

        List<ModuleSettingsPage> pages = selected.getSettingsPages();
        if (pages.size() > 1) {
            height += 10; // space for page label
        }

        // Ensure minimum height
        return Math.max(height, 0);
    }

    /**
     * Creates/updates the settings panel elements based on the selected module.
     */
    private void updateSettingsPanel() {
        settingsElements.removeAllElements();

        if (selected == null || !selected.hasSettings()) return;

        // Elements start below the 20 px title bar. The extra 10 px makes room for the page label
        // drawn at y 23 when there is more than one page.
        int currentY = 25;
        ModuleSettingsPage settingsPage = getCurrentSettingsPage();
        List<ModuleSetting> settings = settingsPage.getSettings();

        if (selected.getSettingsPages().size() > 1) {
            currentY += 10;
        }

        // Create elements for each setting
        for (ModuleSetting setting : settings) {
            // Skip conditional settings that shouldn't display
            if (setting instanceof ConditionalModuleSetting cond && !cond.shouldDisplay())
                continue;

            // Elements are created in local coordinates (0,0 is top-left of panel)
            // Mouse events are translated to local coordinates before passing to elements
            var element = setting.createElement(10, currentY, 180, this::updateSettingsPanel);
            settingsElements.addElement(element);

            currentY += setting.getHeight() + 5;
        }
    }

    /**
     * Gets the current settings page for the selected module, handling pagination.
     */
    private ModuleSettingsPage getCurrentSettingsPage() {
        List<ModuleSettingsPage> pages = selected.getSettingsPages();
        // A module that reports settings but has no pages gets an empty placeholder page, so
        // callers never receive null.
        if (pages.isEmpty()) {
            // No pages: return an empty placeholder page
            return new ModuleSettingsPage("empty", new TextComponent("Settings"), List.of());
        }
        // The index is clamped on every read because the page list can be shorter than when the
        // index was set, for example after another module is selected.
        selectedPageIndex = Math.max(0, Math.min(selectedPageIndex, pages.size() - 1));
        return pages.get(selectedPageIndex);
    }

    /**
     * Renders a label showing the current settings page, if more than one page exists.
     */
    private void renderSettingsPageLabel(PoseStack poseStack) {
        if (selected == null)
            return;

        List<ModuleSettingsPage> pages = selected.getSettingsPages();
        if (pages.size() <= 1)
            return;

        ModuleSettingsPage currentPage = getCurrentSettingsPage();
        // The page number shown is 1-based.
        String pageText = currentPage.getDisplayName().getString() + " (" + (selectedPageIndex + 1) + "/" + pages.size() + ")";

        // Center the text
        int pageWidth = this.f_96547_.m_92895_(pageText);
        this.m_93236_(poseStack, this.f_96547_, pageText, 100 - pageWidth / 2, 23, 0xAAAAAA);

        // Draw previous/next buttons
        this.m_93236_(poseStack, this.f_96547_, "<", 8, 6, 0xFFFFFF);
        this.m_93236_(poseStack, this.f_96547_, ">", 172, 6, 0xFFFFFF);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Check if click is on settings panel
            if (selected != null && selected.hasSettings()) {
                // Check if click is on close button at top-right
                if (mouseX >= settingsX + 200 - 20 && mouseX < settingsX + 200 - 5 &&
                    mouseY >= settingsY + 5 && mouseY < settingsY + 15) {
                    selected = null;
                    updateSettingsPanel();
                    return true;
                }

                // Check if click is on page navigation
                if (handleSettingsPageClick(mouseX, mouseY))
                    return true;

                // Check if click is on title bar to start dragging panel
                if (mouseX >= settingsX && mouseX < settingsX + 200 &&
                    mouseY >= settingsY && mouseY < settingsY + 20) {
                    draggingSettings = true;
                    settingsOffsetX = (int) mouseX - settingsX;
                    settingsOffsetY = (int) mouseY - settingsY;
                    return true;
                }

                int totalHeight = calculateSettingsPanelHeight();

                // Check if click is within panel bounds
                if (mouseX >= settingsX && mouseX < settingsX + 200 &&
                    mouseY >= settingsY && mouseY < settingsY + totalHeight) {
                    // Translate absolute mouse coordinates to panel-relative coordinates
                    double panelRelativeX = mouseX - settingsX;
                    double panelRelativeY = mouseY - settingsY;

                    // Pass to settings elements with translated coordinates
                    for (var element : settingsElements.getRenderedElementList()) {
                        // Only elements that handle GUI events receive the click, and the first
                        // one that consumes it ends the loop.
                        if (element instanceof selnenor.vault.client.gui.framework.element.spi.IGuiEventElement guiElement) {
                            if (element.isVisible() && guiElement.m_6375_(panelRelativeX, panelRelativeY, button))
                                return true;
                        }
                    }
                    // A click inside the panel is always consumed, even if no element takes it, so
                    // modules underneath are never picked up or deselected.
                    return true; // Click was within panel bounds, don't pass to modules
                }
            }

            // Modules are tested in list order and the first hit wins. This runs before super, so
            // a module lying over the Done or Reset button takes the click.
            for (InventoryHudModule mod : InventoryHudRenderer.getModules()) {
                var context = mod.createRenderContext(
                        mod.getScale(),
                        this.getScreenSize().width(),
                        this.getScreenSize().height(),
                        mouseX,
                        mouseY,
                        true,
                        (selected == mod),
                        null,
                        0.0f
                );

                if (mod instanceof AbstractHudModule abstractMod) {
                    if (mod.isHovered(context)) {
                        // A modifier click on a module without settings matches neither branch, so
                        // the loop moves on and the click may end up deselecting.
                        if (this.m_96638_() && mod.hasSettings()) {
                            selected = mod;
                            // Each newly selected module opens on its first page.
                            selectedPageIndex = 0;
                            updateSettingsPanel();
                            return true;
                        } else if (!this.m_96638_()) {
                            dragging = mod;
                            mod.setDragging(true);

                            // The offset is measured from the module's top-left corner, so the
                            // module keeps its grip point instead of jumping its corner to the
                            // cursor.
                            int[] corner = abstractMod.getTopLeftCorner(context, this.f_96543_, this.f_96544_);
                            offsetX = (int) mouseX - corner[0];
                            offsetY = (int) mouseY - corner[1];

                            // Deselect when clicking on another module
                            if (selected != null) {
                                selected = null;
                                updateSettingsPanel();
                            }

                            return true;
                        }
                    }
                } else {
                    HudPosition pos = mod.getPosition();
                    // Modules without a position cannot be hit-tested and are skipped.
                    if (pos == null)
                        continue; // Skip modules without position info
                    // Use module size for hit area
                    int left = pos.getScaledX(this.f_96543_);
                    int top = pos.getScaledY(this.f_96544_);
                    int right = left + mod.getWidth(context);
                    int bottom = top + mod.getHeight(context);
                    // The hit area reaches 2 px left and above the module and 4 px right and below
                    // it.
                    if (mouseX >= left - 2 && mouseX < right + 4 && mouseY >= top - 2 && mouseY < bottom + 4) {
                        if (this.m_96638_() && mod.hasSettings()) {
                            selected = mod;
                            selectedPageIndex = 0;
                            updateSettingsPanel();
                            return true;
                        } else if (!this.m_96638_()) {
                            dragging = mod;
                            mod.setDragging(true);
                            offsetX = (int) mouseX - left;
                            offsetY = (int) mouseY - top;

                            // Deselect when clicking on another module
                            if (selected != null) {
                                selected = null;
                                updateSettingsPanel();
                            }

                            return true;
                        }
                    }
                }
            }

            // Click on empty space - deselect
            if (selected != null) {
                selected = null;
                updateSettingsPanel();
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Handles clicks on settings page navigation buttons.
     */
    private boolean handleSettingsPageClick(double mouseX, double mouseY) {
        if (selected == null)
            return false;

        List<ModuleSettingsPage> pages = selected.getSettingsPages();
        if (pages.size() <= 1)
            return false;

        // Check if click is on navigation area
        double relX = mouseX - settingsX;
        double relY = mouseY - settingsY;

        if (relY >= 5 && relY < 15) {
            // Previous button (< at x=6)
            if (relX >= 6 && relX < 16) {
                // Adding pages.size() before the modulo keeps the left side non-negative, so
                // stepping back from the first page wraps to the last one instead of giving -1.
                // With 3 pages, index 0 becomes (0 - 1 + 3) % 3 = 2.
                selectedPageIndex = (selectedPageIndex - 1 + pages.size()) % pages.size();
                updateSettingsPanel();
                return true;
            }
            // Next button (> at x=170)
            else if (relX >= 170 && relX < 180) {
                selectedPageIndex = (selectedPageIndex + 1) % pages.size();
                updateSettingsPanel();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button == 0) {
            // Dragging settings panel
            if (draggingSettings) {
                // The panel follows the cursor by the offset captured when the title bar was
                // grabbed, and is clamped so it stays fully on screen.
                settingsX = (int) (mouseX - settingsOffsetX);
                settingsY = (int) (mouseY - settingsOffsetY);
                int totalHeight = calculateSettingsPanelHeight();
                // The literal 200 here and in the hit tests is the panel width, the same value as
                // SETTINGS_WIDTH, and all of them must change together.
                settingsX = Math.max(0, Math.min(this.f_96543_ - 200, settingsX));
                settingsY = Math.max(0, Math.min(this.f_96544_ - totalHeight, settingsY));
                updateSettingsPanel();
                return true;
            }

            // Check if mouse is over settings panel and pass to elements
            if (selected != null && selected.hasSettings()) {
                int totalHeight = calculateSettingsPanelHeight();
                if (mouseX >= settingsX && mouseX < settingsX + 200 &&
                    mouseY >= settingsY && mouseY < settingsY + totalHeight) {
                    // Translate mouse coordinates to panel-relative coordinates
                    double panelRelativeX = mouseX - settingsX;
                    double panelRelativeY = mouseY - settingsY;

                    for (var element : settingsElements.getRenderedElementList()) {
                        if (element instanceof selnenor.vault.client.gui.framework.element.spi.IGuiEventElement guiElement) {
                            if (element.isVisible() && guiElement.m_7979_(panelRelativeX, panelRelativeY, button, deltaX, deltaY))
                                return true;
                        }
                    }
                }
            }

            // Dragging module
            if (dragging != null) {
                // Subtracting the grab offset turns the cursor position into the module's new
                // top-left corner.
                int newTopLeftX = (int) (mouseX - offsetX);
                int newTopLeftY = (int) (mouseY - offsetY);

                // Snap to grid if Alt is pressed
                if (this.m_96639_()) {
                    int centerX = Minecraft.m_91087_().m_91268_().m_85445_() / 2;
                    int centerY = Minecraft.m_91087_().m_91268_().m_85446_() / 2;

                    int relX = newTopLeftX - centerX;
                    int relY = newTopLeftY - centerY;

                    // Snap to a grid intersection
                    relX = Math.floorDiv(relX + (GRID_SIZE / 2), GRID_SIZE) * GRID_SIZE;
                    relY = Math.floorDiv(relY + (GRID_SIZE / 2), GRID_SIZE) * GRID_SIZE;

                    newTopLeftX = centerX + relX;
                    newTopLeftY = centerY + relY;
                }

                // Anchor-aware modules convert the top-left corner back into their own anchor.
                // Other modules get the screen anchor nearest to that corner.
                if (dragging instanceof AbstractHudModule abstractMod) {
                    var context = dragging.createRenderContext(
                            dragging.getScale(),
                            this.f_96543_,
                            this.f_96544_,
                            mouseX,
                            mouseY,
                            true,
                            false,
                            null,
                            0.0f
                    );

                    HudPosition newAnchorPos = abstractMod.topLeftToAnchorPosition(
                            context,
                            newTopLeftX,
                            newTopLeftY,
                            this.f_96543_,
                            this.f_96544_
                    );
                    dragging.setPosition(newAnchorPos);
                } else {
                    Alignment screenAnchor = HudPosition.pickNearestAnchor(newTopLeftX, newTopLeftY, this.f_96543_, this.f_96544_);
                    dragging.setPosition(HudPosition.fromPixels(newTopLeftX, newTopLeftY, this.f_96543_, this.f_96544_, screenAnchor));
                }
                return true;
            }
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Stop dragging settings panel
            if (draggingSettings) {
                // Releasing ends a panel drag before any settings element sees the release.
                draggingSettings = false;
                return true;
            }

            // Check if mouse is over settings panel and pass to elements
            if (selected != null && selected.hasSettings()) {
                int totalHeight = calculateSettingsPanelHeight();
                if (mouseX >= settingsX && mouseX < settingsX + 200 &&
                    mouseY >= settingsY && mouseY < settingsY + totalHeight) {
                    // Translate mouse coordinates to panel-relative coordinates
                    double panelRelativeX = mouseX - settingsX;
                    double panelRelativeY = mouseY - settingsY;

                    for (var element : settingsElements.getRenderedElementList()) {
                        if (element instanceof selnenor.vault.client.gui.framework.element.spi.IGuiEventElement guiElement) {
                            if (element.isVisible() && guiElement.m_6348_(panelRelativeX, panelRelativeY, button))
                                return true;
                        }
                    }
                }
            }

            // Stop dragging module
            if (dragging != null) {
                // The module's dragging flag is cleared along with the field, so it leaves drag
                // state on release.
                dragging.setDragging(false);
                dragging = null;
                return true;
            }
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected boolean closesOnInventoryKey() {
        // The inventory key does not close this editor.
        return false;
    }
}
