package selnenor.vault.gear.modification;

import selnenor.vault.init.ModConfigs;

/**
 * What a modification costs: vault plating and coins (in bronze). Gear that has spent more of its
 * crafting potential costs more to work on.
 */
public record GearModificationCost(int costPlating, int costBronze) {
    private static final int BASE_PLATING = 2;
    private static final int MAX_EXTRA_PLATING = 14;
    private static final int BRONZE_PER_PLATING = 8;

    public static GearModificationCost getCost(int potential, int maxPotential, GearModification modification) {
        float spent = maxPotential <= 0 ? 1.0F : 1.0F - Math.max(0, Math.min(potential, maxPotential)) / (float) maxPotential;
        float lossShare = ModConfigs.VAULT_GEAR_MODIFICATION_CONFIG == null ? 1.0F
                : Math.max(0.0F, ModConfigs.VAULT_GEAR_MODIFICATION_CONFIG.getMaxPotentialLossShare(modification));
        int plating = BASE_PLATING + Math.round(MAX_EXTRA_PLATING * spent * Math.min(1.0F, lossShare));
        return new GearModificationCost(plating, plating * BRONZE_PER_PLATING);
    }
}
