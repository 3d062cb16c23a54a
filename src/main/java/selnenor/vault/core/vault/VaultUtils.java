/*
 * Static helpers for the vault dimension. They move entities into and out of levels, find the
 * Vault behind a Level, classify a Vault by its objectives, modifiers and theme, and size or
 * sample its layout. Objective checks go through OBJECTIVE_CACHE, which is keyed by vault id and
 * filled on the first hasObjective call for a vault. closeVault is the only place an entry is
 * removed, so a vault's objective set is fixed once cached until it is closed. Level lookups route
 * to ClientVaults or ServerVaults depending on the level's f_46443_ flag.
 */
package selnenor.vault.core.vault;

import selnenor.vault.VaultMod;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.modifier.modifier.NoCompanionModifier;
import selnenor.vault.core.vault.modifier.modifier.NoLootModifier;
import selnenor.vault.core.vault.modifier.modifier.NoMapModifier;
import selnenor.vault.core.vault.modifier.modifier.NoTemporalModifier;
import selnenor.vault.core.vault.objective.AscensionObjective;
import selnenor.vault.core.vault.objective.CakeObjective;
import selnenor.vault.core.vault.objective.HeraldObjective;
import selnenor.vault.core.vault.objective.MonolithObjective;
import selnenor.vault.core.vault.objective.Objective;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.objective.PvPObjective;
import selnenor.vault.core.vault.objective.RebirthObjective;
import selnenor.vault.core.vault.objective.RoyaleObjective;
import selnenor.vault.core.vault.objective.VaultRoyaleObjective;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.world.generator.layout.ArchitectVaultLayout;
import selnenor.vault.core.world.generator.layout.ClassicCircleLayout;
import selnenor.vault.core.world.generator.layout.ClassicInfiniteLayout;
import selnenor.vault.core.world.generator.layout.ClassicPolygonLayout;
import selnenor.vault.core.world.generator.layout.ClassicSpiralLayout;
import selnenor.vault.core.world.generator.layout.DIYVaultLayout;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.template.JigsawTemplate;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.world.data.ServerVaults;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

import org.jetbrains.annotations.Nullable;

public class VaultUtils {
   /**
    * Maps a vault id to the concrete classes of its objectives. It is concurrent because lookups
    * can come from more than one thread, and computeIfAbsent builds each entry once.
    */
   private static final Map<UUID, Set<Class<? extends Objective>>> OBJECTIVE_CACHE = new ConcurrentHashMap<>();
   private static final float VAULT_RANGED_ATTACK_RADIUS = 24.0F;
   private static final float RAID_VAULT_RANGED_ATTACK_RADIUS = 48.0F;

   /**
    * Empty when the level has no server vault. Otherwise the squared radius: a raid vault gives
    * 48*48 = 2304 and any other vault gives 24*24 = 576.
    */
   public static Optional<Float> getRangedAttackRadiusSqr(Level level) {
      return ServerVaults.get(level).map(vault -> {
         float radius = isRaidVault(vault) ? 48.0F : 24.0F;
         return radius * radius;
      });
   }

   /**
    * Defers the dimension change to the server's task queue and places the entity at exactly
    * position, velocity, yaw and pitch through a custom portal info. runnable then receives the
    * repositioned entity, which may be a different instance from the one passed in.
    */
   public static <T extends Entity> void changeDimension(
      ServerLevel world, T entity, Vec3 position, Vec3 velocity, float yaw, float pitch, Consumer<T> runnable
   ) {
      MinecraftServer server = world.m_142572_();
      ChunkPos chunkPos = new ChunkPos(new BlockPos(position));
      // A ticket is added on the destination chunk before the task is queued, so the chunk is held
      // when the deferred teleport runs.
      world.m_7726_().m_8387_(TicketType.f_9448_, chunkPos, 1, entity.m_142049_());
      server.execute(() -> entity.changeDimension(world, new ITeleporter() {
         public Entity placeEntity(
            Entity entity, ServerLevel currentWorld, ServerLevel destWorld, float yaw, Function<Boolean, Entity> repositionEntity
         ) {
            // The false argument is passed through to the platform's reposition function.
            // Everything after it operates on the returned entity, not the original.
            Entity repositionedEntity = repositionEntity.apply(false);
            if (repositionedEntity instanceof ServerPlayer player) {
               // For players, a task is scheduled 20 server ticks after the current tick count to
               // call m_6756_(0) on the arrived player.
               server.m_6937_(new TickTask(server.m_129921_() + 20, () -> player.m_6756_(0)));
            }

            // The unchecked cast relies on the repositioned entity still having the caller's type
            // T.
            runnable.accept((T)repositionedEntity);
            return repositionedEntity;
         }

         // The sound plays only when the destination is Level.f_46428_ and the source is null or
         // not a server vault. All other destinations are silent.
         public boolean playTeleportSound(ServerPlayer player, ServerLevel sourceWorld, ServerLevel destWorld) {
            if (sourceWorld != null && ServerVaults.get(sourceWorld).isPresent() && destWorld.m_46472_() == Level.f_46428_) {
               return false;
            } else {
               return destWorld.m_46472_() == Level.f_46428_;
            }
         }

         @Nullable
         public PortalInfo getPortalInfo(Entity entity, ServerLevel destWorld, Function<ServerLevel, PortalInfo> defaultPortalInfo) {
            return new PortalInfo(position, velocity, yaw, pitch);
         }
      }));
   }

   /**
    * Teardown order: log, mark the virtual world for deletion, flag the vault FINISHED, release
    * the server, then drop the cached objective set. The reason string appears only in the
    * error-level log line.
    */
   public static void closeVault(VirtualWorld world, Vault vault, String reason) {
      VaultMod.LOGGER.error("Vault {} was closed because {}", vault.get(Vault.ID), reason);
      world.markForDeletion();
      vault.set(Vault.FINISHED);
      vault.releaseServer();
      OBJECTIVE_CACHE.remove(vault.get(Vault.ID));
   }

   /**
    * Unlike changeDimension, this runs immediately on the calling thread. It sets only the
    * position through m_6021_ after repositioning, and the rotation argument is not applied.
    */
   public static void moveTo(ServerLevel world, Entity entity, Vec3 pos, Vec2 rotation) {
      entity.changeDimension(world, new ITeleporter() {
         public Entity placeEntity(
            Entity entity, ServerLevel currentWorld, ServerLevel destWorld, float yaw, Function<Boolean, Entity> repositionEntity
         ) {
            Entity repositionedEntity = repositionEntity.apply(false);
            repositionedEntity.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            if (repositionedEntity instanceof ServerPlayer) {
               MinecraftServer server = ((ServerPlayer)repositionedEntity).m_183503_().m_142572_();
               server.m_6937_(new TickTask(server.m_129921_() + 20, () -> ((ServerPlayer)repositionedEntity).m_6756_(0)));
            }

            return repositionedEntity;
         }
      });
   }

   public static boolean isLevelOfVault(@Nullable Level level, UUID vaultId) {
      // A plain substring match of the vault id against the full dimension location string. Null
      // levels give false.
      return level == null ? false : level.m_46472_().m_135782_().toString().contains(vaultId.toString());
   }

   public static boolean isVaultLevel(Level level) {
      if (level == null) {
         return false;
      } else if (!level.m_46472_().m_135782_().m_135827_().equals("the_vault")) {
         return false;
      } else {
         // Client levels report whether any vault is active on the client. Server levels check
         // whether this specific level has a vault.
         return level.f_46443_ ? ClientVaults.getActive().isPresent() : ServerVaults.get(level).isPresent();
      }
   }

   public static Optional<Vault> getVault(@Nullable Level world) {
      if (world == null) {
         return Optional.empty();
      } else if (!world.m_46472_().m_135782_().m_135827_().equals("the_vault")) {
         return Optional.empty();
      } else {
         // Same namespace gate as isVaultLevel, but it returns the vault itself. On the client
         // this is the active vault, regardless of which vault level this is.
         return world.f_46443_ ? ClientVaults.getActive() : ServerVaults.get(world);
      }
   }

   public static boolean isRoyaleVault(Vault vault) {
      return hasObjective(vault, VaultRoyaleObjective.class);
   }

   public static boolean isOldRoyaleVault(Vault vault) {
      return hasObjective(vault, RoyaleObjective.class);
   }

   /**
    * Covers both the VaultRoyaleObjective and RoyaleObjective variants.
    */
   public static boolean isAnyRoyale(Vault vault) {
      return isRoyaleVault(vault) || isOldRoyaleVault(vault);
   }

   public static boolean isInAnyRoyale(@Nullable Level level) {
      return getVault(level).map(VaultUtils::isAnyRoyale).orElse(false);
   }

   public static boolean isPvPVault(Vault vault) {
      return hasObjective(vault, PvPObjective.class);
   }

   public static boolean hasTimerStarted(Vault vault) {
      // The timer counts as started only once TickClock.LOGICAL_TIME is above zero. A vault
      // without a clock reports false.
      return vault.has(Vault.CLOCK) ? vault.get(Vault.CLOCK).get(TickClock.LOGICAL_TIME) > 0 : false;
   }

   public static boolean isHeraldVault(Vault vault) {
      return hasObjective(vault, HeraldObjective.class);
   }

   public static boolean isAscensionVault(Vault vault) {
      return hasObjective(vault, AscensionObjective.class);
   }

   public static boolean isCakeVault(Vault vault) {
      return hasObjective(vault, CakeObjective.class);
   }

   public static boolean isBrazierVault(Vault vault) {
      return hasObjective(vault, MonolithObjective.class);
   }

   public static boolean isRebirthVault(Vault vault) {
      return hasObjective(vault, RebirthObjective.class);
   }

   /**
    * Matching uses isAssignableFrom, so subclasses count. For example, hasObjective(v,
    * Objective.class) is true whenever the vault has at least one objective.
    */
   public static boolean hasObjective(Vault vault, Class<? extends Objective> objectiveClass) {
      if (vault == null) {
         return false;
      } else {
         UUID id = vault.get(Vault.ID);
         // Objective classes are computed once per vault and reused until the vault is closed
         Set<Class<? extends Objective>> cached = OBJECTIVE_CACHE.computeIfAbsent(id, key -> {
            VaultMod.LOGGER.debug("Caching objectives for vault {}", key);
            Set<Class<? extends Objective>> set = new HashSet<>();
            // If OBJECTIVES is null at first lookup, the empty set is stored anyway. Later calls
            // keep returning false until closeVault clears the entry.
            Objectives objectives = vault.get(Vault.OBJECTIVES);
            if (objectives == null) {
               VaultMod.LOGGER.warn("Vault {} has no objectives when caching. Returning empty objective cache.", key);
               return set;
            } else {
               // Only runtime classes are stored, not objective instances, so later state changes
               // inside objectives do not affect the cache.
               objectives.getAll(Objective.class).forEach(obj -> set.add(obj.getClass()));
               VaultMod.LOGGER.debug("Cached {} objectives for vault {}", set.size(), key);
               return set;
            }
         });

         for (Class<? extends Objective> clazz : cached) {
            if (objectiveClass.isAssignableFrom(clazz)) {
               return true;
            }
         }

         return false;
      }
   }

   public static boolean isInStartRoom(BlockPos pos) {
      int x = pos.m_123341_();
      int y = pos.m_123342_();
      int z = pos.m_123343_();
      // Inclusive box from 0 to 47 on x and z (a 48-by-48 footprint) and from 0 to 255 on y, in
      // absolute block coordinates.
      return x >= 0 && x <= 47 && y >= 0 && y <= 255 && z >= 0 && z <= 47;
   }

   /**
    * A trial vault is identified purely by the presence of a NoLootModifier.
    */
   public static boolean isTrialVault(Vault vault) {
      if (vault == null) {
         return false;
      } else {
         return vault.get(Vault.MODIFIERS).hasModifierOfType(NoLootModifier.class);
      }
   }

   public static boolean hasNoMapModifier(Vault vault) {
      if (vault == null) {
         return false;
      } else {
         return vault.get(Vault.MODIFIERS).hasModifierOfType(NoMapModifier.class);
      }
   }

   public static boolean hasNoCompanionModifier(Vault vault) {
      if (vault == null) {
         return false;
      } else {
         return vault.get(Vault.MODIFIERS).hasModifierOfType(NoCompanionModifier.class);
      }
   }

   public static boolean hasNoTemporalModifier(Vault vault) {
      if (vault == null) {
         return false;
      } else {
         return vault.get(Vault.MODIFIERS).hasModifierOfType(NoTemporalModifier.class);
      }
   }

   public static boolean isRaidVault(Vault vault) {
      // Substring test on the theme id for "raid". A world manager without a theme yields false
      // through the map default.
      return vault.get(Vault.WORLD)
         .map(WorldManager.THEME, (theme -> (Boolean)theme.toString().contains("raid")), (Boolean)false)
         .booleanValue();
   }

   /**
    * False when the vault has no stats or no collector for listenerId. Only Completion.COMPLETED
    * counts, not any other completion state.
    */
   public static boolean hasCompleted(Vault vault, UUID listenerId) {
      if (!vault.has(Vault.STATS)) {
         return false;
      } else {
         StatCollector stats = vault.get(Vault.STATS).get(listenerId);
         return stats != null && stats.get(StatCollector.COMPLETION) == Completion.COMPLETED;
      }
   }

   /**
    * Royale counts both variants. Raid is decided by theme rather than by objective, unlike the
    * other checks.
    */
   public static boolean isSpecialVault(Vault vault) {
      return isAnyRoyale(vault)
         || isHeraldVault(vault)
         || isAscensionVault(vault)
         || isPvPVault(vault)
         || isRaidVault(vault)
         || isRebirthVault(vault);
   }

   public static boolean allowsCompanionEggHunt(Vault vault) {
      // Ascension vaults allow the hunt even though isSpecialVault includes them. Every other
      // special vault blocks it.
      return isAscensionVault(vault) ? true : !isSpecialVault(vault);
   }

   public static boolean shouldDisableCompanionRelics(Vault vault) {
      return isCakeVault(vault);
   }

   /**
    * Null-tolerant at each step: a null vault, world manager or theme gives false. Otherwise it
    * matches "raw_vault" anywhere in the theme id.
    */
   public static boolean isRawVault(Vault vault) {
      if (vault == null) {
         return false;
      } else {
         WorldManager worldManager = vault.get(Vault.WORLD);
         if (worldManager == null) {
            return false;
         } else {
            ResourceLocation theme = worldManager.get(WorldManager.THEME);
            return theme == null ? false : theme.toString().contains("raw_vault");
         }
      }
   }

   /**
    * Returns "" when the vault is null, has no objectives, or has no Objectives.KEY value, so
    * callers never receive null.
    */
   public static String getMainObjectiveKey(Vault vault) {
      return vault != null && vault.has(Vault.OBJECTIVES)
         ? Optional.ofNullable(vault.get(Vault.OBJECTIVES).get(Objectives.KEY)).orElse("")
         : "";
   }

   /**
    * The first matching branch wins. The specific layouts are tested before the general
    * ClassicInfiniteLayout fallback, and each one falls through if its size field is missing. For
    * example, a spiral with HALF_LENGTH 5 and TUNNEL_SPAN 3 gives a unit of 4 and a radius of 20.
    */
   public static int getVaultRadius(VaultGridLayout layout, Vault vault) {
      if (layout instanceof ClassicSpiralLayout spiral && spiral.has(ClassicSpiralLayout.HALF_LENGTH)) {
         int unit = spiral.get(ClassicInfiniteLayout.TUNNEL_SPAN) + 1;
         return spiral.get(ClassicSpiralLayout.HALF_LENGTH) * unit;
      }

      if (layout instanceof ClassicCircleLayout circle && circle.has(ClassicCircleLayout.RADIUS)) {
         int unit = circle.get(ClassicInfiniteLayout.TUNNEL_SPAN) + 1;
         return circle.get(ClassicCircleLayout.RADIUS) * unit;
      }

      if (layout instanceof ClassicPolygonLayout polygon && polygon.has(ClassicPolygonLayout.VERTICES)) {
         // Uses the largest absolute vertex value. Vertices -7, 3 and 5 give 7, multiplied by the
         // unit. An empty vertex list gives 0.
         int max = polygon.get(ClassicPolygonLayout.VERTICES).stream().mapToInt(Math::abs).max().orElse(0);
         int unit = polygon.get(ClassicInfiniteLayout.TUNNEL_SPAN) + 1;
         return max * unit;
      }

      // Architect and DIY layouts derive the radius from their room count via spiralRadius.
      if (layout instanceof ArchitectVaultLayout arch) {
         int count = arch.get(ArchitectVaultLayout.ROOM_ENTRIES).getTotalCount();
         int unit = arch.get(ArchitectVaultLayout.TUNNEL_SPAN) + 1;
         return spiralRadius(count, unit);
      }

      if (layout instanceof DIYVaultLayout diy) {
         int count = diy.get(DIYVaultLayout.ROOM_ENTRIES).getTotalCount();
         int unit = diy.get(DIYVaultLayout.TUNNEL_SPAN) + 1;
         return spiralRadius(count, unit);
      }

      if (layout instanceof ClassicInfiniteLayout infinite) {
         int unit = infinite.get(ClassicInfiniteLayout.TUNNEL_SPAN) + 1;
         return 6 * unit;
      }

      // Unknown layout types get a bare 6 with no tunnel-span unit applied.
      return 6;
   }

   public static boolean isInRebirthVault(LivingEntity entity) {
      // Reads the objectives directly instead of using OBJECTIVE_CACHE, so the result reflects the
      // current objective list.
      return getVault(entity.f_19853_).map(vault -> !vault.get(Vault.OBJECTIVES).getAll(RebirthObjective.class).isEmpty()).orElse(false);
   }

   public static boolean isInHeraldVault(LivingEntity entity) {
      return getVault(entity.f_19853_).map(VaultUtils::isHeraldVault).orElse(false);
   }

   /**
    * Gives the number of square rings needed to hold rooms plus a centre cell, multiplied by unit.
    * 8 rooms give ceil((3-1)/2) = 1. 9 rooms give ceil((sqrt(10)-1)/2) = ceil(1.08) = 2. 24 rooms
    * give 2. 0 rooms give 0.
    */
   public static int spiralRadius(int rooms, int unit) {
      double r = Math.ceil((Math.sqrt(rooms + 1) - 1.0) / 2.0);
      return (int)r * unit;
   }

   @Nullable
   public static ResourceLocation resolveRoomTemplateId(Vault vault, VaultGridLayout layout, RegionPos region) {
      ChunkRandom random = ChunkRandom.any();
      // The random is seeded from the vault seed, the region's x and z, and a fixed salt. Repeated
      // calls for the same vault and region therefore pick the same template.
      random.setRegionSeed(vault.get(Vault.SEED), region.m_123341_(), region.m_123343_(), 1234567890L);
      PlacementSettings settings = new PlacementSettings(new ProcessorContext(vault, random)).setFlags(272);
      Template template = layout.getAt(vault, region, random, settings);
      if (template instanceof JigsawTemplate jigsaw) {
         // For jigsaw templates the id of the root piece is reported, not the id of the assembled
         // wrapper.
         template = jigsaw.getRoot();
      }

      // Null when the layout yields no template or the template has no key.
      return template != null && template.getKey() != null ? template.getKey().getId() : null;
   }
}
