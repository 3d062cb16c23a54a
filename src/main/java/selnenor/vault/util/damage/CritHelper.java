/*
 * Records for each player, by UUID, whether their last critical hit event counted as a critical;
 * players with no record read as false.
 */
package selnenor.vault.util.damage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Remembers whether each player's last melee hit was a critical hit.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CritHelper {

    private static final Map<UUID, Boolean> LAST_CRIT = new ConcurrentHashMap<>();

    /**
     * Lowest priority lets other listeners change the damage modifier first, so the stored flag
     * reflects their final value.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCriticalHit(CriticalHitEvent event) {
        Player player = event.getPlayer();

        if (!player.f_19853_.f_46443_) {
            // A hit counts as critical when vanilla judged it so or the modifier exceeds 1; events
            // on a level whose f_46443_ is set are skipped.
            LAST_CRIT.put(player.m_142081_(), event.isVanillaCritical() || event.getDamageModifier() > 1.0F);
        }
    }

    public static void setCrit(Player player, boolean crit) {
        LAST_CRIT.put(player.m_142081_(), crit);
    }

    public static boolean getCrit(Player player) {
        return LAST_CRIT.getOrDefault(player.m_142081_(), false);
    }
}
