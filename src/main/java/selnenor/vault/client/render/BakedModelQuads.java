/*
 * Feeds every quad of a baked model to a callback: the side-specific lists first, in Direction
 * order, then the list with no side, always with a null block state and empty model data.
 */
package selnenor.vault.client.render;

import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.EmptyModelData;

/**
 * Draws a baked model's faces - each direction's culled quads plus the model-wide unculled ones.
 *
 * The quad random is shared by all callers.
 */
@OnlyIn(Dist.CLIENT)
public final class BakedModelQuads {

	/**
	 * One Random shared by every call; getQuads receives it as is, with no per-call seeding.
	 */
	private static final Random QUAD_RANDOM = new Random();

	private BakedModelQuads() {}

	/** Draws every face of the model through {@code drawQuad}. */
	public static void forEach(BakedModel model, Consumer<BakedQuad> drawQuad) {
		for (Direction direction : Direction.values()) {
			model.getQuads(null, direction, QUAD_RANDOM, EmptyModelData.INSTANCE).forEach(drawQuad);
		}
		model.getQuads(null, null, QUAD_RANDOM, EmptyModelData.INSTANCE).forEach(drawQuad);
	}
}
