/*
 * Ways the modern HUD can show hunger.
 */
package selnenor.vault.client.render.hud.modern;

/**
 * Hunger display look for the modern HUD.
 */
public enum HudHungerLook {
    ONE_DRUMSTICK,
    CLASSIC_ROW
}
