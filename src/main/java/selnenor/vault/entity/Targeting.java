package selnenor.vault.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Global target filters: each override registered here may tell that an attacker must ignore a
 * target (cloaked players, decoys drawing mobs away, passive horde mobs). A mob whose current target
 * is ignored drops it on its next tick.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class Targeting {

    private static final List<BiPredicate<LivingEntity, Entity>> IGNORED_TARGET_OVERRIDES = new CopyOnWriteArrayList<>();

    private Targeting() {
    }

    public static void addIgnoredTargetOverride(BiPredicate<LivingEntity, Entity> override) {
        IGNORED_TARGET_OVERRIDES.add(override);
    }

    /** True when any registered override makes the attacker ignore the target. */
    public static boolean shouldIgnoreTarget(LivingEntity attacker, Entity target) {
        if (attacker == null || target == null) {
            return false;
        }
        for (BiPredicate<LivingEntity, Entity> override : IGNORED_TARGET_OVERRIDES) {
            if (override.test(attacker, target)) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingUpdateEvent event) {
        if (event.getEntityLiving() instanceof Mob mob && !mob.f_19853_.m_5776_()) {
            LivingEntity target = mob.m_5448_();
            if (target != null && shouldIgnoreTarget(mob, target)) {
                mob.m_6710_(null);
            }
        }
    }
}
