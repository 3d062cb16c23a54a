package selnenor.vault.client.gui.style;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.mixin.AccessorTextureAtlas;
import selnenor.vault.mixin.AccessorTextureAtlasSprite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Repaints the vanilla grey of GUI textures and atlas sprites in the active {@link GuiStyle}.
 *
 * <p>GUI textures are painted as they are read from the resource pack and reloaded when the style
 * changes. Atlas sprites keep a copy of their original pixels and are painted from it again on
 * every change, then re-uploaded.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GuiStyleTextures {

	private static final String GUI_TEXTURE_FOLDER = "textures/gui/";
	/** Title screen artwork, never repainted. */
	private static final String TITLE_SCREEN_FOLDER = "textures/gui/title/";
	/** Unsliced sprites no larger than this are icons. */
	private static final int LARGEST_ICON_SIZE = 16;

	/** Textures under {@code textures/gui/} that are never repainted. */
	private static final Set<ResourceLocation> NEVER_REPAINTED = Set.of(
		ResourceLocation.withDefaultNamespace("textures/gui/widgets.png"),
		ResourceLocation.withDefaultNamespace("textures/gui/icons.png"),
		ResourceLocation.withDefaultNamespace("textures/gui/bars.png"),
		ResourceLocation.withDefaultNamespace("textures/gui/toasts.png"),
		ResourceLocation.withDefaultNamespace("textures/gui/server_selection.png"),
		ResourceLocation.withDefaultNamespace("textures/gui/resource_packs.png"),
		ResourceLocation.withDefaultNamespace("textures/gui/world_selection.png"),
		VaultMod.id("textures/gui/god_altar_hud.png"));

	/** Atlases whose sprites are repainted as panels. */
	private static final Set<ResourceLocation> PANEL_ATLASES = Set.of(
		VaultMod.id("textures/atlas/screen.png"),
		VaultMod.id("textures/atlas/abilities.png"),
		ResourceLocation.fromNamespaceAndPath("jei", "textures/atlas/gui.png"));

	/** The mod's slot atlas, whose sprites are all repainted as ghost icons. */
	private static final ResourceLocation VH_SLOT_ATLAS = VaultMod.id("textures/atlas/slot.png");

	/** Every GUI texture found to carry vanilla grey, so a style change can reload it. */
	private static final Set<ResourceLocation> repaintableTextures = ConcurrentHashMap.newKeySet();

	/** Every repaintable sprite, by the atlas it was stitched into. */
	private static final Map<ResourceLocation, List<RepaintableSprite>> repaintableSpritesByAtlas = new ConcurrentHashMap<>();

	/**
	 * Volatile so a style change is seen by whichever thread reads textures next.
	 */
	private static volatile GuiStyle activeStyle = GuiStyle.NORMAL;
	/** The active inset panel. */
	private static volatile InsetPanel activeInsetPanel = InsetPanel.BLACK;

	private GuiStyleTextures() {}

	/** How a sprite's pixels are repainted. */
	private enum SpriteKind {
		/** Grey panels. */
		PANEL,
		/** Ghost slot icons. */
		GHOST_ICON
	}

	/**
	 * One repaintable sprite. Its original levels are the source of every repaint, so painting
	 * never compounds.
	 *
	 * @param kind               how the sprite is repainted
	 * @param originalLevels     every mip level, level 0 first, as the pack wrote them
	 * @param partOfGreyObject   level 0's vanilla grey object pixels, or {@code null} for ghost icons
	 */
	private record RepaintableSprite(
		TextureAtlasSprite sprite,
		SpriteKind kind,
		int[][] originalLevels,
		@Nullable boolean[] partOfGreyObject) {
	}

	public static GuiStyle activeStyle() {
		return activeStyle;
	}

	/** Rewrites a texture's grey as it is read from the resource pack. */
	public static void onTextureRead(ResourceLocation location, NativeImage image) {
		// Only RGBA images in the GUI folder are examined. Other formats, excluded paths and icons
		// are never recorded, so style changes never reload them.
		if (!isRepaintableTexturePath(location) || image.m_85102_() != NativeImage.Format.RGBA || isIcon(image.m_84982_(), image.m_85084_(), location.m_135815_())) {
			return;
		}
		var pixels = readPixels(image);
		if (!GuiStylePixels.isVanillaGreyArt(pixels)) {
			return;
		}

		// Recorded even when there is no palette, so a later switch to a palette style still
		// reloads this texture.
		repaintableTextures.add(location);
		var palette = activeStyle.getPalette();
		if (palette == null) {
			return; // No palette, so the texture keeps its own grey.
		}
		// The grey-object mask is taken from the unpainted pixels, before any repaint.
		var partOfGreyObject = greyObjectPixels(pixels, image.m_84982_(), image.m_85084_(), location.m_135815_());
		writePixels(image, GuiStylePixels.paintDark(pixels, partOfGreyObject, palette));
	}

	/**
	 * Records the repaintable sprites of a stitched atlas, then paints and re-uploads them when
	 * the style or the inset fill differs from the default.
	 */
	@SubscribeEvent
	public static void onAtlasStitched(TextureStitchEvent.Post event) {
		var atlas = event.getAtlas();
		var repaintables = new ArrayList<RepaintableSprite>();
		for (var sprite : ((AccessorTextureAtlas)atlas).getTexturesByName().values()) {
			var repaintable = repaintableSpriteOf(atlas.m_118330_(), sprite);
			if (repaintable == null) {
				continue;
			}
			repaintables.add(repaintable);
		}

		// An atlas stitched again with nothing repaintable drops its old entry, so no old sprites
		// are repainted. This also keeps every stored list non-empty.
		if (repaintables.isEmpty()) {
			repaintableSpritesByAtlas.remove(atlas.m_118330_());
			return;
		}

		// An immutable copy, so repaints iterate a fixed list.
		repaintableSpritesByAtlas.put(atlas.m_118330_(), List.copyOf(repaintables));
		var palette = activeStyle.getPalette();
		// With no palette, fillFor returns the panel's own fill. So this holds when the active
		// panel's fill is black, and the freshly stitched pixels are already what painting would
		// write.
		if (palette == null && insetFill() == InsetPanel.BLACK.getFillRgb()) {
			return; // Nothing to paint: no palette and the default inset fill.
		}
		paintAndUpload(atlas, repaintables, palette);
	}

	/** Returns the recording of a sprite, or {@code null} when it is not repainted. */
	@Nullable
	private static RepaintableSprite repaintableSpriteOf(ResourceLocation atlas, TextureAtlasSprite sprite) {
		var kind = spriteKindOf(atlas, sprite.m_118413_());
		if (kind == null) {
			return null;
		}
		var levels = ((AccessorTextureAtlasSprite)sprite).getMainImage();
		// A sprite with no mip levels, or a non-RGBA one, is not repainted.
		if (levels.length == 0 || levels[0].m_85102_() != NativeImage.Format.RGBA) {
			return null;
		}

		// The originals are copied here, before onAtlasStitched paints anything, so every later
		// repaint starts from the pack's pixels.
		var originalLevels = new int[levels.length][];
		for (int level = 0; level < levels.length; level++) {
			originalLevels[level] = readPixels(levels[level]);
		}

		boolean[] partOfGreyObject = null;
		if (kind == SpriteKind.PANEL) {
			// Icons keep their own colours.
			if (isIcon(levels[0].m_84982_(), levels[0].m_85084_(), sprite.m_118413_().m_135815_())) {
				return null;
			}
			if (!GuiStylePixels.isVanillaGreyArt(originalLevels[0])) {
				return null;
			}
			// The mask only covers level 0. Smaller mip levels are painted by the core-grey test
			// alone.
			partOfGreyObject = greyObjectPixels(originalLevels[0], levels[0].m_84982_(), levels[0].m_85084_(), sprite.m_118413_().m_135815_());
		}

		return new RepaintableSprite(sprite, kind, originalLevels, partOfGreyObject);
	}

	/** Paints a stitched atlas's sprites and sends the result to the GPU. */
	private static void paintAndUpload(TextureAtlas atlas, List<RepaintableSprite> repaintables, @Nullable GuiStylePalette palette) {
		atlas.m_117966_();
		for (var repaintable : repaintables) {
			paint(repaintable, palette);
			repaintable.sprite().m_118416_();
		}
	}

	/** Remembers the active style, and repaints loaded textures when it changes. */
	public static void onStyleChanged(GuiStyle style) {
		var previous = activeStyle;
		activeStyle = style;
		// Setting the same style again does nothing.
		if (previous != style) {
			repaintSoon();
		}
	}

	/** The inset fill changed, so GUI textures painted for the old inset need painting again. */
	public static void onInsetPanelChanged(InsetPanel insetPanel) {
		var previous = activeInsetPanel;
		activeInsetPanel = insetPanel;
		// Choosing the same inset panel again does nothing.
		if (previous != insetPanel) {
			repaintSoon();
		}
	}

	/** The fill of the active inset panel under the active style. */
	private static int insetFill() {
		return InsetInk.fillFor(activeInsetPanel, activeStyle);
	}

	/** Repaints now on the render thread, otherwise queues the repaint for it. */
	private static void repaintSoon() {
		if (RenderSystem.m_69586_()) {
			repaintLoadedTextures();
		} else {
			RenderSystem.m_69879_(GuiStyleTextures::repaintLoadedTextures);
		}
	}

	/** Reloads every repaintable GUI texture and repaints every recorded atlas sprite. */
	private static void repaintLoadedTextures() {
		var minecraft = Minecraft.m_91087_();
		// With no client or texture manager yet there is nothing loaded to repaint. Atlases pick
		// up the style when they are next stitched.
		if (minecraft == null || minecraft.m_91097_() == null) {
			return;
		}

		var resourceManager = minecraft.m_91098_();
		for (var location : repaintableTextures) {
			var texture = minecraft.m_91097_().m_174786_(location, null);
			// Only exact SimpleTexture instances are reloaded. Reloading reads the file again,
			// which runs onTextureRead in the new style.
			if (texture == null || texture.getClass() != SimpleTexture.class) {
				continue;
			}

			try {
				texture.m_6704_(resourceManager);
			} catch (IOException exception) {
				// A failed reload is logged and the loop goes on with the rest.
				VaultMod.LOGGER.error("GUI style: could not reload {} in the new style", location, exception);
			}
		}

		var palette = activeStyle.getPalette();
		for (var repaintables : repaintableSpritesByAtlas.values()) {
			// Stored lists are never empty, so get(0) always has a sprite to take the atlas from.
			var atlas = repaintables.get(0).sprite().m_118414_();
			paintAndUpload(atlas, repaintables, palette);
		}
	}

	/** Rewrites a sprite's pixels from its originals, for every mip level. */
	private static void paint(RepaintableSprite repaintable, @Nullable GuiStylePalette palette) {
		var levels = ((AccessorTextureAtlasSprite)repaintable.sprite()).getMainImage();
		// Stops at the shorter of the live and recorded mip chains.
		for (int level = 0; level < levels.length && level < repaintable.originalLevels().length; level++) {
			var original = repaintable.originalLevels()[level];
			int[] painted;

			// No palette writes the originals back, restoring the unstyled look.
			if (palette == null) {
				painted = original;
			} else if (repaintable.kind() == SpriteKind.GHOST_ICON) {
				painted = GuiStylePixels.paintGhostIcon(original, palette);
			} else if (level == 0 && repaintable.partOfGreyObject() != null) {
				painted = GuiStylePixels.paintDark(original, repaintable.partOfGreyObject(), palette);
			} else {
				painted = GuiStylePixels.paintDarkCoreGreysOnly(original, palette);
			}

			// The inset background's fill is painted after the style, from the originals, so the
			// chosen inset applies even without a palette.
			if (repaintable.sprite().m_118413_().equals(ScreenTextures.INSET_BLACK_BACKGROUND.resourceLocation())) {
				painted = GuiStylePixels.paintBlackFill(original, painted, insetFill());
			}

			writePixels(levels[level], painted);
		}
	}

	/** Which pixels of the image belong to its vanilla grey objects, row-major. */
	private static boolean[] greyObjectPixels(int[] pixels, int width, int height, String path) {
		return isSlicedPanel(path)
			? GuiStylePixels.findVanillaGreyPixelsOfSlices(pixels, width, height)
			: GuiStylePixels.findVanillaGreyPixels(pixels, width, height);
	}

	private static boolean isIcon(int width, int height, String path) {
		// A 16x16 "button.png" is an icon, but a 16x16 "frame.9.png" is not.
		return width <= LARGEST_ICON_SIZE && height <= LARGEST_ICON_SIZE && !isSlicedPanel(path);
	}

	/** Nine- and three-slice textures are never icons, whatever their size. */
	private static boolean isSlicedPanel(String path) {
		// For example "frame.9.png" becomes "frame.9" and matches, while "frame.png" does not.
		var name = path.endsWith(".png") ? path.substring(0, path.length() - 4) : path;
		return name.endsWith(".9") || name.endsWith(".3");
	}

	/** How a sprite is repainted, or {@code null} when it is not repainted. */
	@Nullable
	private static SpriteKind spriteKindOf(ResourceLocation atlas, ResourceLocation sprite) {
		if (PANEL_ATLASES.contains(atlas)) {
			return SpriteKind.PANEL;
		}

		if (VH_SLOT_ATLAS.equals(atlas)) {
			return SpriteKind.GHOST_ICON;
		}

		// On the vanilla block atlas, only ghost slot sprites are repainted.
		if (InventoryMenu.f_39692_.equals(atlas) && isGhostSlotIcon(sprite)) {
			return SpriteKind.GHOST_ICON;
		}

		return null;
	}

	private static boolean isGhostSlotIcon(ResourceLocation sprite) {
		var path = sprite.m_135815_();
		return path.startsWith("item/empty_armor_slot_")
			|| path.startsWith("slot/")
			|| path.startsWith("gui/slot/");
	}

	private static boolean isRepaintableTexturePath(ResourceLocation location) {
		var path = location.m_135815_();
		return path.startsWith(GUI_TEXTURE_FOLDER)
			&& !path.startsWith(TITLE_SCREEN_FOLDER)
			&& !NEVER_REPAINTED.contains(location);
	}

	/** The image's pixels, row-major. */
	private static int[] readPixels(NativeImage image) {
		int width = image.m_84982_();
		int[] pixels = new int[width * image.m_85084_()];
		for (int y = 0; y < image.m_85084_(); y++) {
			for (int x = 0; x < width; x++) {
				// Row-major: with width 4, pixel (1, 2) goes to index 9.
				pixels[y * width + x] = image.m_84985_(x, y);
			}
		}
		return pixels;
	}

	private static void writePixels(NativeImage image, int[] pixels) {
		int width = image.m_84982_();
		for (int y = 0; y < image.m_85084_(); y++) {
			for (int x = 0; x < width; x++) {
				// The array must hold at least width times height pixels.
				image.m_84988_(x, y, pixels[y * width + x]);
			}
		}
	}
}
