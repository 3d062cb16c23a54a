package selnenor.vault.mana;

/**
 * What changed a player's mana: something the player did (casting), or a game mechanic that helps
 * or harms them.
 */
public enum ManaAction {
    PLAYER_ACTION,
    POSITIVE_GAME_MECHANIC,
    NEGATIVE_GAME_MECHANIC
}
