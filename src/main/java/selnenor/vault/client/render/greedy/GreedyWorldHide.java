/*
 * Keeps one hidden entity id in static state and turns the time since the last hide or show into
 * that entity's opacity. hide records the id and its start time and clears shown, and show records
 * the fade-in start once. alphaOf is asked per entity and eases from the matching start time
 * through GuiMotion.progress over FADE_MS.
 */
package selnenor.vault.client.render.greedy;

import selnenor.vault.client.gui.helper.GuiMotion;

import net.minecraft.Util;
import net.minecraft.world.entity.Entity;

/**
 * Fades a single entity out of view while it is hidden, and back in once it is shown again.
 * Renderers ask {@link #alphaOf(Entity)} for the opacity to draw an entity at.
 */
public final class GreedyWorldHide {

    /** How long the fade out on hiding, and the fade back in on showing, takes. */
    public static final long FADE_MS = 300L;

    /** Id of the entity being faded, or {@code NOBODY}. */
    private static final int NOBODY = Integer.MIN_VALUE;
    /**
     * Only one entity can be faded at once, so calling hide again replaces this id and restarts
     * the fade-out from the new start time.
     */
    private static int hiddenEntityId = NOBODY;
    private static long hiddenAtMs;

    /** The moment {@link #show()} was called, used for the fade back in. */
    private static long shownAtMs;
    private static boolean shown = true;

    private GreedyWorldHide() {}

    /** Starts fading out the entity with this id. */
    public static void hide(int entityId) {
        hiddenEntityId = entityId;
        hiddenAtMs = Util.m_137550_();
        shown = false;
    }

    /** Starts fading the hidden entity back in; does nothing if it is already shown. */
    public static void show() {
        if (shown) {
            return;
        }
        shown = true;
        shownAtMs = Util.m_137550_();
    }

    /** The opacity to draw the entity at: full for anyone but the hidden entity, eased for it. */
    public static float alphaOf(Entity entity) {
        if (entity.m_142049_() != hiddenEntityId) {
            return 1;
        }

        long now = Util.m_137550_();
        if (!shown) {
            return 1 - GuiMotion.progress(now - hiddenAtMs, FADE_MS);
        }

        float alpha = GuiMotion.progress(now - shownAtMs, FADE_MS);
        // The id is cleared only here, so it stays set until alphaOf is called for that entity
        // after its fade-in completes.
        if (alpha >= 1) {
            // Fully faded back in: nothing is hidden any more.
            hiddenEntityId = NOBODY;
        }
        return alpha;
    }
}
