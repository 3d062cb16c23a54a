package selnenor.vault.client.render.drip;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The glow ring(s) around a drip's geometry.
 */
@OnlyIn(Dist.CLIENT)
interface DripHalo {

	/** Paints no outline of any kind. */
	DripHalo NONE = fixed(new GlowQuads[0]);

	/**
	 * The flat-coloured ring at {@code ring} for a width of {@code widthPixels}.
	 */
	GlowQuads flatColourRing(int ring, float widthPixels);

	/**
	 * The textured ring at {@code ring} for a width of {@code widthPixels}.
	 */
	GlowQuads texturedRing(int ring, float widthPixels);

	/** A halo with fixed flat-coloured rings and no textured ones. */
	static DripHalo fixed(GlowQuads[] flatColourRings) {
		return new DripHalo() {
			@Override public GlowQuads flatColourRing(int ring, float widthPixels) {
				// Any ring past the array is empty; the width is ignored.
				return ring < flatColourRings.length ? flatColourRings[ring] : GlowQuads.NONE;
			}

			@Override public GlowQuads texturedRing(int ring, float widthPixels) {
				// Never any textured rings.
				return GlowQuads.NONE;
			}
		};
	}
}
