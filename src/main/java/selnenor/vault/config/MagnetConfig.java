package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.item.LegacyMagnetItem;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The perks a magnet can carry: for each, the range its power is rolled from, the colour of its
 * name and the detail shown in the advanced tooltip.
 */
public class MagnetConfig extends Config {

    @Expose
    private Map<LegacyMagnetItem.Perk, PerkUpgrade> perkUpgrades;

    @Override
    public String getName() {
        return "magnet";
    }

    @Override
    protected void reset() {
        this.perkUpgrades = new EnumMap<>(LegacyMagnetItem.Perk.class);
        for (LegacyMagnetItem.Perk perk : LegacyMagnetItem.Perk.values()) {
            this.perkUpgrades.put(perk, perk == LegacyMagnetItem.Perk.NONE
                ? new PerkUpgrade(0.0F, 0.0F, 0xAAAAAA, "")
                : new PerkUpgrade(0.1F, 0.3F, 0x55FFFF, "Power %.0f%%"));
        }
    }

    /** The perk's upgrade; a perk the file leaves out rolls no power. */
    public PerkUpgrade getPerkUpgrade(LegacyMagnetItem.Perk perk) {
        PerkUpgrade upgrade = this.perkUpgrades.get(perk);
        return upgrade != null ? upgrade : new PerkUpgrade(0.0F, 0.0F, 0xAAAAAA, "");
    }

    public static class PerkUpgrade {
        @Expose
        private float minYield;
        @Expose
        private float maxYield;
        @Expose
        private int color;
        /** Format of the advanced tooltip; the power is given as a percentage. */
        @Expose
        private String advancedTooltip;

        public PerkUpgrade(float minYield, float maxYield, int color, String advancedTooltip) {
            this.minYield = minYield;
            this.maxYield = maxYield;
            this.color = color;
            this.advancedTooltip = advancedTooltip;
        }

        /** A power rolled evenly between the minimum and maximum yield. */
        public float getYield(Random random) {
            return this.minYield + random.nextFloat() * (this.maxYield - this.minYield);
        }

        public int getColor() {
            return this.color;
        }

        public String getAdvancedTooltip(float power) {
            return this.advancedTooltip == null ? "" : String.format(Locale.ROOT, this.advancedTooltip, power * 100.0F);
        }
    }
}
