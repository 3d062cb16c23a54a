package selnenor.vault.entity.boss.fight;

import javax.annotation.Nullable;

/** A boss that may provide a ranged damage falloff. */
public interface RangedFalloffBoss {

    /**
     * Null when this boss applies no ranged falloff.
     */
    @Nullable
    BossRangedFalloff getRangedFalloff();
}
