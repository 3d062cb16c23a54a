/*
 * Sorts a release into one of six grades, each tied to the damage-number type that is shown for
 * it. ofRelease chooses the grade from the break counts.
 */
package selnenor.vault.core.vault.challenge.crystal;

import selnenor.vault.entity.entity.VaultDamageNumberEntity;

/**
 * How a shatter's release was graded, with the damage-number word shown for each grade.
 */
public enum CrystalGrade {
    PERFECT(VaultDamageNumberEntity.DamageType.CRYSTAL_PERFECT),
    SO_CLOSE(VaultDamageNumberEntity.DamageType.CRYSTAL_SO_CLOSE),
    TOO_EARLY(VaultDamageNumberEntity.DamageType.CRYSTAL_TOO_EARLY),
    WEAK(VaultDamageNumberEntity.DamageType.CRYSTAL_WEAK),
    TOO_GREEDY(VaultDamageNumberEntity.DamageType.CRYSTAL_TOO_GREEDY),
    EH(VaultDamageNumberEntity.DamageType.CRYSTAL_EH);

    private final VaultDamageNumberEntity.DamageType word;

    CrystalGrade(VaultDamageNumberEntity.DamageType word) {
        this.word = word;
    }

    public VaultDamageNumberEntity.DamageType word() {
        return this.word;
    }

    /**
     * Grades the moment of release by how many breaks were done: none is EH, the last safe break or later is
     * PERFECT, one short of it is SO_CLOSE, from the first red break on is TOO_EARLY, anything earlier is WEAK.
     */
    static CrystalGrade ofRelease(int breaksDone, int collapseBreak, int firstRedBreak) {
        // For example, with collapseBreak 6 and firstRedBreak 3, lastSafeBreak is 5: 0 gives EH, 5
        // or more PERFECT, 4 SO_CLOSE, 3 TOO_EARLY, and 1 or 2 WEAK. The order of the checks
        // matters, so EH wins at 0 and SO_CLOSE wins even past the first red break. TOO_GREEDY is
        // never chosen here.
        int lastSafeBreak = collapseBreak - 1;

        if (breaksDone == 0)
            return EH;
        if (breaksDone >= lastSafeBreak)
            return PERFECT;
        if (breaksDone == lastSafeBreak - 1)
            return SO_CLOSE;
        if (breaksDone >= firstRedBreak)
            return TOO_EARLY;
        return WEAK;
    }
}
