/*
 * Counts each server player's direct melee hits and, on every third one, applies the player's
 * THIRD_ATTACK gear value as an additive damage multiplier under a fixed UUID. The next hit
 * removes that multiplier again. The per-player count lives in the static ATTACK_COUNTER map,
 * which death, dimension travel and gear changes reset. A gear change re-reads the attribute one
 * tick later and clears the count and multiplier once the total is zero or less.
 */
package selnenor.vault.util;

import selnenor.vault.VaultMod;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.event.ActiveFlagsCheck;
import selnenor.vault.event.GearAttributeEvents;
import selnenor.vault.event.event.VaultGearEquipmentChangeEvent;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.damage.PlayerDamageHelper;
import selnenor.vault.util.damage.ThornsReflectDamageSource;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class PlayerThirdAttackDamageHelper {

    /**
     * Hits counted since the last bonus, keyed by player UUID; between hits the stored values stay
     * in 0..2.
     */
    private static final Map<UUID, Integer> ATTACK_COUNTER = new HashMap<>();
    /**
     * A name-based UUID built from the mod id, so every start produces the same multiplier key and
     * it can be found again to remove it.
     */
    private static final UUID damageMultiplerUUID = UUID.nameUUIDFromBytes(VaultMod.id("third_attack_damage").toString().getBytes(StandardCharsets.UTF_8));

    private PlayerThirdAttackDamageHelper() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void on(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }

        if (!isDirectMeleeSwing(event, player)) {
            return;
        }

        GearAttributeEvents.withSnapshot(player, true, (entity, snapshot) -> {
            float thirdAttackDamage = snapshot.getAttributeValue(ModGearAttributes.THIRD_ATTACK, VaultGearAttributeTypeMerger.floatMax()).floatValue();

            UUID playerId = player.m_142081_();
            // Hits one and two store 1 and 2 with no multiplier; hit three reaches 3, applies the
            // multiplier and stores 0; hit four counts 1 and removes the multiplier again.
            int currentCount = ATTACK_COUNTER.getOrDefault(playerId, 0) + 1;

            if (currentCount >= 3) {
                PlayerDamageHelper.applyMultiplier(damageMultiplerUUID, player, thirdAttackDamage, PlayerDamageHelper.Operation.ADDITIVE_MULTIPLY, true);
                currentCount = 0;
            } else {
                if (PlayerDamageHelper.hasMultiplier(player, damageMultiplerUUID)) {
                    PlayerDamageHelper.removeMultiplier(player, damageMultiplerUUID);
                }
            }

            ATTACK_COUNTER.put(playerId, currentCount);
        });
    }

    private static boolean isDirectMeleeSwing(LivingHurtEvent event, ServerPlayer player) {
        // Only hits whose direct entity is the player count, so projectiles, thorns reflections,
        // lucky hits and AP attacks never advance the counter.
        return event.getSource().m_7640_() == player
                && !(event.getSource() instanceof ThornsReflectDamageSource)
                && !ActiveFlagsCheck.isAnyFlagActiveLuckyHit()
                && !ActiveFlags.IS_AP_ATTACKING.isSet();
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayer player) {
            ATTACK_COUNTER.remove(player.m_142081_());
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ATTACK_COUNTER.remove(player.m_142081_());
        }
    }

    @SubscribeEvent
    public static void onGearAttributeChange(VaultGearEquipmentChangeEvent event) {
        ServerPlayer player = event.getPlayer();
        UUID playerId = player.m_142081_();
        MinecraftServer server = player.m_20194_();
        // Without a server the player cannot be looked up on a later tick, so the state is cleared
        // at once.
        if (server == null) {
            clearThirdAttackEffects(player);
            return;
        }

        ServerScheduler.INSTANCE.schedule(1, () -> {
            // The player is fetched again by UUID because they may have left during the tick; in
            // that case the server-level overload removes the multiplier.
            ServerPlayer currentPlayer = server.m_6846_().m_11259_(playerId);
            if (currentPlayer == null) {
                ATTACK_COUNTER.remove(playerId);
                PlayerDamageHelper.removeMultiplier(server, playerId, damageMultiplerUUID);
                return;
            }

            float thirdAttackTotal = AttributeSnapshotHelper.getInstance()
                .getSnapshot(currentPlayer)
                .getAttributeValue(ModGearAttributes.THIRD_ATTACK, VaultGearAttributeTypeMerger.floatMax())
                .floatValue();

            // A positive total keeps the counter, so swapping gear partway through a sequence
            // keeps the progress made so far.
            if (thirdAttackTotal <= 0.0F) {
                clearThirdAttackEffects(currentPlayer);
            }
        });
    }

    /**
     * Drops the counter and, only if one is present, the multiplier.
     */
    private static void clearThirdAttackEffects(ServerPlayer player) {
        UUID playerId = player.m_142081_();
        ATTACK_COUNTER.remove(playerId);

        if (PlayerDamageHelper.hasMultiplier(player, damageMultiplerUUID)) {
            PlayerDamageHelper.removeMultiplier(player, damageMultiplerUUID);
        }
    }
}
