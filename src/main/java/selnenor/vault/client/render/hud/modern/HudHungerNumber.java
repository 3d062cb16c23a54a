/*
 * Choices for the number shown beside the modern HUD's hunger icon.
 */
package selnenor.vault.client.render.hud.modern;

/**
 * Numeric readout alongside the modern HUD's hunger icon.
 *
 * <ul>
 *   <li>{@link #PERCENT} — hunger as a percentage.
 *   <li>{@link #FOOD_POINTS} — hunger as food points.
 *   <li>{@link #NONE} — no number.
 * </ul>
 */
public enum HudHungerNumber {
    PERCENT,
    FOOD_POINTS,
    NONE
}
