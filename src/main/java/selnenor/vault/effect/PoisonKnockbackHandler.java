package selnenor.vault.effect;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Suppresses knockback on an entity while code runs through
 * {@link #runWithoutKnockback(LivingEntity, Runnable)}.
 *
 * <p>
 * The entity is held in a thread-local while the runnable runs, so
 * knockback events fired for it on the same thread are cancelled.
 * </p>
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PoisonKnockbackHandler {
	private static final ThreadLocal<LivingEntity> SUPPRESSED_ENTITY =
			new ThreadLocal<>();
	
	private PoisonKnockbackHandler() {}
	
	public static void runWithoutKnockback(LivingEntity victim, Runnable body) {
		// The outer entity is saved and put back on exit, even if the body throws. Nested calls
		// for different victims therefore each suppress only their own.
		LivingEntity prev = SUPPRESSED_ENTITY.get();
		SUPPRESSED_ENTITY.set(victim);
		try {
			body.run();
		} finally {
			if (prev != null) SUPPRESSED_ENTITY.set(prev);
			else SUPPRESSED_ENTITY.remove();
		}
	}
	
	public static boolean isPoisonTickOn(LivingEntity entity) {
		return SUPPRESSED_ENTITY.get() == entity;
	}
	
	@SubscribeEvent
	public static void onLivingKnockBack(LivingKnockBackEvent event) {
		// Only the entity currently suppressed on this thread is spared. Other entities hit during
		// the body are still knocked back.
		if (isPoisonTickOn(event.getEntityLiving())) {
			event.setCanceled(true);
		}
	}
}
