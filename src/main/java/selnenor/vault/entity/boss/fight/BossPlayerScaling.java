package selnenor.vault.entity.boss.fight;

/**
 * Per-player boss health scaling: each player above the first adds the given percent of the
 * base health.
 */
public final class BossPlayerScaling {
    private BossPlayerScaling() {
    }

    /**
     * Four players at 25 percent give 1.75; zero or one player gives 1.0.
     */
    public static double healthMultiplier(int playerCount, double healthPercentPerExtraPlayer) {
        int extraPlayers = Math.max(0, playerCount - 1);
        return 1.0 + extraPlayers * healthPercentPerExtraPlayer / 100.0;
    }
}
