/*
 * Draws living entities that report grayscale a second time through a GrayscaleBufferSource that
 * wraps the event's buffer source. The pre-render event is cancelled, and the entity's texture is
 * taken from its renderer via m_5478_. The renderer's m_7392_ is then called with the same pose,
 * light and partial tick, but with the wrapped buffers. A per-thread flag marks that pass, so a
 * nested event for the same draw is let through instead of being cancelled again.
 */
package selnenor.vault.client.util;

import selnenor.vault.client.render.buffer.GrayscaleBufferSource;
import selnenor.vault.entity.IGrayscale;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GrayscaleRenderHook {
	/**
	 * Set only while the grayscale pass runs on this thread; null and false both mean no pass is
	 * active.
	 */
	private static final ThreadLocal<Boolean> GRAYSCALE = new ThreadLocal<>();

	@SubscribeEvent
	public static void onRenderLivingPre(RenderLivingEvent.Pre<? extends LivingEntity, ? extends EntityModel<?>> e) {
		LivingEntity entity = e.getEntity();
		if (!shouldBeGrayscale(entity)) return;
		// Without this check, a Pre event posted from inside the grayscale pass would cancel and
		// re-enter without end.
		if (Boolean.TRUE.equals(GRAYSCALE.get())) return;

		// cancel default flow and re-render this entity through a grayscale buffer source
		e.setCanceled(true);
		GRAYSCALE.set(true);
		try {
			// get the renderer and its texture
			LivingEntityRenderer<?, ?> renderer = e.getRenderer();
			@SuppressWarnings("unchecked")
			ResourceLocation tex = ((LivingEntityRenderer<LivingEntity, ?>) renderer).m_5478_(entity);
			MultiBufferSource gray = new GrayscaleBufferSource(e.getMultiBufferSource(), tex);

			@SuppressWarnings("unchecked")
			LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>> r = (LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>>) renderer;
			r.m_7392_(entity, e.getEntity().m_146908_(), e.getPartialTick(),
				e.getPoseStack(), gray, e.getPackedLight());
		} finally {
			// Cleared in finally so an exception during the pass cannot leave the flag set, which
			// would make every later grayscale entity on this thread render normally.
			GRAYSCALE.set(false);
		}
	}

	private static boolean shouldBeGrayscale(LivingEntity entity) {
        return entity instanceof IGrayscale grayscale && grayscale.isGrayscale();
	}

    private static <T extends LivingEntity> ResourceLocation resolveEntityTexture(T entity, LivingEntityRenderer<T, ?> renderer) {
        return renderer.m_5478_(entity);
	}
}
