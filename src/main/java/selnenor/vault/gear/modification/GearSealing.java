/*
 * Prices, checks and performs the seal on a gear piece. check reads the player's marks, gold and
 * painite through a Stock, counting gold as whole gold units of the player's bronze value. It then
 * prices the seal from the gear's rarity and level and reports a rule refusal, a failed seal test
 * or the missing resources. apply repeats the check against the live inventory, pays every cost in
 * one payment, applies the seal and reports whether the gear ended up sealed.
 */
package selnenor.vault.gear.modification;

import selnenor.vault.container.spi.StationPayment;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.marks.GearAction;
import selnenor.vault.gear.marks.GearMark;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.gear.marks.GearRules;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearModifications;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.CoinDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Sealing gear: checks the gear rules and the cost, pays it and applies the seal.
 */
public final class GearSealing {
	/**
	 * Shared by the seal test in check and the real seal in apply.
	 */
	private static final Random RANDOM = new Random();
	private static final VaultSealerCost NO_COST = new VaultSealerCost(0, 0, 0);

	private GearSealing() {
	}

	/**
	 * Whether a seal may run and what it costs.
	 */
	public record Check(
			/** {@code error == null}. */
			boolean usable,
			@Nullable Component error,
			boolean hasGear,
			VaultSealerCost cost,
			long marksHave,
			long goldHave,
			long painiteHave,
			/** Creative needs none of the cost. */
			boolean creative) {

		public boolean enoughMarks() {
			// Compared with the Vorpal Focus count of the cost.
			return this.creative || this.marksHave >= this.cost.vorpalFocus();
		}

		public boolean enoughGold() {
			return this.creative || this.goldHave >= this.cost.vaultGold();
		}

		public boolean enoughPainite() {
			return this.creative || this.painiteHave >= this.cost.painite();
		}
	}

	/**
	 * Result for an empty slot: not usable and hasGear false, but with no error message, unlike
	 * the result check gives for an invalid item.
	 */
	public static Check noGear() {
		return new Check(false, null, false, NO_COST, 0, 0, 0, false);
	}

	/** One Vorpal Focus, the seal's catalyst. */
	public static ItemStack markStack() {
		return new ItemStack(ModItems.VORPAL_FOCUS);
	}

	public static ItemStack painiteStack() {
		return new ItemStack(ModItems.PAINITE_GEM);
	}

	public static ItemStack goldStack() {
		return new ItemStack(ModBlocks.VAULT_GOLD);
	}

	public static Check check(Player player, ItemStack gear, GearModificationAction.Stock stock) {
		var creative = player.m_7500_();
		var marksHave = stock.count(markStack());
		// Integer division. Example: 250 bronze of coin value with gold worth 100 bronze counts as
		// 2 gold, and the remaining 50 is ignored.
		var goldHave = stock.bronzeValue() / goldValueInBronze();
		var painiteHave = stock.count(painiteStack());

		if (gear.m_41619_() || !(gear.m_41720_() instanceof VaultGearItem) || !VaultGearData.hasData(gear)) {
			return new Check(false, red(new TextComponent("Place a gear piece first")),
					false, NO_COST, marksHave, goldHave, painiteHave, creative);
		}

		var data = GearDataCache.readVaultGear(gear);
		// The price depends only on the gear's rarity and item level.
		var cost = VaultSealerCost.of(data.getRarity(), data.getItemLevel());

		@Nullable
		Component error = null;

		// A rule refusal takes precedence and skips the seal's own test.
		var refusal = GearRules.check(GearAction.SEAL, gear);
		if (refusal.isPresent()) {
			error = refusal.get().message();
		} else {
			// The test is given a single Vorpal Focus as its template, while apply passes the full
			// priced count.
			var result = ModGearModifications.SEAL_GEAR.canApply(gear, markStack(), player, RANDOM);
			if (!result.success()) {
				error = result.getError(ModGearModifications.SEAL_GEAR);
			}
		}

		// Resources are checked only when nothing else failed, and every shortfall is named in one
		// message, for example "Not enough Vault Gold, Painite".
		if (error == null && !creative) {
			var missing = new ArrayList<String>();
			if (marksHave < cost.vorpalFocus()) {
				missing.add("Ascendant Marks");
			}
			if (goldHave < cost.vaultGold()) {
				missing.add("Vault Gold");
			}
			if (painiteHave < cost.painite()) {
				missing.add("Painite");
			}
			if (!missing.isEmpty()) {
				error = new TextComponent("Not enough " + String.join(", ", missing));
			}
		}

		// The red recolouring goes through a copy, so a rule's message component is returned red
		// without being changed itself.
		return new Check(error == null, error == null ? null : red(error),
				true, cost, marksHave, goldHave, painiteHave, creative);
	}

	public static boolean apply(ServerPlayer player, ItemStack gear) {
		var check = check(player, gear, GearModificationAction.Stock.of(player));
		if (!check.usable()) {
			return false;
		}

		var cost = check.cost();

		// All costs are paid together in one payment.
		var costs = new ArrayList<ItemStack>();
		addCost(costs, markStack(), cost.vorpalFocus());
		addCost(costs, goldStack(), cost.vaultGold());
		addCost(costs, painiteStack(), cost.painite());
		// Parts with a zero count were left out of the list; if payment fails, false is returned
		// before the gear is touched.
		if (!StationPayment.pay(player, costs, 1)) {
			return false;
		}

		// The seal receives the focus count from the cost as its template.
		ModGearModifications.SEAL_GEAR.apply(gear, withCount(markStack(), cost.vorpalFocus()), player, RANDOM);

		// Whether the gear ended up sealed; the cost is paid either way.
		return GearMarks.has(gear, GearMark.SEALED);
	}

	private static long goldValueInBronze() {
		// Gold's worth in bronze comes from its coin definition; a missing definition throws
		// instead of reaching the division in check.
		return CoinDefinition.getCoinDefinition(ModBlocks.VAULT_GOLD)
				.map(definition -> (long) definition.coinValue)
				.orElseThrow(() -> new IllegalStateException("Vault Gold has no coin definition"));
	}

	private static void addCost(List<ItemStack> costs, ItemStack stack, int count) {
		// Zero or negative counts add nothing to the payment.
		if (count > 0) {
			costs.add(withCount(stack, count));
		}
	}

	private static ItemStack withCount(ItemStack stack, int count) {
		// Works on a copy so the source stack keeps its own count.
		var copy = stack.m_41777_();
		copy.m_41764_(count);
		return copy;
	}

	private static Component red(Component component) {
		// Copy first so the original component is not recoloured in place.
		return component.m_6881_().m_130940_(ChatFormatting.RED);
	}
}
