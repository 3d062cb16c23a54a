package selnenor.vault.client.gui.screen.canvas;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;

/**
 * Click-twice confirmation: the first click <em>arms</em> the target (starting its pulse, which animates the corner brackets inward and
 * switches the hint to <em>"Click again..."</em>); the second click <em>confirms</em>.
 */
public final class CanvasClickTwice {

    private static final int CORNER_GROWTH = 3;

    private final OptionsInput input;
    private final String pulsePrefix;
    private String armedId;

    public CanvasClickTwice(OptionsInput input, String pulsePrefix) {
        this.input = input;
        this.pulsePrefix = pulsePrefix;
    }

    /** Disarms when the armed id is no longer the hovered one. */
    public void disarmWhenLeft() {
        // A null hover id also disarms, because equals(null) is false.
        if (armedId != null && !armedId.equals(input.hoverId())) {
            armedId = null;
        }
    }

    public boolean isArmed(String id) {
        // Id must be non-null. False when nothing is armed, since equals(null) is false.
        return id.equals(armedId);
    }

    /** True when the armed id starts with {@code prefix}. */
    public boolean isArmedWithPrefix(String prefix) {
        return armedId != null && armedId.startsWith(prefix);
    }

    /** Arms {@code id} on the first click; confirms (returns true) on the second. */
    public boolean armOrConfirm(String id) {
        // Confirming also disarms, so a third click arms again. Clicking a different id arms that
        // one instead and replaces the old target.
        if (isArmed(id)) {
            disarm();
            return true;
        }
        arm(id);
        return false;
    }

    /** Arms without confirming. */
    public void arm(String id) {
        armedId = id;
        // Pulse keys include pulsePrefix, so instances sharing one input keep separate pulses for
        // the same id.
        input.pulse(pulseKey(id));
    }

    public void disarm() {
        armedId = null;
    }

    /** The standard hint: armed reads "Click again to ...", unarmed "Click twice to ...". */
    public static String hint(boolean armed, String verb) {
        return (armed ? "Click again to " : "Click twice to ") + verb;
    }

    /**
     * Draws the corner frame, starting {@link #CORNER_GROWTH} out and easing to the bounds by {@link Easing#EASE_OUT_CUBIC} over the
     * pulse's {@code 220ms}. Outside the pulse window it sits on the bounds.
     */
    public void drawCorners(OptionsCanvas canvas, String id, float x, float y, float width, float height) {
        float progress = input.pulseProgress(pulseKey(id), 220L);
        // A negative progress means no pulse is running, so growth is 0. At progress 0 the growth
        // is 3, so the frame sits 3px out on every side (width + 6). It reaches 0 as the ease
        // completes.
        int growth = progress >= 0f ? Math.round(CORNER_GROWTH * (1f - Easing.EASE_OUT_CUBIC.calc(progress))) : 0;
        canvas.nineSlice(ScreenTextures.ENCHANTING_TABLE_BUTTON_CORNERS, x - growth, y - growth, width + growth * 2f, height + growth * 2f);
    }

    private String pulseKey(String id) {
        return pulsePrefix + ":armed:" + id;
    }

    /** Disarms when the armed id falls outside the {@code targetPrefix} subtree (or there is no target). */
    public void disarmWhenLeft(String targetPrefix) {
        // A null targetPrefix disarms whatever is armed.
        if (armedId != null && (targetPrefix == null || !armedId.startsWith(targetPrefix))) {
            disarm();
        }
    }
}
