/*
 * Decides whether the modification tied to a focus item can be applied to a gear piece and what it
 * costs, then charges the player and applies it. check finds the modification from the focus and
 * reads the player's holdings through a Stock. It then runs the gear rules and the modification's
 * own test, prices the result and reports the first error in a fixed order. apply reruns check
 * against the live inventory before paying, so the decision reflects what the player holds at that
 * moment. pay simulates item removal and confirms the bronze before anything is consumed, and one
 * shared Random feeds both the tests and the real application.
 */
package selnenor.vault.gear.modification;

import selnenor.vault.gear.crafting.VaultGearCraftingHelper;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.marks.GearRules;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModGearModifications;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.InventoryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Validates and applies the gear modification selected by a focus item.
 */
public final class GearModificationAction {
    /**
     * Shared by every canApply test and the final apply call.
     */
    private static final Random RANDOM = new Random();
    /** Error suffix key of the refusal for gear that has run out of crafting potential. */
    private static final String OUT_OF_POTENTIAL = "out_of_potential";
    /**
     * Cost used when a modification spends no crafting resources, and by every blocked result, so
     * a Check always carries a non-null cost whose resource tests pass.
     */
    private static final GearModificationCost FREE = new GearModificationCost(0, 0);

    private GearModificationAction() {
    }

    /** What the player has, in the units the costs are priced in. */
    public interface Stock {
        /**
         * How many items matching the template the player holds; check asks it about the focus and
         * about Vault Plating.
         */
        long count(ItemStack template);

        /**
         * Total worth of the player's coins expressed in bronze, compared against the bronze part
         * of a cost.
         */
        long bronzeValue();

        /** Stock backed by the player's items. */
        static Stock of(ServerPlayer player) {
            // Each call rescans the player's items, so the numbers reflect the moment of the call
            // rather than when the Stock was created.
            return new Stock() {
                @Override
                public long count(ItemStack template) {
                    // A one-element list is passed, so the first entry of the result is the count
                    // for this template.
                    return InventoryUtil.countCraftingMatches(player, List.of(template)).get(0);
                }

                @Override
                public long bronzeValue() {
                    return CoinDefinition.totalBronzeValue(InventoryUtil.findAllItems(player));
                }
            };
        }
    }

    /**
     * Result of {@link #check}.
     *
     * <p>{@code usable} is {@code error == null}.
     */
    public record Check(
            boolean usable,
            @Nullable Component error,
            /** Whether the operation itself refused, rather than a missing resource. */
            boolean blockedByOperation,
            /** Refills potential rather than spending it. */
            boolean refillsPotential,
            /** -1 where the gear doesn't carry the attribute. */
            int potential,
            int maxPotential,
            int potentialUse,
            boolean enoughPotential,
            GearModificationCost cost,
            long focusHave,
            long platingHave,
            long bronzeHave,
            /** Creative pays nothing. */
            boolean creative) {

        /**
         * Only one focus is consumed per application, so holding a single one is enough; creative
         * passes regardless.
         */
        public boolean enoughFocus() {
            return creative || focusHave >= 1;
        }

        public boolean enoughPlating() {
            // With the FREE cost the required plating is 0, so this holds for any holdings.
            return creative || platingHave >= cost.costPlating();
        }

        public boolean enoughBronze() {
            return creative || bronzeHave >= cost.costBronze();
        }
    }

    /**
     * Checks whether the modification selected by {@code template} may be applied to the gear
     * and whether the player can pay for it.
     */
    public static Check check(Player player, ItemStack gear, ItemStack template, Stock stock) {
        // Null when no artisan action uses this item as its focus; that case is reported the same
        // way as missing gear.
        var modification = modificationOf(template);
        var creative = player.m_7500_();
        // Holdings are read before any validation so that even a blocked result can show what the
        // player has.
        var focusHave = stock.count(ArtisanLineTarget.focusOnly(template));
        var platingHave = stock.count(new ItemStack(ModItems.VAULT_PLATING));
        var bronzeHave = stock.bronzeValue();

        if (modification == null || gear.m_41619_() || !(gear.m_41720_() instanceof VaultGearItem) || !VaultGearData.hasData(gear)) {
            return blocked(new TextComponent("Place a gear piece first").m_130940_(ChatFormatting.RED),
                    focusHave, platingHave, bronzeHave, creative);
        }

        var action = modification.getGearAction();
        // Gear rules are consulted before the gear data is read; a refusal becomes an operation
        // block with no cost attached.
        var refusal = GearRules.check(action, gear);

        if (refusal.isPresent()) {
            return blocked(refusal.get().message().m_130940_(ChatFormatting.RED),
                    focusHave, platingHave, bronzeHave, creative);
        }

        var data = GearDataCache.readVaultGear(gear);
        var costsResources = modification.costsCraftingResources(gear);
        // -1 stands for a missing attribute. Modifications that spend resources need both values,
        // while free ones may still run on gear without them.
        var potential = data.getFirstValue(ModGearAttributes.CRAFTING_POTENTIAL).orElse(-1);
        var maxPotential = data.getFirstValue(ModGearAttributes.MAX_CRAFTING_POTENTIAL).orElse(-1);
        // Gear without readable potential cannot be modified at a cost.
        if (costsResources && (potential < 0 || maxPotential < 0)) {
            return blocked(new TranslatableComponent("the_vault.gear_modification.unmodifiable")
                    .m_130940_(ChatFormatting.RED), focusHave, platingHave, bronzeHave, creative);
        }
        var result = modification.canApply(gear, template, player, RANDOM);
        // When out of potential, check the operation itself as if potential were full.
        var enoughPotential = !isOutOfPotential(result);
        // Example: gear at 0 of 20 potential fails the first test with out_of_potential, so a copy
        // holding 20 is tested. If the copy passes, the player sees the out-of-potential error. If
        // the copy fails for another reason, that reason is reported as an operation block.
        var operationResult = enoughPotential
                ? result
                : modification.canApply(withFullPotential(gear, maxPotential), template, player, RANDOM);
        var blockedByOperation = !operationResult.success() && !isOutOfPotential(operationResult);
        // Potential spend is zero for free modifications; otherwise the crafting helper computes
        // it with the player taken into account.
        var potentialUse = costsResources ? VaultGearCraftingHelper.potentialUse(player, modification) : 0;
        // Identity comparison against the registered reset modification; only that one is flagged
        // as refilling.
        var refillsPotential = modification == ModGearModifications.RESET_POTENTIAL;
        var cost = costsResources ? GearModificationCost.getCost(potential, maxPotential, modification) : FREE;

        @Nullable
        Component error = null;

        // Errors are picked in priority order: operation block, lack of potential, focus, plating,
        // then bronze. Only the first failure becomes the message, while the enough* methods still
        // expose each resource separately.
        if (blockedByOperation) {
            error = operationResult.getError(modification);
        } else if (!enoughPotential) {
            error = result.getError(modification);
        } else if (!creative && focusHave < 1) {
            error = new TextComponent("You have no ").m_7220_(template.m_41786_()).m_130940_(ChatFormatting.RED);
        } else if (!creative && platingHave < cost.costPlating()) {
            error = new TextComponent("Not enough Vault Plating").m_130940_(ChatFormatting.RED);
        } else if (!creative && bronzeHave < cost.costBronze()) {
            error = new TextComponent("Not enough Vault Bronze").m_130940_(ChatFormatting.RED);
        }

        // usable is derived from error here, so the two always agree.
        return new Check(error == null, error, blockedByOperation, refillsPotential, potential, maxPotential, potentialUse,
                enoughPotential, cost, focusHave, platingHave, bronzeHave, creative);
    }

    /**
     * Pays the cost (nothing in creative) and applies the modification.
     */
    public static boolean apply(ServerPlayer player, ItemStack gear, ItemStack template) {
        var modification = modificationOf(template);
        // Gives the final apply call a non-null modification. check would reject this case too,
        // but the local variable would still be nullable.
        if (modification == null) {
            return false;
        }

        // Rechecked with a Stock over the live inventory rather than any earlier Check, so
        // holdings spent in between are noticed.
        var check = check(player, gear, template, Stock.of(player));
        if (!check.usable()) {
            return false;
        }

        // Creative players skip payment entirely; when payment fails the gear is left untouched.
        if (!player.m_7500_() && !pay(player, template, check.cost())) {
            return false;
        }

        // Uses the same shared Random as the test inside check.
        return modification.apply(gear, template, player, RANDOM);
    }

    /**
     * Takes one focus, the plating and the bronze. Nothing is taken unless all of it can be paid.
     */
    private static boolean pay(ServerPlayer player, ItemStack template, GearModificationCost cost) {
        // A single focus is taken per application, whatever count the template stack carries.
        var focus = ArtisanLineTarget.focusOnly(template).m_41777_();
        focus.m_41764_(1);

        var taken = new ArrayList<ItemStack>();
        taken.add(focus);

        // A zero plating cost adds no entry, so the simulation only looks for items that are
        // actually charged.
        if (cost.costPlating() > 0) {
            taken.add(new ItemStack(ModItems.VAULT_PLATING, cost.costPlating()));
        }

        // Simulate first: nothing is consumed unless every item is there.
        if (!InventoryUtil.consumeInputs(taken, player.m_150109_(), true)) {
            return false;
        }

        // The items must not be taken before the bronze is known to be affordable.
        if (CoinDefinition.totalBronzeValue(InventoryUtil.findAllItems(player)) < cost.costBronze()) {
            return false;
        }

        // Real removal of the same list the simulation just accepted.
        InventoryUtil.consumeInputs(taken, player.m_150109_(), false);
        // Bronze is paid last, from a fresh scan taken after the items are gone; its outcome
        // becomes the result of pay.
        return CoinDefinition.payBronzeValue(player, InventoryUtil.findAllItems(player), cost.costBronze());
    }

    @Nullable
    private static GearModification modificationOf(ItemStack template) {
        // The first action whose focus item matches wins; the template's count and tag play no
        // part.
        for (var action : ArtisanActions.all()) {
            if (action.focus() == template.m_41720_()) {
                return action.modification();
            }
        }
        return null;
    }

    /**
     * Only a generic failure with the out_of_potential suffix counts here. Any other failure,
     * generic or not, is treated as the operation refusing.
     */
    private static boolean isOutOfPotential(GearModification.Result result) {
        return !result.success()
                && result.genericError()
                && OUT_OF_POTENTIAL.equals(result.errorSuffixKey());
    }

    /**
     * Works on a copy so the player's gear keeps its real potential; used only to see whether the
     * modification would pass with potential restored.
     */
    private static ItemStack withFullPotential(ItemStack gear, int maxPotential) {
        var copy = gear.m_41777_();
        var data = VaultGearData.read(copy);
        data.createOrReplaceAttributeValue(ModGearAttributes.CRAFTING_POTENTIAL, maxPotential);
        data.write(copy);
        return copy;
    }

    private static Check blocked(Component error, long focusHave, long platingHave, long bronzeHave, boolean creative) {
        // Blocked results report zero potential, enough potential and no cost, so a display shows
        // only the error and the player's holdings.
        return new Check(false, error, true, false, 0, 0, 0, true, FREE, focusHave, platingHave, bronzeHave, creative);
    }
}
