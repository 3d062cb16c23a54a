package selnenor.vault.entity.champion;

/**
 * Marks a mob effect that pacifies a champion while it lasts: a champion carrying such an effect
 * neither uses its aura against players nor reflects hits (see ChampionLogic.isPacified).
 */
public interface IChampionPacifyEffect {
}
