/*
 * Names two choices, one bar or two, with no behaviour of their own.
 */
package selnenor.vault.client.render.hud.modern;

public enum HudXpBars {

   ONE_BAR,
   TWO_BARS
}
