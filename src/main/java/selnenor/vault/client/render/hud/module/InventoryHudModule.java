/*
 * Declares the contract every inventory HUD module meets: a key and display text, rendering
 * through a context of type T, a saved position and scale, and a size. Default methods cover the
 * optional parts, so a simple module supplies settings through getSettings and gets one settings
 * page built from them. Editing code can create a context, read the top-left corner from the
 * stored position, and turn a dragged corner back into an anchored position.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.module.context.IModuleRenderContext;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ConditionalModuleSetting;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.ModuleSettingsPage;
import selnenor.vault.options.types.InventoryHudElementOptions;
import selnenor.vault.util.StringUtils;

import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.TextComponent;

public interface InventoryHudModule<T extends IModuleRenderContext> {

    String key();

    void render(T renderContext);

    default boolean onlyInVault() {
        return false;
    }

    default boolean drawsWhileKeyHidden() {
        return false;
    }

    default void renderWhileKeyHidden(T renderContext) {
    }

    default List<InventoryHudElementOptions.DisplayMode> getEnabledDisplayModes() {
        return List.of(InventoryHudElementOptions.DisplayMode.values());
    }

    HudPosition getPosition();

    void setPosition(HudPosition pos);

    float getScale();

    int getWidth(T ctx);

    int getHeight(T ctx);

    void resetToDefaultPosition();

    /**
     * By default a full reset is only a position reset; a module with more state of its own has to
     * override this.
     */
    default void resetToDefaults() {
        this.resetToDefaultPosition();
    }

    default boolean isHidden(T context) {
        return false;
    }

    default boolean hasSettings() {
        for (ModuleSettingsPage page : this.getSettingsPages()) {
            for (ModuleSetting setting : page.getSettings()) {
                // Settings whose condition currently hides them are skipped, so a module whose
                // only settings are hidden reports none.
                if (setting instanceof ConditionalModuleSetting cond && !cond.shouldDisplay()) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    default List<ModuleSetting> getSettings() {
        return Collections.emptyList();
    }

    default List<ModuleSettingsPage> getSettingsPages() {
        List<ModuleSetting> settings = this.getSettings();
        // No settings gives no pages rather than an empty page; otherwise one page, "default", is
        // titled with the key in title case plus " Settings".
        return settings.isEmpty()
            ? Collections.emptyList()
            : List.of(
                new ModuleSettingsPage(
                    "default", new TextComponent(StringUtils.convertToTitleCase(this.key()) + " Settings"), settings
                )
            );
    }

    @SuppressWarnings("unchecked")
    default T createRenderContext(
        float renderScale,
        int screenWidth,
        int screenHeight,
        double mouseX,
        double mouseY,
        boolean editing,
        boolean selected,
        PoseStack poseStack,
        float partialTicks
    ) {
        // The cast is unchecked and holds only when T accepts a ModuleRenderContext; a module with
        // a different context type must override this.
        return (T) new ModuleRenderContext(
            this, renderScale, screenWidth, screenHeight, mouseX, mouseY, editing, selected, poseStack, partialTicks
        );
    }

    default void prepareRenderContext(T context) {
    }

    default int[] getTopLeftCorner(T context, int width, int height) {
        HudPosition position = this.getPosition();
        // A module with no stored position is placed at the screen's top left corner.
        return position == null ? new int[] { 0, 0 } : new int[] { position.getScaledX(width), position.getScaledY(height) };
    }

    default HudPosition topLeftToAnchorPosition(T renderContext, int topLeftX, int topLeftY, int width, int height) {
        // The anchor nearest to the dragged box is chosen, and the position is stored relative to
        // it.
        return HudPosition.fromPixels(topLeftX, topLeftY, width, height,
            HudPosition.pickNearestAnchor(topLeftX, topLeftY, width, height));
    }

    /**
     * Whether the context's mouse lies over the module's box on screen.
     */
    default boolean isHovered(T context) {
        int width = this.getWidth(context);
        int height = this.getHeight(context);
        int[] corner = this.getTopLeftCorner(context, context.getScreenWidth(), context.getScreenHeight());
        double mouseX = context.getMouseX();
        double mouseY = context.getMouseY();
        return mouseX >= corner[0] && mouseX < corner[0] + width && mouseY >= corner[1] && mouseY < corner[1] + height;
    }

    /**
     * Told when the HUD editor starts or stops dragging the module; modules that don't care
     * ignore it.
     */
    default void setDragging(boolean dragging) {
    }

    /**
     * Whether the modern HUD draws this module's content itself, so the classic module is skipped
     * while the modern style is chosen.
     */
    default boolean replacedByModernHud() {
        return false;
    }

    String getDisplayName();

    String getDescription();
}
