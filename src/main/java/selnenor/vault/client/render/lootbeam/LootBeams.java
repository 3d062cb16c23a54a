/*
 * Decides per dropped item whether it gets a beam and in what colour, caching each decision in a
 * weak map keyed by the entity. The renderer calls look, showsOnGround and rgbOf; the latter two
 * go through verdictOf, which reads the live preset and tier options on every call and rebuilds a
 * verdict only when they differ from the cached one. A beam colour comes from the ItemColours
 * registry, else the item name's colour, else white.
 */
package selnenor.vault.client.render.lootbeam;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.overlay.pickupnotifier.PickupTiers;
import selnenor.vault.config.PickupTiersConfig;
import selnenor.vault.init.ModOptions;
import selnenor.vault.item.AugmentItem;
import selnenor.vault.item.GodBlessingItem;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.InscriptionItem;
import selnenor.vault.item.ItemColours;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.tool.JewelItem;
import selnenor.vault.item.tool.ToolItem;
import selnenor.vault.options.types.LootBeamPreset;
import selnenor.vault.options.types.PickupNotifierOptions;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Decides whether a dropped item gets a loot beam, and in which colour, under the live {@link LootBeamPreset}.
 *
 * 'CLASSIC' beams the items on the hardcoded name list below plus a few item categories; 'MODERN' adds jackpot-tier
 * items, and 'CUSTOM' adds every item at or above the chosen pickup tier.
 */
@OnlyIn(Dist.CLIENT)
public final class LootBeams {

	/** Beams are shown within 24 blocks. */
	private static final double SEEN_FROM_SQR = 576.0;
	/**
	 * Serves both as the colour stored for drops that get no beam and as the last fallback in
	 * nameRgbOf.
	 */
	private static final int WHITE_RGB = 0xFFFFFF;

	/**
	 * Each name goes through VaultMod.id, and onClassicList matches registry names exactly against
	 * the results.
	 */
	private static final Set<ResourceLocation> CLASSIC_LIST = Stream.of(
				// Armor / weapons / accessories
				"helmet", "chestplate", "leggings", "boots",
				"wand", "focus", "shield",
				"vault_god_charm", "greedy_charm",
				"axe", "sword", "magnet", "trinket",
				"gemstone",
				// Progression-rare
				"key_piece", "blank_key", "unidentified_treasure_key",
				"knowledge_star", "antique", "fury_rune", "artifact_fragment",
				"unidentified_artifact", "vault_artifact", "lost_bounty",
				"old_notes", "bounty_pearl",
				"vault_catalyst",
				// Pogs and vault keys
				"gem_pog", "echo_pog", "omega_pog",
				"key_ashium", "key_bomignite", "key_gorginite", "key_iskallium",
				"key_petzanite", "key_sparkletine", "key_tubium", "key_upaline", "key_xenium",
				// Seals
				"crystal_seal_raid", "crystal_seal_architect", "crystal_seal_hunter",
				"crystal_seal_executioner", "crystal_seal_sage", "crystal_seal_scout", "crystal_seal_prophet"
	).map(VaultMod::id).collect(Collectors.toUnmodifiableSet());

	/**
	 * What {@link #beams} decided for a dropped item, remembered against the {@code preset} and {@code customFrom}
	 * it was decided under and re-derived only when one of them changes.
	 */
	public record Verdict(LootBeamPreset preset, PickupTiersConfig.Tier customFrom, boolean beams, int rgb) {}

	/**
	 * Weak keys let an entry go once nothing else holds its entity, so removed drops do not pile
	 * up here.
	 */
	private static final Map<ItemEntity, Verdict> verdicts = new WeakHashMap<>();

	private LootBeams() {}

	/** The beam look for the live preset. */
	public static LootBeamLook look() {
		// OFF and CUSTOM both use the MODERN look; under OFF, showsOnGround returns false before
		// anything is drawn.
		return preset() == LootBeamPreset.CLASSIC ? LootBeamLook.CLASSIC : LootBeamLook.MODERN;
	}

	/** Whether {@code entity} gets a beam under the live preset and is close enough to the player to show it. */
	public static boolean showsOnGround(ItemEntity entity) {
		Player me = Minecraft.m_91087_().f_91074_;
		if (me == null || preset() == LootBeamPreset.OFF) {
			return false;
		}
		if (look().groundOnly() && !entity.m_20096_()) {
			return false;
		}
		// 576 is 24 squared; the && tests distance first, so drops out of range never compute or
		// cache a verdict.
		return me.m_20280_(entity) <= SEEN_FROM_SQR && verdictOf(entity).beams();
	}

	/** Whether {@code drop}'s beam follows it in flight -- the look must allow it and the beam must show at all. */
	public static boolean ridesFlight(ItemEntity drop) {
		// Under CLASSIC the look forbids flight, so this is always false; under MODERN,
		// showsOnGround also accepts airborne drops.
		return look().ridesFlight() && showsOnGround(drop);
	}

	/** The verdict's colour for {@code drop}; white when it gets no beam. */
	public static int rgbOf(ItemEntity drop) {
		return verdictOf(drop).rgb();
	}

	/**
	 * The column tint: the 'ItemColours' registry colour wins outright, with the name's colour as the fallback for
	 * anything unregistered.
	 */
	public static int beamRgbOf(ItemStack stack) {
		Integer registered = ItemColours.beamRgbOf(stack.m_41720_());
		// A null from the registry means no entry, so the name colour decides.
		return registered != null ? registered : nameRgbOf(stack);
	}

	/**
	 * The stack's own name colour -- explicit name color first, then the rarity color, then white.
	 */
	public static int nameRgbOf(ItemStack stack) {
		var nameStyle = stack.m_41786_().m_7383_();
		TextColor color = nameStyle.m_131135_();
		if (color != null) {
			return color.m_131265_();
		}
		// Without an explicit colour, the rarity's style modifier is applied to a base style and
		// whatever colour it leaves is used.
		color = stack.m_41791_().getStyleModifier().apply(Style.f_131099_).m_131135_();
		return color != null ? color.m_131265_() : WHITE_RGB;
	}

	private static LootBeamPreset preset() {
		return options().getLootBeams();
	}

	private static PickupNotifierOptions options() {
		return ModOptions.PICKUP_NOTIFIER.getValue();
	}

	private static Verdict verdictOf(ItemEntity drop) {
		LootBeamPreset preset = preset();
		PickupTiersConfig.Tier customFrom = options().getBeamFromTier();
		Verdict verdict = verdicts.get(drop);
		// Presets and tiers are compared by identity; switching the preset, say from MODERN to
		// CLASSIC, makes the next call rebuild the verdict and replace the old one.
		if (verdict == null || verdict.preset() != preset || verdict.customFrom() != customFrom) {
			ItemStack stack = drop.m_32055_();
			boolean beams = beams(stack, preset, customFrom);
			// Drops without a beam store white and skip the colour lookup.
			verdict = new Verdict(preset, customFrom, beams, beams ? beamRgbOf(stack) : WHITE_RGB);
			verdicts.put(drop, verdict);
		}
		return verdict;
	}

	private static boolean beams(ItemStack stack, LootBeamPreset preset, PickupTiersConfig.Tier customFrom) {
		// The switch expression must cover every preset, so adding a LootBeamPreset constant
		// without a case here fails to compile.
		return switch (preset) {
			case OFF -> false;
			case CLASSIC -> onClassicList(stack.m_41720_());
			case MODERN -> onClassicList(stack.m_41720_()) || PickupTiers.tierOf(stack) == PickupTiersConfig.Tier.JACKPOT;
			// Classic-list items always beam; anything else beams from the chosen tier up.
			case CUSTOM -> onClassicList(stack.m_41720_()) || PickupTiers.tierOf(stack).ordinal() >= customFrom.ordinal();
		};
	}

	private static boolean onClassicList(Item item) {
		if (CLASSIC_LIST.contains(item.getRegistryName()))
			return true;
		// instanceof also accepts subclasses, so any item derived from these categories beams even
		// when its name is not listed.
		return item instanceof AugmentItem || item instanceof GodBlessingItem
				|| item instanceof BottleItem || item instanceof VaultCrystalItem
				|| item instanceof InfusedCatalystItem || item instanceof InscriptionItem
				|| item instanceof JewelItem
				|| item instanceof ToolItem;
	}
}
