/*
 * Lists the three compass looks; CompassHudModule checks the chosen one to pick its drawing, size
 * and anchor.
 */
package selnenor.vault.client.render.hud.module;

// What the compass module shows. ITEM is the vault compass as a small item; STRIP is a heading bar with the
// target and party on it; LOCATOR carries only your target and your party and no background of its own.
public enum CompassStyle {
    ITEM, STRIP, LOCATOR,
}
