/*
 * Maps a House deal and an offered stack to a refusal word. Each deal checks its rules in a fixed
 * order, so the first failing rule names the answer. Gear deals use HouseItems to classify the
 * item and GearRules and GearSealDeals for mark and seal state. Catalyst and etching deals use
 * HouseItems alone. Internally, null means accepted; forOffer wraps it into an empty Optional.
 */
package selnenor.vault.greed.house;

import selnenor.vault.config.greed.GreedHouseTuning;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.marks.GearAction;
import selnenor.vault.gear.marks.GearRules;
import selnenor.vault.gear.modification.GearSealDeals;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/**
 * Decides whether a House service accepts an item, and if not, which refusal word answers it.
 * An empty result means the item is accepted.
 */
public final class HouseRefusals {

    private HouseRefusals() {}

    /** Refusal for a plain spark: empty if the gear can take a spark. */
    public static Optional<String> forPlainSpark(ItemStack stack) {
        if (HouseItems.isSparkableGear(stack)) {
            return Optional.empty();
        }
        // An empty stack, or anything that is not identified gear, gets needGear. Identified gear
        // that cannot take a spark gets cantSpark.
        return Optional.of(HouseItems.isIdentifiedGear(stack) ? "cantSpark" : "needGear");
    }

    public static Optional<String> forOffer(
            GreedHouseTuning tuning, HouseOffer offer, ItemStack stack) {
        return Optional.ofNullable(reason(tuning, offer, stack));
    }

    @Nullable
    private static String reason(GreedHouseTuning tuning, HouseOffer offer, ItemStack stack) {
        return switch (offer.deal()) {
            case HIS_WORD, DOUBLE_OR_NOTHING -> forPlainSpark(stack).orElse(null);
            // Adds a freshness rule after the spark check: sparkable gear with drip level 1 or
            // more is notFresh, while level 0 is accepted.
            case LUCKY_THREE -> forPlainSpark(stack).orElse(
                    HouseItems.dripLevel(stack) > 0 ? "notFresh" : null);
            // The gear check wins over the cap, so capped gear that is also bricked answers
            // bricked.
            case BRIBE -> modifiableGear(stack) != null
                    ? modifiableGear(stack)
                    : GearSealDeals.isBribeCapped(stack) ? "bribeCapped" : null;
            case LEGENDARY_WARD -> ward(stack, VaultGearModifier.AffixCategory.LEGENDARY,
                    GearSealDeals.hasLegendaryWard(stack), "noLegendary");
            case GREATER_WARD -> ward(stack, VaultGearModifier.AffixCategory.GREATER,
                    GearSealDeals.hasGreaterWard(stack), "noGreater");
            // Order: gear that is not identified gets needGear, gear the rules deny a clean seal
            // gets needSealed, and a seal with no record gets oldSeal.
            case CLEAN_SEAL -> !HouseItems.isIdentifiedGear(stack) ? "needGear"
                    : !GearRules.allows(GearAction.HOUSE_CLEAN_SEAL, stack) ? "needSealed"
                    : !GearSealDeals.hasSealRecord(stack) ? "oldSeal" : null;
            case RESTORE -> !HouseItems.isIdentifiedGear(stack) ? "needGear"
                    : !GearRules.allows(GearAction.HOUSE_RESTORE, stack) ? "needBricked" : null;
            case PUSH_CARD -> !HouseItems.isGreedyCard(stack) ? "needCard"
                    : HouseItems.greedCardGrowth(stack).orElse(0F) >= HouseItems.greedCardTopGrowth() ? "maxGrowth"
                    : null;
            // The bound is inclusive: with squeezeSmallestSize 2, sizes 1 and 2 are tooSmall and 3
            // is accepted.
            case SQUEEZE -> !HouseItems.isNormalCatalyst(stack) ? "needCatalyst"
                    : HouseItems.catalystSize(stack) <= tuning.squeezeSmallestSize() ? "tooSmall"
                    : null;
            // Trace: a super catalyst fails isNormalCatalyst and is no inscription, so the first
            // branch gives alreadySuper. A greedy catalyst also takes that branch but gets
            // needSuperable. A plain inscription reaches the second branch and is accepted.
            case MAKE_SUPER -> !HouseItems.isNormalCatalyst(stack) && !HouseItems.isInscription(stack)
                    ? (HouseItems.isSuperSupply(stack) ? "alreadySuper" : "needSuperable")
                    : HouseItems.isSuperSupply(stack) ? "alreadySuper" : null;
            case REROLL_ETCHING, POLISH_ETCHING -> !HouseItems.isEtching(stack) ? "needEtching"
                    : HouseItems.isBoughtEtching(stack) ? "boughtEtching" : null;
        };
    }

    /** Refusal word for gear that the seal deals cannot modify, or null if it can. */
    @Nullable
    private static String modifiableGear(ItemStack stack) {
        if (!HouseItems.isIdentifiedGear(stack)) {
            return "needGear";
        }
        // With no refusal the gear may take a seal deal. A refusal is turned into a word by
        // sealDealWord.
        return GearRules.check(GearAction.HOUSE_SEAL_DEAL, stack)
                .map(HouseRefusals::sealDealWord).orElse(null);
    }

    private static String sealDealWord(GearRules.Refusal refusal) {
        return switch (refusal.mark()) {
            case CORRUPTED -> "bricked";
            case SEALED -> "alreadySealed";
            // Any mark besides corrupted and sealed falls back to needGear.
            default -> "needGear";
        };
    }

    /**
     * Precedence matters: {@link #modifiableGear} is consulted before the affix check.
     */
    @Nullable
    private static String ward(
            ItemStack stack, VaultGearModifier.AffixCategory category, boolean alreadyWarded, String missingWord) {
        // A bricked item lacking the affix therefore answers bricked, not the missing word.
        // alreadyWarded is checked last, only for modifiable gear that has the affix.
        var gearReason = modifiableGear(stack);
        if (gearReason != null) {
            return gearReason;
        }
        if (!HouseItems.hasExplicitAffix(stack, category)) {
            return missingWord;
        }
        return alreadyWarded ? "alreadyWarded" : null;
    }
}
