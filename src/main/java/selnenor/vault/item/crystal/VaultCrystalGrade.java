/*
 * Two crystal grades, each with a stable string id, tied to a count of Exotic pillars out of
 * PILLARS. Grades convert to and from pillar counts, and pillar counts scale the altar config's
 * per-pillar capacity and time bonuses.
 */
package selnenor.vault.item.crystal;

import selnenor.vault.init.ModConfigs;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.util.Mth;

public enum VaultCrystalGrade {
    NORMAL("normal"),
    EXOTIC("exotic");

    public static final int PILLARS = 4;

    private final String id;

    VaultCrystalGrade(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The default number of Exotic pillars for a crystal of this grade. */
    public int defaultExoticPillars() {
        return this == EXOTIC ? PILLARS : 0;
    }

    public static Optional<VaultCrystalGrade> fromId(String id) {
        // An unknown or null id gives empty; since equals is called on the grade's own id, a null
        // argument does not throw.
        return Arrays.stream(values()).filter(grade -> grade.id.equals(id)).findFirst();
    }

    /** The grade implied by how many Exotic pillars a crystal presents. */
    public static VaultCrystalGrade ofExoticPillars(int exoticPillars) {
        // Only a full set counts: 4 or more gives EXOTIC, 3 gives NORMAL, and negative counts also
        // give NORMAL.
        return exoticPillars >= PILLARS ? EXOTIC : NORMAL;
    }

    /** The bonus capacity a crystal presenting this many Exotic pillars is worth. */
    public static int exoticCapacityBonus(int exoticPillars) {
        // The count first passes through Mth.m_14045_ with bounds 0 and PILLARS, then is
        // multiplied by the configured per-pillar capacity.
        return Mth.m_14045_(exoticPillars, 0, PILLARS) * ModConfigs.VAULT_ALTAR.EXOTIC_PILLAR_CAPACITY;
    }

    /** The time gain, in seconds, this many Exotic pillars buy. */
    public static int exoticTimeGainSeconds(int exoticPillars) {
        return Mth.m_14045_(exoticPillars, 0, PILLARS) * ModConfigs.VAULT_ALTAR.EXOTIC_PILLAR_TIME_GAIN_SECONDS;
    }
}
