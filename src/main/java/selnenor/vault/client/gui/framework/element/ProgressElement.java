/*
 * Draws a progress bar as a GUI element: a background texture, then a foreground texture cut to
 * the fraction returned by a supplier and growing from one of four edges. The fraction is read
 * again on every render call, and a negative value draws the error texture instead of the bar. The
 * constructors take the element's size from the foreground or background region, and direction()
 * can change the fill edge later, returning the element for chaining.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

/**
 * E is the concrete subclass type, so direction() can return it without callers casting.
 */
public class ProgressElement<E extends ProgressElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement {

	// === [Render Properties] ===

	protected boolean visible;


	// === [Properties] ===

	protected final ProgressTextures textures;

	/**
	 * Queried on each render, so the bar follows the value live rather than a stored snapshot.
	 */
	protected Supplier<Float> progressSupplier;
	protected Direction direction;


	// === [Construction] ===

	public ProgressElement(IPosition position, TextureAtlasRegion foregroundTexture, Supplier<Float> progressSupplier) {
		// With only a foreground, both background and error fall back to ScreenTextures.BLANK and
		// the element takes the foreground's size.
		this(position, foregroundTexture.size(), new ProgressTextures(ScreenTextures.BLANK, foregroundTexture, ScreenTextures.BLANK), progressSupplier);
	}

	public ProgressElement(IPosition position, ProgressTextures textures, Supplier<Float> progressSupplier) {
		// Here the element's size comes from the background region.
		this(position, textures.background().size(), textures, progressSupplier);
	}

	public ProgressElement(IPosition position, ISize size, ProgressTextures textures, Supplier<Float> progressSupplier) {
		super(Spatials.positionXYZ(position).size(size));
		this.textures = textures;
		this.progressSupplier = progressSupplier;
		this.setVisible(true);
		// Left-to-right fill is the default until direction() changes it.
		this.direction = Direction.LEFT_TO_RIGHT;
	}

	// === [Logic] ===

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean isVisible() {
		return this.visible;
	}

	@Override
	public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
		// TODO clean up render method

		float progress = this.progressSupplier.get();

		// A negative value is treated as an error state: only the error texture is drawn, shifted
		// by (-3, -2) between the two pose calls, and no background or bar.
		if(progress < 0f) {
			poseStack.m_85836_();
			poseStack.m_85837_(-3.0, -2.0, 0.0);
			renderer.render(this.textures.error(), poseStack, this.worldSpatial);
			poseStack.m_85849_();
		}
		else {
			// The background is drawn before the size check below, so an empty foreground still
			// leaves the background visible.
			renderer.render(this.textures.background(), poseStack, this.worldSpatial);

			TextureAtlasRegion foreground = this.textures.foreground();
			TextureAtlasSprite sprite = foreground.getSprite();
			int fullWidth = foreground.width();
			int fullHeight = foreground.height();
			// Guards the divisions by fullWidth and fullHeight further down.
			if(fullWidth <= 0 || fullHeight <= 0) return;

			progress = Math.max(progress, 0f);
			switch(this.direction) {
				case LEFT_TO_RIGHT: {
					int progressWidth = Mth.m_14167_(progress * fullWidth);
					if(progressWidth <= 0) return;
					// The fraction is taken again from the integer width so the texture coordinate
					// matches the pixels drawn; for example, a progressWidth of 13 on a 20-wide
					// foreground gives 0.65.
					float widthProgress = (float) progressWidth / fullWidth;
					renderer.render(this.textures.foreground(), poseStack, this.worldSpatial.x(), this.worldSpatial.y(), this.worldSpatial.z(), progressWidth, fullHeight, sprite.m_118409_(), foreground.getU1(widthProgress), sprite.m_118411_(), sprite.m_118412_());
				} break;
				case RIGHT_TO_LEFT: {
					int progressWidth = Mth.m_14167_(progress * fullWidth);
					if(progressWidth <= 0) return;
					float widthProgress = (float) progressWidth / fullWidth;
					// Shifting x by fullWidth - progressWidth keeps the bar anchored to the right
					// edge; the left U comes from getU0(widthProgress) while the right U stays the
					// sprite's own.
					renderer.render(this.textures.foreground(), poseStack, this.worldSpatial.x() + (fullWidth - progressWidth), this.worldSpatial.y(), this.worldSpatial.z(), progressWidth, fullHeight, foreground.getU0(widthProgress), sprite.m_118410_(), sprite.m_118411_(), sprite.m_118412_());
				} break;
				case TOP_TO_BOTTOM: {
					int progressHeight = Mth.m_14167_(progress * fullHeight);
					if(progressHeight <= 0) return;
					float heightProgress = (float) progressHeight / fullHeight;
					renderer.render(this.textures.foreground(), poseStack, this.worldSpatial.x(), this.worldSpatial.y(), this.worldSpatial.z(), fullWidth, progressHeight, sprite.m_118409_(), sprite.m_118410_(), sprite.m_118411_(), foreground.getV1(heightProgress));
				} break;
				case BOTTOM_TO_TOP: {
					int progressHeight = Mth.m_14167_(progress * fullHeight);
					if(progressHeight <= 0) return;
					float heightProgress = (float) progressHeight / fullHeight;
					// The y shift by fullHeight - progressHeight anchors the bar to the bottom
					// edge, with the top V taken from getV0(heightProgress).
					renderer.render(this.textures.foreground(), poseStack, this.worldSpatial.x(), this.worldSpatial.y() + (fullHeight - progressHeight), this.worldSpatial.z(), fullWidth, progressHeight, sprite.m_118409_(), sprite.m_118410_(), foreground.getV0(heightProgress), sprite.m_118412_());
				} break;
			}
		}
	}


	// === [Additional Logic] ===

	public E direction(Direction direction) {
		// Passing null resets the direction to the default rather than storing null, which the
		// switch in render could not handle.
		this.direction = (direction == null) ? Direction.LEFT_TO_RIGHT : direction;
		return (E) this;
	}


	// === [Types] ===

	public enum Direction {
		LEFT_TO_RIGHT,
		RIGHT_TO_LEFT,
		TOP_TO_BOTTOM,
		BOTTOM_TO_TOP,
	}


	// === [Structures] ===

	public record ProgressTextures(TextureAtlasRegion background, TextureAtlasRegion foreground, TextureAtlasRegion error) {}

}
