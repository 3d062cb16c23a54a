/*
 * Each player has a concurrent map of multipliers, keyed by the id the caller chooses. Every apply
 * or remove through a Player or a server then sends that player the value the client shows. onHurt
 * reads the same map to scale hits on the server. A separate per-player record of poison-mana
 * grant times throttles mana per target; it shares no state with the multipliers.
 */
package selnenor.vault.util.damage;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.PlayerDamageMultiplierMessage;
import selnenor.vault.util.calc.PlayerStat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Temporary damage multipliers on players, each under its own id. Additive ones add up (two
 * +20% give +40%), stacking ones multiply. They apply to the player's direct melee hits.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerDamageHelper {

    /**
     * Outer key is the player's m_142081_ id; inner key is the caller's multiplier id, so applying
     * again with the same id replaces rather than stacks. An inner map is removed once it empties,
     * so an outer entry means at least one multiplier.
     */
    private static final Map<UUID, Map<UUID, Multiplier>> MULTIPLIERS = new ConcurrentHashMap<>();
    /**
     * Per player, target m_142049_ id to the m_46467_ time of the last mana grant for that target;
     * entries are pruned only when a grant happens.
     */
    private static final Map<UUID, Map<Integer, Long>> POISON_MANA_TIMES = new ConcurrentHashMap<>();

    public enum Operation {
        ADDITIVE_MULTIPLY,
        STACKING_MULTIPLY
    }

    private record Multiplier(float value, Operation operation, boolean showOnClient) {
    }

    public static void applyMultiplier(UUID id, Player player, float value, Operation operation) {
        applyMultiplier(id, player, value, operation, false);
    }

    /**
     * The put happens before sync, so the message already includes the new value.
     */
    public static void applyMultiplier(UUID id, Player player, float value, Operation operation, boolean showOnClient) {
        MULTIPLIERS.computeIfAbsent(player.m_142081_(), k -> new ConcurrentHashMap<>()).put(id, new Multiplier(value, operation, showOnClient));
        sync(player);
    }

    public static boolean hasMultiplier(Player player, UUID id) {
        Map<UUID, Multiplier> multipliers = MULTIPLIERS.get(player.m_142081_());
        return multipliers != null && multipliers.containsKey(id);
    }

    public static void removeMultiplier(Player player, UUID id) {
        removeMultiplier(player.m_142081_(), id);
        sync(player);
    }

    /**
     * The player list lookup may give null for an offline player; sync then sends nothing because
     * null fails the instanceof check.
     */
    public static void removeMultiplier(MinecraftServer server, UUID playerId, UUID id) {
        removeMultiplier(playerId, id);
        sync(server.m_6846_().m_11259_(playerId));
    }

    /** The client's damage entry shows the combined multiplier of those marked to show on the client. */
    private static void sync(Player player) {
        // Non-server players and null both skip the message.
        if (player instanceof ServerPlayer serverPlayer) {
            float sum = 1.0F;
            float product = 1.0F;
            // Only entries marked showOnClient count here, unlike getDamageMultiplier. Example:
            // shown additive 0.2 and 0.3 plus a hidden stacking 1.5 give 1.5 × 1.0 = 1.5 on the
            // client, while hits use 2.25.
            for (Multiplier multiplier : MULTIPLIERS.getOrDefault(player.m_142081_(), Map.of()).values()) {
                if (multiplier.showOnClient() && multiplier.operation() == Operation.ADDITIVE_MULTIPLY) {
                    sum += multiplier.value();
                } else if (multiplier.showOnClient()) {
                    product *= multiplier.value();
                }
            }
            ModNetwork.sendTo(new PlayerDamageMultiplierMessage(sum * product), serverPlayer);
        }
    }

    private static void removeMultiplier(UUID playerId, UUID id) {
        Map<UUID, Multiplier> multipliers = MULTIPLIERS.get(playerId);

        if (multipliers != null) {
            multipliers.remove(id);

            // Dropping the empty inner map lets onHurt skip players with no multipliers.
            if (multipliers.isEmpty()) {
                MULTIPLIERS.remove(playerId);
            }
        }
    }

    /**
     * The player's combined multiplier: 1 plus the additive values (if asked for), times the
     * stacking values (if asked for).
     */
    public static float getDamageMultiplier(Player player, boolean additive, boolean stacking) {
        // With no multipliers, both parts stay 1 and the result is 1. Example: additive 0.2 and
        // 0.2 with stacking 1.5 give (1 + 0.4) × 1.5 = 2.1; with additive false, only 1.5.
        Map<UUID, Multiplier> multipliers = MULTIPLIERS.getOrDefault(player.m_142081_(), Map.of());
        float sum = 1.0F;
        float product = 1.0F;

        for (Multiplier multiplier : multipliers.values()) {
            if (multiplier.operation() == Operation.ADDITIVE_MULTIPLY) {
                sum += multiplier.value();
            } else {
                product *= multiplier.value();
            }
        }

        return (additive ? sum : 1.0F) * (stacking ? product : 1.0F);
    }

    /**
     * HIGH priority runs this before normal-priority listeners, so they see the scaled amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        // Scales only when both entity accessors of the source give the same player, the level's
        // f_46443_ flag is false and the player has at least one multiplier.
        if (event.getSource().m_7640_() instanceof Player player && event.getSource().m_7639_() == player
                && !player.f_19853_.f_46443_ && MULTIPLIERS.containsKey(player.m_142081_())) {
            event.setAmount(event.getAmount() * getDamageMultiplier(player, true, true));
        }
    }

    /**
     * Poison ticks of the player's poisons give them mana (as much as listeners of the poison mana
     * stat grant), at most once a second for each poisoned target.
     */
    public static void grantPoisonManaAtMostOncePerTargetPerSecond(ServerPlayer player, LivingEntity target) {
        // Times are in m_46467_ units; 20 of them are the one-second gap. Example: last grant at
        // 100, now 115 gives 15 < 20 and returns; now 120 grants.
        long now = player.f_19853_.m_46467_();
        Map<Integer, Long> times = POISON_MANA_TIMES.computeIfAbsent(player.m_142081_(), k -> new HashMap<>());
        Long last = times.get(target.m_142049_());

        if (last != null && now - last < 20L) {
            return;
        }

        times.put(target.m_142049_(), now);
        // Any target not granted in the last 200 units is forgotten. The entry just written stays
        // because its age is 0.
        times.values().removeIf(time -> now - time > 200L);
        // The stat starts at 0 and only what listeners add counts; a result of 0 or less grants
        // nothing.
        float mana = CommonEvents.PLAYER_STAT.invoke(PlayerStat.POISON_MANA, player, 0.0F).getValue();

        if (mana > 0.0F) {
            Mana.increase(player, ManaAction.POSITIVE_GAME_MECHANIC, mana);
        }
    }
}
