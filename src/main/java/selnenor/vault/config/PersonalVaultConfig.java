/*
 * Holds the personal vault's unlock rules: the level each of rings 1 to 3 needs and how many
 * catalyst slots share a tier.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

public class PersonalVaultConfig extends Config {

    @Expose
    private int ringLevel1;
    @Expose
    private int ringLevel2;
    @Expose
    private int ringLevel3;
    @Expose
    private int catalystSlotsPerTier;

    @Override
    public String getName() {
        return "personal_vault";
    }

    @Override
    protected void reset() {
        ringLevel1 = 4;
        ringLevel2 = 8;
        ringLevel3 = 12;
        catalystSlotsPerTier = 3;
    }

    public int getRingRequiredLevel(int ring) {
        return switch (ring) {
            case 1 -> ringLevel1;
            case 2 -> ringLevel2;
            case 3 -> ringLevel3;
            // Any ring other than 1, 2 or 3 needs level 0.
            default -> 0;
        };
    }

    public int getCatalystSlotsPerTier() {
        return catalystSlotsPerTier;
    }

    public int getCatalystRequiredTier(int slotIndex) {
        if (catalystSlotsPerTier <= 0) return 1;
        // With 3 slots per tier, indexes 0 to 2 need tier 1 and 3 to 5 tier 2; a setting of zero
        // or less makes every slot tier 1 and avoids dividing by zero.
        return (slotIndex / catalystSlotsPerTier) + 1;
    }
}
