/*
 * Checks ModernHudOverlay.hideReplacedLayers one layer at a time. hidden wraps a layer in a Forge
 * PreLayer event, passes it to the handler and reports whether the event was cancelled. The four
 * vanilla elements must be cancelled and an empty overlay must not be, which shows the handler
 * picks out specific layers rather than cancelling every event.
 */
package selnenor.vault.client;

import selnenor.vault.client.render.hud.modern.ModernHudOverlay;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Client job 10: the modern vitals HUD hides the vanilla rows it replaces, and only those. */
class ModernHudLayersTest {

    private static boolean hidden(IIngameOverlay layer) {
        // Starts the shared host before ClientSide.mc() is used to build the parent event.
        ClientSide.host();
        PoseStack pose = new PoseStack();
        // The parent event takes the pose stack, a zero partial tick and a value from the client;
        // only the PreLayer is given to the handler.
        RenderGameOverlayEvent parent = new RenderGameOverlayEvent(pose, 0.0F, ClientSide.mc().m_91268_());
        RenderGameOverlayEvent.PreLayer event = new RenderGameOverlayEvent.PreLayer(pose, parent, layer);
        ModernHudOverlay.hideReplacedLayers(event);
        return event.isCanceled();
    }

    @Test
    void replacedVanillaRowsAreHiddenOthersDrawn() {
        assertTrue(hidden(ForgeIngameGui.PLAYER_HEALTH_ELEMENT));
        assertTrue(hidden(ForgeIngameGui.FOOD_LEVEL_ELEMENT));
        assertTrue(hidden(ForgeIngameGui.AIR_LEVEL_ELEMENT));
        assertTrue(hidden(ForgeIngameGui.EXPERIENCE_BAR_ELEMENT));
        // A new overlay object that is none of the vanilla elements; it must not be cancelled.
        assertFalse(hidden((gui, poseStack, partialTick, width, height) -> { }));
    }
}
