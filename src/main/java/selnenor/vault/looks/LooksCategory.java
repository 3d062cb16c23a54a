/*
 * Lists the five kinds of look a player can wear.
 */
package selnenor.vault.looks;

public enum LooksCategory {
    PREFIX, SUFFIX, EMBLEM, TRAIL, AURA;
}
