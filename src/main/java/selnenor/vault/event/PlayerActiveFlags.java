package selnenor.vault.event;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/**
 * Short-lived per-player flags: a flag set for some ticks counts as set until that many ticks of
 * the player's level have passed.
 */
public class PlayerActiveFlags {
    private static final Map<UUID, Map<Flag, Long>> EXPIRIES = new ConcurrentHashMap<>();

    public enum Flag {
        ATTACK_AOE
    }

    public static void set(Player player, Flag flag, int ticks) {
        long expiry = player.f_19853_.m_46467_() + ticks;
        EXPIRIES.computeIfAbsent(player.m_142081_(), id -> new EnumMap<>(Flag.class)).merge(flag, expiry, Math::max);
    }

    public static boolean isSet(Player player, Flag flag) {
        Map<Flag, Long> flags = EXPIRIES.get(player.m_142081_());
        Long expiry = flags == null ? null : flags.get(flag);
        return expiry != null && player.f_19853_.m_46467_() < expiry;
    }
}
