package selnenor.vault.client.util;

import net.minecraft.client.renderer.culling.Frustum;

/**
 * Provides a {@link net.minecraft.client.renderer.culling.Frustum} for callers
 * who need to test AABBs against the current view.
 */
public interface FrustumSource {
	/**
	 * Implementations return the frustum for the current view, which callers test AABBs against.
	 */
	Frustum getFrustum();
}
