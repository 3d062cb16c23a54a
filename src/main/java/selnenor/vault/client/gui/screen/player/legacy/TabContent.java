/*
 * Contract for one tab of the legacy player screen, which receives mouse input, update, render and
 * removal calls. render also returns a list of Runnables to its caller, and keyPressed reports
 * keys as unhandled unless a tab overrides it.
 */
package selnenor.vault.client.gui.screen.player.legacy;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import javax.annotation.Nonnull;

public interface TabContent {

    void init();

    boolean mouseClicked(double mouseX, double mouseY, int button);

    boolean mouseReleased(double mouseX, double mouseY, int button);

    void mouseMoved(double mouseX, double mouseY);

    boolean mouseScrolled(double mouseX, double mouseY, double scrollDelta);

    void update();

    List<Runnable> render(@Nonnull PoseStack matrixStack, int mouseX, int mouseY, float partialTicks);

    void removed();

    default boolean keyPressed(int key, int scanCode, int modifiers) {
        return false;
    }

}
