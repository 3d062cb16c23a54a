package selnenor.vault.client.render.potion;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.screen.player.board.BoardFrames;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.item.bottle.PotionEffect;
import selnenor.vault.item.bottle.PotionEffectDisplay;
import selnenor.vault.item.bottle.PotionTiers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The flat 2D sprite juice painted behind the potion's GUI item.
 *
 * <p>Tint is read pixel-by-pixel from the tier fill sprites
 * ({@code textures/item/vault_potion/<tier>_fill.png}).
 *
 * <ul>
 *   <li><b>Charges:</b> row proportion {@code round(h * fill)} only — no tier-share gate.</li>
 *   <li><b>Grey pixels:</b> take the juice colour, scaled by their brightness.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PotionJuice {
	/** Juice colour when no effect colours are present. */
	public static final int EMPTY_JUICE_RGB = 0xF670DB;

	public static final int FILL_MODEL_LAYER = 1;

	/**
	 * Indexed by tier index, clamped to the ends; each name becomes the sprite "<name>_fill.png",
	 * and the array length also sets the tier-share divisor.
	 */
	private static final String[] TIER_SPRITE_FOLDERS = {
		"vial", "potion", "mixture", "brew"
	};

	private static final int SPRITE_SIZE = 16;
	private static final float PIXEL = 1f / 16f;
	/**
	 * The sprite is centred on the origin, so its 16 pixels span -0.5 to 0.5 in both x and y.
	 */
	private static final float HALF_SPRITE = SPRITE_SIZE / 2f;
	private static final float DEPTH_BEHIND_BOTTLE = -PIXEL;
	/** How far the top juice row lifts toward white (see {@link #pixelRgb}). */
	private static final float TOP_EDGE_LIFT = 0.35f;

	/**
	 * Each colour takes a 5,500 ms window (4,000 hold plus 1,500 fade), so three colours loop
	 * every 16,500 ms.
	 */
	private static final long COLOUR_HOLD_MS = 4_000L;
	private static final long COLOUR_FADE_MS = 1_500L;

	private static final float GLASS_ONLY_FILL = 0f;
	private static final float FULL_FILL = 1f;
	private static final int CHANNEL_MAX = 255;
	private static final int RGB_MASK = 0xFFFFFF;

	/** Per-tier fill pixels, reloaded with all resources. */
	private static final Map<ResourceLocation, Optional<int[]>> SPRITE_PIXELS = new HashMap<>();

	private PotionJuice() {}

	@SubscribeEvent
	public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
		// Clearing on reload makes changed resource packs supply fresh fill pixels.
		event.registerReloadListener(
				((ResourceManagerReloadListener) resourceManager -> SPRITE_PIXELS.clear())
		);
	}

	/**
	 * A capacity of zero or less reads as empty, which also avoids dividing by zero; otherwise the
	 * result is clamped to 0..1, so 3 of 8 charges gives 0.375.
	 */
	public static float fillShare(Player player, ItemStack stack) {
		int capacity = BottleItem.getMaxCharges(player, stack);
		if (capacity <= 0) {
			return GLASS_ONLY_FILL;
		}
		return Mth.m_14036_((float) BottleItem.getCharges(player, stack) / capacity, GLASS_ONLY_FILL, FULL_FILL);
	}

	/** Tier share: 0 for the first tier, 1 for the last. */
	public static float modelTierShare(Player player) {
		// The tier index is clamped to the folder range first; with four folders, tier index 2
		// gives 2 / 3 ≈ 0.667.
		return Mth.m_14045_(PotionTiers.tierIndexOf(player), 0, TIER_SPRITE_FOLDERS.length - 1)
			/ (float) (TIER_SPRITE_FOLDERS.length - 1);
	}

	/** Any charges fill the glass solid. */
	public static float modelFill(@Nullable Level level, Player player, ItemStack stack) {
		if (level == null) {
			return GLASS_ONLY_FILL;
		}
		return BottleItem.getCharges(player, stack) > 0 ? FULL_FILL : GLASS_ONLY_FILL;
	}

	/** Slotted effect colours in slot order, then the infusion. */
	public static List<Integer> layerColours(Player player, ItemStack flask) {
		List<Integer> colours = new ArrayList<>();
		for (PotionEffect slottedEffect : BottleItem.getActiveSlotEffects(player, flask)) {
			colours.add(PotionEffectDisplay.colorOf(slottedEffect));
		}
		BottleItem.getInfused(flask)
			.ifPresent(vialInfusion -> colours.add(PotionEffectDisplay.colorOf(vialInfusion.effect())));
		return colours;
	}

	public static int juiceTint(Player player, ItemStack flask) {
		return juiceRgbAt(layerColours(player, flask), Util.m_137550_());
	}

	/**
	 * One colour shows as-is. Several cycle: hold a colour, fade into the next.
	 * With animation off, the first colour is shown.
	 */
	private static int juiceRgbAt(List<Integer> colours, long nowMillis) {
		if (colours.isEmpty()) {
			return EMPTY_JUICE_RGB;
		}
		if (colours.size() == 1 || GuiMotion.isOff()) {
			return colours.get(0);
		}
		long colourWindowMs = COLOUR_HOLD_MS + COLOUR_FADE_MS;
		// floorMod keeps the position non-negative even for a negative time; with two colours,
		// time 10,000 is 4,500 ms into window 1, so the fade from colour 1 back to colour 0 is one
		// third done.
		long intoLoop = Math.floorMod(nowMillis, colourWindowMs * colours.size());
		int shownIndex = (int) (intoLoop / colourWindowMs);
		long intoWindow = intoLoop % colourWindowMs;

		if (intoWindow < COLOUR_HOLD_MS) {
			return colours.get(shownIndex);
		}
		float blend = Easing.SMOOTHSTEP.calc((intoWindow - COLOUR_HOLD_MS) / (float) COLOUR_FADE_MS);
		return ColorUtil.mixRgb(
			colours.get(shownIndex),
			colours.get((shownIndex + 1) % colours.size()),
			blend
		);
	}

	/** Paints the juice quads behind the item on its GUI tile. */
	public static void drawBehindGuiItem(ItemStack flask, PoseStack pose) {
		Minecraft minecraft = Minecraft.m_91087_();
		Player player = minecraft.f_91074_;
		if (player == null || !BottleItem.isPotion(flask)) {
			return;
		}
		int[] fillPixels = spritePixels(PotionTiers.tierIndexOf(player));
		// No readable sprite for the tier means nothing is painted.
		if (fillPixels == null) {
			return;
		}

		List<Integer> spriteRows = juiceRowsFromBottom(fillPixels);
		int shownRows = shownRowCount(spriteRows.size(), fillShare(player, flask), BottleItem.getCharges(player, flask) > 0);
		if (shownRows <= 0) {
			return;
		}

		int juiceRgb = juiceTint(player, flask);
		Matrix4f poseMatrix = pose.m_85850_().m_85861_();
		RenderSystem.m_69482_();
		RenderSystem.m_69464_();
		RenderSystem.m_69472_();
		RenderSystem.m_69478_();
		RenderSystem.m_69453_();
		RenderSystem.m_157427_(GameRenderer::m_172811_);

		BufferBuilder quadBuffer = Tesselator.m_85913_().m_85915_();
		quadBuffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

		// Rows are taken bottom first, so the juice rises from the bottom and the last row painted
		// is the top one.
		for (int shown = 0; shown < shownRows; shown++) {
			// The top juice row is the one that meets the glass edge, so it carries the edge light.
			boolean topEdgeRow = shown + 1 == shownRows;
			int spriteRow = spriteRows.get(shown);
			// Row bottom y; z pushed behind the bottle.
			float rowY = (HALF_SPRITE - spriteRow - 1) * PIXEL;
			for (int column = 0; column < SPRITE_SIZE; column++) {
				int argb = fillPixels[spriteRow * SPRITE_SIZE + column];
				int alpha = argb >>> 24;
				// Transparent sprite pixels stay unpainted; painted pixels keep the sprite's own
				// alpha.
				if (alpha == 0) {
					continue;
				}
				int juiceArgb = (alpha << 24) | (pixelRgb(argb, juiceRgb, topEdgeRow) & RGB_MASK);
				float leftX = (column - HALF_SPRITE) * PIXEL;
				ScreenDrawHelper.coloredQuad(quadBuffer, poseMatrix, leftX, rowY, DEPTH_BEHIND_BOTTLE, PIXEL, PIXEL, juiceArgb);
			}
		}

		quadBuffer.m_85721_();
		BufferUploader.m_85761_(quadBuffer);
		RenderSystem.m_69493_();
		RenderSystem.m_69481_();
	}

	/**
	 * Sprite rows to paint. Charges are proportion — {@code round(h * fill)}, never a tier-share
	 * gate. Any charges show at least one row.
	 */
	private static int shownRowCount(int spriteRowCount, float fill, boolean hasCharges) {
		if (!hasCharges || spriteRowCount <= 0) {
			return 0;
		}
		// A row count that rounds to zero is raised to one, so 10 rows at fill 0.04 still show 1
		// row, and 0.55 shows 6.
		return Mth.m_14045_(Math.round(spriteRowCount * fill), 1, spriteRowCount);
	}

	/**
	 * Grey pixels encode shading in brightness, so they scale the juice colour; coloured pixels
	 * keep their own colour. The top juice row lifts toward white.
	 */
	private static int pixelRgb(int argb, int juiceRgb, boolean topEdgeRow) {
		int r = (argb >> 16) & CHANNEL_MAX;
		int g = (argb >> 8) & CHANNEL_MAX;
		int b = argb & CHANNEL_MAX;
		// Only exactly equal channels count as grey; blue then stands for the brightness, so a
		// grey of 128 scales the juice by about 0.5.
		boolean untintedGrey = r == g && g == b;
		int scaledJuice = untintedGrey ? ColorUtil.scaleRgb(juiceRgb, b / (double) CHANNEL_MAX) : argb & RGB_MASK;
		return topEdgeRow ? ColorUtil.liftTowardWhite(scaledJuice, TOP_EDGE_LIFT) : scaledJuice;
	}

	/** Opaque sprite rows, bottom first — index 0 in the result is the bottom row. */
	private static List<Integer> juiceRowsFromBottom(int[] argbPixels) {
		List<Integer> opaqueRows = new ArrayList<>();
		// Fully transparent rows are skipped, so the list holds only rows that have a visible
		// pixel, and its size is the row count used for filling.
		for (int spriteRow = SPRITE_SIZE - 1; spriteRow >= 0; spriteRow--) {
			for (int column = 0; column < SPRITE_SIZE; column++) {
				if ((argbPixels[spriteRow * SPRITE_SIZE + column] >>> 24) != 0) {
					opaqueRows.add(spriteRow);
					break;
				}
			}
		}
		return opaqueRows;
	}

	@Nullable
	private static int[] spritePixels(int tierIndex) {
		// Tier index 1, for example, reads "potion_fill.png" in this mod's namespace.
		String tierName = TIER_SPRITE_FOLDERS[Mth.m_14045_(tierIndex, 0, TIER_SPRITE_FOLDERS.length - 1)];
		ResourceLocation spriteId = VaultMod.id("textures/item/vault_potion/" + tierName + "_fill.png");
		return SPRITE_PIXELS.computeIfAbsent(spriteId, location -> BoardFrames.readPixels(location, SPRITE_SIZE)).orElse(null);
	}
}
