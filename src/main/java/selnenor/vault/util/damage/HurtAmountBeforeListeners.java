package selnenor.vault.util.damage;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Remembers the incoming amount of a {@link net.minecraftforge.event.entity.living.LivingHurtEvent} before
 * later listeners change it with {@link net.minecraftforge.event.entity.living.LivingHurtEvent#setAmount(float)}.
 *
 * <p>The amount is captured at {@link EventPriority#HIGHEST}, so later listeners can compute shares from
 * the hit as it arrived rather than from a changed amount.</p>
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HurtAmountBeforeListeners {
    /**
     * Each thread has its own map, so an amount remembered on one thread cannot be read on
     * another. Weak keys let an entry go once its event is unreachable.
     */
    private static final ThreadLocal<Map<LivingHurtEvent, Float>> AMOUNT_BEFORE_LISTENERS_BY_HIT = ThreadLocal
            .withInitial(WeakHashMap::new);

    private HurtAmountBeforeListeners() {
    }

    /**
     * receiveCanceled makes sure the amount is also stored for an event that arrives already
     * cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void rememberAmountBeforeListeners(LivingHurtEvent event) {
        rememberBeforeChangingAmount(event);
    }

    /**
     * Captures the event's amount before it may be changed. Repeated calls for the same event keep the
     * first amount; the weak map lets finished events be collected.
     */
    public static void rememberBeforeChangingAmount(LivingHurtEvent event) {
        // putIfAbsent keeps the first amount. A manual call before posting, or a second pass of
        // the same event, never overwrites it with a changed amount.
        AMOUNT_BEFORE_LISTENERS_BY_HIT.get().putIfAbsent(event, event.getAmount());
    }

    /**
     * Returns the hit amount captured before listeners changed it.
     *
     * @throws IllegalStateException if the event was never passed through either the HIGHEST listener or
     * an explicit {@link #rememberBeforeChangingAmount(LivingHurtEvent)} call.
     */
    public static float of(LivingHurtEvent event) {
        Float amountBeforeListeners = AMOUNT_BEFORE_LISTENERS_BY_HIT.get().get(event);
        if (amountBeforeListeners == null) {
            throw new IllegalStateException("No hurt amount was remembered before the listeners of a hit on "
                    + event.getEntityLiving() + " from damage type " + event.getSource().m_19385_());
        }

        return amountBeforeListeners;
    }
}
