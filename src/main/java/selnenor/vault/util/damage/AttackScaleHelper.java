package selnenor.vault.util.damage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Remembers how charged each player's last melee swing was (1 is a full swing), read when its
 * damage lands. Forge posts an attack event at the start of every player melee attack, before the
 * swing's charge is read and reset.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AttackScaleHelper {

    private static final Map<UUID, Float> LAST_ATTACK_SCALE = new ConcurrentHashMap<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttack(AttackEntityEvent event) {
        Player player = event.getPlayer();

        if (!player.f_19853_.f_46443_) {
            setLastAttackScale(player, player.m_36403_(0.5F));
        }
    }

    public static void setLastAttackScale(LivingEntity entity, float scale) {
        LAST_ATTACK_SCALE.put(entity.m_142081_(), scale);
    }

    /**
     * The charge of the entity's last swing; 1 when none was recorded.
     */
    public static float getLastAttackScale(LivingEntity entity) {
        return LAST_ATTACK_SCALE.getOrDefault(entity.m_142081_(), 1.0F);
    }
}
