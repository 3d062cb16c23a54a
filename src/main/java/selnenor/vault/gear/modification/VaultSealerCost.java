/*
 * Works out what sealing a gear item costs in three materials. The vorpal focus count is fixed by
 * rarity, and gold and painite grow linearly with item level.
 */
package selnenor.vault.gear.modification;

import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.data.VaultGearData;

public record VaultSealerCost(int vorpalFocus, int vaultGold, int painite) {
    private static final int GOLD_PER_LEVEL = 6;
    private static final int PAINITE_PER_LEVEL = 10;

    public static VaultSealerCost of(VaultGearData data) {
        return of(data.getRarity(), data.getItemLevel());
    }

    public static VaultSealerCost of(VaultGearRarity rarity, int itemLevel) {
        // A negative level is clamped to zero. For example, level 7 costs 42 gold and 70 painite,
        // while level -3 costs none of either.
        int level = Math.max(itemLevel, 0);
        return new VaultSealerCost(getVorpalCost(rarity), level * GOLD_PER_LEVEL, level * PAINITE_PER_LEVEL);
    }

    private static int getVorpalCost(VaultGearRarity rarity) {
        return switch (rarity) {
            case SCRAPPY -> 1;
            case COMMON -> 2;
            case RARE -> 3;
            case EPIC -> 4;
            case OMEGA, CHAOTIC -> 5;
            case UNIQUE, SPECIAL -> 10;
        };
    }
}
