package selnenor.vault.client.render.portal;

import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.model.NullCrystalModel;
import selnenor.vault.item.crystal.objective.CakeCrystalObjective;
import selnenor.vault.item.crystal.objective.CrystalObjective;
import selnenor.vault.item.crystal.objective.GreedRushCrystalObjective;
import selnenor.vault.item.crystal.objective.HeraldCrystalObjective;
import selnenor.vault.item.crystal.objective.ParadoxCrystalObjective;
import selnenor.vault.item.crystal.objective.RaidCrystalObjective;
import selnenor.vault.item.crystal.objective.RebirthCrystalObjective;
import selnenor.vault.item.crystal.objective.RoyaleCrystalObjective;
import selnenor.vault.item.crystal.objective.RoyalePvPCrystalObjective;
import selnenor.vault.item.crystal.objective.VaultRoyaleCrystalObjective;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Every {@link CrystalObjective} reduced to the effects it drives, so the painter and the particle layer ask what
 * a portal <i>does</i> rather than what it <i>is</i>.
 */
@OnlyIn(Dist.CLIENT)
public enum VaultPortalFlavour {
    /** No objective-specific look. */
    PLAIN,
    /** A crystal without a model and without an objective colour; painted in pastel rainbow. */
    UNSEALED,
    VESSEL, GREED_RUSH, CHALLENGE, CAKE, HERALD, RAID, PARADOX, ROYALE;

    /**
     * Reads a portal's crystal back to its flavour.
     */
    public static VaultPortalFlavour of(CrystalData crystal, float time) {
        // Challenge crystals win over whatever objective they carry.
        if (crystal.getProperties().isChallenge()) return CHALLENGE;

        // Checks run in this order and the first match wins. Objectives not listed here fall
        // through to UNSEALED or PLAIN.
        CrystalObjective objective = crystal.getObjective();
        if (objective instanceof RebirthCrystalObjective) return VESSEL;
        if (objective instanceof GreedRushCrystalObjective) return GREED_RUSH;
        if (objective instanceof CakeCrystalObjective) return CAKE;
        if (objective instanceof HeraldCrystalObjective) return HERALD;
        if (objective instanceof RaidCrystalObjective) return RAID;
        if (objective instanceof ParadoxCrystalObjective) return PARADOX;
        if (objective instanceof RoyaleCrystalObjective
                || objective instanceof VaultRoyaleCrystalObjective
                || objective instanceof RoyalePvPCrystalObjective) return ROYALE;

        // UNSEALED needs both a NullCrystalModel and no objective colour at this time. The colour
        // is read per call, so the result can change with time. The objective must be non-null by
        // here.
        return crystal.getModel() instanceof NullCrystalModel && objective.getColor(time).isEmpty() ? UNSEALED : PLAIN;
    }

    public boolean dropsGreedCoins() {
        return this == VESSEL || this == GREED_RUSH;
    }

    public boolean dropsEmbers() {
        return this == CHALLENGE;
    }

    /**
     * ROYALE glints without dropping coins. VESSEL and GREED_RUSH do both.
     */
    public boolean glints() {
        return this == VESSEL || this == GREED_RUSH || this == ROYALE;
    }

    public boolean hasGodColouredMotes() {
        return this == HERALD || this == PARADOX;
    }

    public boolean hasRainbowMotes() {
        return this == UNSEALED;
    }

    public boolean sprinkles() {
        return this == CAKE;
    }

    public boolean beatsLikeAHeart() {
        return this == RAID;
    }

    /**
     * Same test as hasRainbowMotes; tint reads this one to pick the white-blended model colour.
     */
    public boolean isPastel() {
        return this == UNSEALED;
    }
}
