package selnenor.vault.entity.entity.necromancy;

/**
 * Marks a minion raised by the necromancy ability. Summons pass mob barriers and are left out of
 * champion promotion, totems and landmines like other player-side entities.
 */
public interface INecromancySummon {
}
