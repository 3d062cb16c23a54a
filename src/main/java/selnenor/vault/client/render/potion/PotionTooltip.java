/*
 * Builds the vault potion's tooltip lines for the local client player and appends them to a
 * caller-supplied list. append is the entry point: it stops early when there is no player or when
 * the potion or alchemy table config is not loaded. Otherwise it adds, in fixed order, charge, key
 * bind and drink mode lines, a heal line with one line per effect slot, fixed info lines, an
 * optional active-or-spare line, usage hints, and a fill bar for vault-bound flasks. Every value
 * is read fresh on each call, and no state is kept between calls.
 */
package selnenor.vault.client.render.potion;

import selnenor.vault.client.gui.tooltip.TooltipFillBar;
import selnenor.vault.client.gui.tooltip.TooltipHearts;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.item.bottle.ActivePotion;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.item.bottle.DrinkMode;
import selnenor.vault.item.bottle.PotionEffect;
import selnenor.vault.item.bottle.PotionEffectDisplay;
import selnenor.vault.item.bottle.PotionRolls;
import selnenor.vault.item.bottle.PotionTiers;
import selnenor.vault.util.PlayerRecoveryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Tooltip lines for the vault potion. */
@OnlyIn(Dist.CLIENT)
public final class PotionTooltip {
	/** Un-dimmed white — labels grey, values white, one hue per slot. */
	private static final int VALUE_RGB = 0xFFFFFF;
	/** The fill bar's colour. */
	private static final int FILL_BAR_RGB = 0xF670DB;
	/**
	 * Two spaces placed between a grey label and its value in every labelled line.
	 */
	private static final String LABEL_GAP = "  ";

	private PotionTooltip() {}

	public static void append(ItemStack flaskStack, List<Component> tooltip, TooltipFlag flag) {
		Player player = Minecraft.m_91087_().f_91074_;
		if (player == null || ModConfigs.POTION == null || ModConfigs.VAULT_ALCHEMY_TABLE == null) {
			return;
		}
		// Compares references, so only the exact stack object returned by getSlotted counts as
		// slotted, not an equal copy.
		boolean isSlottedFlask = flaskStack == BottleItem.getSlotted(player);
		int charges = BottleItem.getCharges(player, flaskStack);
		int maxCharges = BottleItem.getMaxCharges(player, flaskStack);

		tooltip.add(labelled("Charges", new TextComponent(charges + " / " + maxCharges)
			.m_6270_(Style.f_131099_.m_178520_(VALUE_RGB))));
		tooltip.add(labelled("Key Bind", drinkKeyName()));
		DrinkMode drinkMode = BottleItem.getDrinkMode(flaskStack);
		tooltip.add(labelled("Drink Mode", new TextComponent(drinkMode.getDisplayName())
			.m_6270_(Style.f_131099_.m_178520_(drinkMode.getColor()))));

		tooltip.add(new TooltipSeparator());
		tooltip.add(new TooltipHearts(new TextComponent("Heals"), healShown(player)));
		tooltip.addAll(slotLines(player, flaskStack));

		tooltip.add(new TooltipSeparator());
		tooltip.add(new TextComponent("Fills from kills and chests in a vault").m_130940_(ChatFormatting.GRAY));
		tooltip.add(new TextComponent("Kept when you die").m_130940_(ChatFormatting.GRAY));

		activeLine(player, flaskStack).ifPresent(tooltip::add);

		if (isSlottedFlask) {
			tooltip.add(new TextComponent("Right-click to change the Drink Mode").m_130940_(ChatFormatting.DARK_GRAY));
		} else {
			tooltip.add(new TextComponent("Right-click to drink, Sneak to change the Drink Mode").m_130940_(ChatFormatting.DARK_GRAY));
			tooltip.add(new TextComponent("Right-click it in your inventory to equip it").m_130940_(ChatFormatting.DARK_GRAY));
		}

		if (BottleItem.getBoundVault(flaskStack).isPresent()) {
			// When charges reach or pass the maximum, for example 3 of 3, the bar is pinned at 1
			// and reads "Full". Otherwise it shows the flask's stored fill toward the next charge.
			boolean vialIsFull = charges >= maxCharges;
			tooltip.add(new TooltipFillBar(
				new TextComponent(vialIsFull ? "Full" : "Next charge"),
				vialIsFull ? 1f : BottleItem.getFill(flaskStack),
				FILL_BAR_RGB
			));
		}
	}

	/** Only shown with spare carried potions; answers "why doesn't the other one work here?". */
	private static Optional<Component> activeLine(Player player, ItemStack flaskStack) {
		// Returns empty unless the player carries more than one potion and this very stack object
		// is among them.
		if (!ActivePotion.carriesMoreThanOne(player)
			|| ActivePotion.carried(player).noneMatch(carried -> carried == flaskStack)) {
			return Optional.empty();
		}
		if (ActivePotion.isActive(player, flaskStack)) {
			return Optional.of(new TextComponent("Active potion").m_130940_(ChatFormatting.GREEN));
		}
		// The spare reason depends on whether the player currently stands in a vault level.
		String whySpare = VaultUtils.isVaultLevel(player.f_19853_)
			? "Spare: only the potion you entered with works"
			: "Spare: only your active potion is used";
		return Optional.of(new TextComponent(whySpare).m_130940_(ChatFormatting.RED));
	}

	private static MutableComponent labelled(String label, Component value) {
		return new TextComponent(label + LABEL_GAP).m_130940_(ChatFormatting.GRAY)
			.m_7220_(value);
	}

	private static Component drinkKeyName() {
		// A missing keybind and an unbound key both show "Not bound".
		if (ModKeybinds.drinkPotion == null || ModKeybinds.drinkPotion.m_90862_()) {
			return new TextComponent("Not bound").m_130940_(ChatFormatting.DARK_GRAY);
		}
		return ModKeybinds.drinkPotion.m_90863_().m_6881_()
			.m_6270_(Style.f_131099_.m_178520_(VALUE_RGB));
	}

	private static float healShown(Player player) {
		// Tier heal scaled by healing efficiency, so a heal of 4 with efficiency 0.25 shows 5.
		return PotionTiers.tierOf(player).getHeal() * (1f + PlayerRecoveryHelper.getHealingEfficiency(player));
	}

	private static List<Component> slotLines(Player player, ItemStack flaskStack) {
		List<Component> lines = new ArrayList<>();
		int slotCount = PotionTiers.slotCountOf(player);
		List<PotionEffect> shown = new ArrayList<>();
		// Produces one line per slot up to the tier's slot count. A slot shows its effect only if
		// it is filled, unlocked for the player, and its effect has not already appeared in an
		// earlier slot. So slots holding [A, A, empty] give an A line and then two "Empty slot"
		// lines.
		for (Optional<PotionEffect> slottedEffect : BottleItem.getSlotEffects(flaskStack, slotCount)) {
			Optional<PotionEffect> usable = slottedEffect
				.filter(effect -> !shown.contains(effect) && PotionRolls.isUnlocked(player, effect));
			if (usable.isPresent()) {
				shown.add(usable.get());
				lines.add(effectLine(player, usable.get(), PotionRolls.valueOf(player, usable.get())));
			} else {
				lines.add(new TextComponent("Empty slot").m_130940_(ChatFormatting.DARK_GRAY));
			}
		}
		// The infusion comes after the slots and uses its own stored roll, not the player's roll
		// value. It skips the unlock and duplicate checks that slots go through.
		BottleItem.getInfused(flaskStack).ifPresent(vialInfusion -> lines.add(
			effectLine(player, vialInfusion.effect(), vialInfusion.roll())
				.m_7220_(new TextComponent("  Infused").m_130940_(ChatFormatting.DARK_GRAY))
		));
		return lines;
	}

	private static MutableComponent effectLine(Player player, PotionEffect effect, int value) {
		// The description is tinted with the effect's colour, the same colour PotionJuice uses for
		// that effect's juice layer.
		return PotionEffectDisplay.descriptionOf(player, effect, value)
			.m_130948_(Style.f_131099_.m_178520_(PotionEffectDisplay.colorOf(effect)));
	}
}
