package selnenor.vault.client.gui.screen.custom.component;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Base interface for all UI components.
 * Components are responsible for rendering themselves and handling their own interactions.
 */
public interface UIComponent {

    /**
     * Renders the component at the specified position.
     *
     * @param poseStack The rendering matrix stack
     * @param x The x position to render at
     * @param y The y position to render at
     * @param width The width allocated for this component
     * @param mouseX Current mouse x position
     * @param mouseY Current mouse y position
     * @param font The font renderer
     */
    void render(PoseStack poseStack, int x, int y, int width, int mouseX, int mouseY, Font font);

    /**
     * Handles mouse click interactions.
     *
     * @param x The component's x position
     * @param y The component's y position
     * @param width The component's allocated width
     * @param mouseX The mouse x position
     * @param mouseY The mouse y position
     * @param button The mouse button (0 = left, 1 = right)
     * @return true if the click was handled, false otherwise
     */
    boolean mouseClicked(int x, int y, int width, double mouseX, double mouseY, int button);

    /**
     * Handles mouse drag interactions.
     *
     * @param x The component's x position
     * @param y The component's y position
     * @param width The component's allocated width
     * @param mouseX The mouse x position
     * @param mouseY The mouse y position
     * @param button The mouse button being held
     * @param dragX The drag delta x
     * @param dragY The drag delta y
     * @return true if the drag was handled, false otherwise
     */
    default boolean mouseDragged(int x, int y, int width, double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Position and width arrive on every call rather than being stored, so callers must pass
        // the values used for render. By default a drag is reported as unhandled.
        return false;
    }

    /**
     * Handles mouse release.
     *
     * @param x The component's x position
     * @param y The component's y position
     * @param width The component's allocated width
     * @param mouseX The mouse x position
     * @param mouseY The mouse y position
     * @param button The mouse button released
     * @return true if the release was handled, false otherwise
     */
    default boolean mouseReleased(int x, int y, int width, double mouseX, double mouseY, int button) {
        // Receives the same position and width as render. By default the release is reported as
        // unhandled.
        return false;
    }

    /**
     * Returns the preferred height for this component.
     * Used for layout calculations.
     *
     * @return The preferred height in pixels
     */
    int getHeight();

    /**
     * Returns tooltip content to display when hovering over this component.
     *
     * @param x The component's x position
     * @param y The component's y position
     * @param width The component's allocated width
     * @param mouseX The mouse x position
     * @param mouseY The mouse y position
     * @return List of tooltip lines, or null if no tooltip should be shown
     */
    default List<Component> getTooltip(int x, int y, int width, double mouseX, double mouseY) {
        // Null means no tooltip. The components here return one only while the mouse is inside
        // their own bounds.
        return null;
    }
}
