/*
 * Collects floating combat numbers and words on the server during a tick, then at the end of each
 * server tick sends each nearby player one batched message of what they may see. Callers first
 * flag a target with markCriticalHit or markGreedProc, and recordDamageNumber then consumes those
 * flags to pick the damage type. recordWordHit, recordWordAt and recordHealNumber queue their
 * entries directly. Everything goes into one shared queue, which onServerTick drains by grouping
 * entries by level, filtering them per viewer by distance and by kindFor, and merging duplicates.
 */
package selnenor.vault.util;

import selnenor.vault.entity.entity.VaultDamageNumberEntity;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundDamageNumbersMessage;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VaultDamageHelper {
   /**
    * 64 blocks squared, 4096: a viewer 60 blocks away (3600) sees an entry, while one 65 blocks
    * away (4225) does not.
    */
   private static final double VISIBLE_DISTANCE_SQUARED = 64.0 * 64.0;
   /**
    * Concurrent collections let record and mark calls add entries while the tick handler iterates
    * and clears; all of this state is static and shared across every level.
    */
   private static final Queue<PendingDamage> PENDING_DAMAGE = new ConcurrentLinkedQueue<>();
   /**
    * Target UUIDs flagged for their next recorded hit; a flag is either consumed by
    * recordDamageNumber or dropped at the end of the tick.
    */
   private static final Set<UUID> CRITICAL_HIT_TARGETS = ConcurrentHashMap.newKeySet();
   private static final Set<UUID> GREED_PROC_TARGETS = ConcurrentHashMap.newKeySet();

   private VaultDamageHelper() {
   }

   /**
    * Records a flag only when target.f_19853_.f_46443_ is false; the flag affects a hit only if
    * recordDamageNumber runs for that target before the tick ends.
    */
   public static void markCriticalHit(Entity target) {
      if (!target.f_19853_.f_46443_) {
         CRITICAL_HIT_TARGETS.add(target.m_142081_());
      }
   }

   public static void markGreedProc(Entity target) {
      if (!target.f_19853_.f_46443_) {
         GREED_PROC_TARGETS.add(target.m_142081_());
      }
   }

   public static void recordDamageNumber(LivingEntity target, DamageSource source, float damage) {
      if (target.f_19853_ instanceof ServerLevel level) {
         // Both flags are removed before the filters below, so this hit uses up a mark even when
         // zero damage or a non-player source means nothing is queued.
         boolean critical = CRITICAL_HIT_TARGETS.remove(target.m_142081_());
         boolean greedProc = GREED_PROC_TARGETS.remove(target.m_142081_());
         // Only positive damage whose m_7639_ is a Player other than the target is queued, so
         // self-inflicted and non-player damage shows no number.
         if (!(damage <= 0.0F) && source.m_7639_() instanceof Player attacker && attacker != target) {
            PENDING_DAMAGE.add(
               new VaultDamageHelper.PendingDamage(
                  level,
                  target.m_142049_(),
                  null,
                  target.m_20182_(),
                  target instanceof Player,
                  attacker.m_142081_(),
                  damage,
                  damageTypeOf(source, critical, greedProc)
               )
            );
         }
      }
   }

   private static VaultDamageNumberEntity.DamageType damageTypeOf(DamageSource source, boolean critical, boolean greedProc) {
      // Greed takes precedence, so a hit flagged both critical and greed shows as GREED_PROC.
      if (greedProc) {
         return VaultDamageNumberEntity.DamageType.GREED_PROC;
      } else if (critical) {
         return VaultDamageNumberEntity.DamageType.CRITICAL;
      } else {
         return VaultDamageNumberEntity.DamageType.fromDamageSource(source);
      }
   }

   /**
    * Queues a word floating over {@code target}, attributed to {@code attacker}.
    */
   public static void recordWordHit(LivingEntity target, Player attacker, VaultDamageNumberEntity.DamageType wordType) {
      if (target.f_19853_ instanceof ServerLevel level) {
         // Only the critical flag is cleared here, so a pending greed flag survives for a later
         // recordDamageNumber in the same tick; the amount is 0 because the word carries no
         // number.
         CRITICAL_HIT_TARGETS.remove(target.m_142081_());
         PENDING_DAMAGE.add(
            new VaultDamageHelper.PendingDamage(
               level,
               target.m_142049_(),
               null,
               target.m_20182_(),
               target instanceof Player,
               attacker.m_142081_(),
               0.0F,
               wordType
            )
         );
      }
   }

   /** Queues a word floating at a fixed position, not tied to an entity. */
   public static void recordWordAt(ServerLevel level, Vec3 position, @Nullable UUID shownLargestTo, VaultDamageNumberEntity.DamageType wordType) {
      // Uses entity id -1 and passes the position as both word and target position, so the
      // distance check uses it and kindFor takes its word branch; shownLargestTo fills the
      // attacker slot.
      PENDING_DAMAGE.add(new VaultDamageHelper.PendingDamage(level, -1, position, position, false, shownLargestTo, 0.0F, wordType));
   }

   public static void recordHealNumber(LivingEntity target, float healed) {
      // Zero or negative healing queues nothing; no attacker is stored, which kindFor turns into
      // HEAL for non-player targets and hides entirely for player targets.
      if (healed > 0.0F) {
         if (target.f_19853_ instanceof ServerLevel level) {
            PENDING_DAMAGE.add(
               new VaultDamageHelper.PendingDamage(
                  level, target.m_142049_(), null, target.m_20182_(), target instanceof Player, null, healed, VaultDamageNumberEntity.DamageType.GENERIC
               )
            );
         }
      }
   }

   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      // Work happens once per tick, in the END phase; clearing the flags here means a mark not
      // consumed this tick never colors a later hit.
      if (event.phase == TickEvent.Phase.END) {
         CRITICAL_HIT_TARGETS.clear();
         GREED_PROC_TARGETS.clear();
         if (!PENDING_DAMAGE.isEmpty()) {
            // The finally clears the queue even if sending throws, so a failing batch is not
            // retried on every following tick.
            try {
               sendPendingDamage();
            } finally {
               PENDING_DAMAGE.clear();
            }
         }
      }
   }

   @SubscribeEvent
   public static void onServerStopped(ServerStoppedEvent event) {
      // Drops all shared static state so nothing queued or flagged carries into another server
      // started in the same process.
      PENDING_DAMAGE.clear();
      CRITICAL_HIT_TARGETS.clear();
      GREED_PROC_TARGETS.clear();
   }

   private static void sendPendingDamage() {
      // Grouping by level instance means each level's players are checked only against that
      // level's entries.
      Map<ServerLevel, List<VaultDamageHelper.PendingDamage>> damageByLevel = new IdentityHashMap<>();

      for (VaultDamageHelper.PendingDamage damage : PENDING_DAMAGE) {
         damageByLevel.computeIfAbsent(damage.level(), level -> new ArrayList<>()).add(damage);
      }

      damageByLevel.forEach((level, levelDamage) -> {
         for (ServerPlayer viewer : level.m_6907_()) {
            // LinkedHashMap keeps entries in first-recorded order; merging by EntryKey turns, for
            // example, two 5.0 hits by this viewer on one mob in the same tick into one entry
            // built through existing.plus(5.0).
            Map<VaultDamageHelper.EntryKey, ClientboundDamageNumbersMessage.Entry> entries = new LinkedHashMap<>();

            for (VaultDamageHelper.PendingDamage damage : levelDamage) {
               if (!(viewer.m_20238_(damage.targetPosition()) > VISIBLE_DISTANCE_SQUARED)) {
                  ClientboundDamageNumbersMessage.Kind kind = kindFor(viewer.m_142081_(), damage);
                  if (kind != null) {
                     VaultDamageHelper.EntryKey key = new VaultDamageHelper.EntryKey(
                        damage.targetEntityId(), damage.wordPosition(), damage.damageType(), kind
                     );
                     entries.merge(
                        key,
                        new ClientboundDamageNumbersMessage.Entry(
                           damage.targetEntityId(), damage.wordPosition(), damage.amount(), damage.damageType(), kind, 1
                        ),
                        (existing, added) -> existing.plus(added.damage())
                     );
                  }
               }
            }

            if (!entries.isEmpty()) {
               // Each viewer gets at most one message per tick, holding an immutable copy of its
               // merged entries; viewers with nothing visible get no message.
               ModNetwork.sendTo(new ClientboundDamageNumbersMessage(List.copyOf(entries.values())), viewer);
            }
         }
      });
   }

   /**
    * Determines how {@code pendingDamage} should be rendered for {@code viewer}.
    * <p>
    * Returns {@code null} when the damage should not be shown to that viewer.
    */
   @Nullable
   private static ClientboundDamageNumbersMessage.Kind kindFor(UUID viewer, VaultDamageHelper.PendingDamage pendingDamage) {
      if (pendingDamage.wordPosition() != null) {
         // Position-anchored words show as an own hit to their attacker, or to everyone when no attacker is set.
         return pendingDamage.attackerPlayerId() == null || viewer.equals(pendingDamage.attackerPlayerId())
            ? ClientboundDamageNumbersMessage.Kind.OWN_HIT
            : ClientboundDamageNumbersMessage.Kind.OTHER_PLAYER_HIT;
      } else if (pendingDamage.attackerPlayerId() == null) {
         // Entries with no attacker and no word position come from recordHealNumber; heals on
         // players are never shown.
         return pendingDamage.targetIsPlayer() ? null : ClientboundDamageNumbersMessage.Kind.HEAL;
      } else if (viewer.equals(pendingDamage.attackerPlayerId())) {
         return ClientboundDamageNumbersMessage.Kind.OWN_HIT;
      } else {
         // Hits on a player are shown only to the attacking player, while hits on other entities
         // reach bystanders as OTHER_PLAYER_HIT.
         return pendingDamage.targetIsPlayer() ? null : ClientboundDamageNumbersMessage.Kind.OTHER_PLAYER_HIT;
      }
   }

   /**
    * One queued entry; wordPosition is set only by recordWordAt, and attackerPlayerId is null for
    * heals and for words with no attacker.
    */
   public record PendingDamage(
      ServerLevel level,
      int targetEntityId,
      @Nullable Vec3 wordPosition,
      Vec3 targetPosition,
      boolean targetIsPlayer,
      @Nullable UUID attackerPlayerId,
      float amount,
      VaultDamageNumberEntity.DamageType damageType
   ) {
   }

   /**
    * Merge key within one viewer's message: entries that share target, word position, damage type
    * and kind are combined, and entries that differ in any of these stay separate.
    */
   private record EntryKey(
      int targetEntityId,
      @Nullable Vec3 wordPosition,
      VaultDamageNumberEntity.DamageType damageType,
      ClientboundDamageNumbersMessage.Kind kind
   ) {
   }
}
