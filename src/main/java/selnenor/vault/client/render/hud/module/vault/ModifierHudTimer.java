/*
 * Two constants, TEXT and RING, naming a timer display choice.
 */
package selnenor.vault.client.render.hud.module.vault;

public enum ModifierHudTimer {
    TEXT,
    RING
}
