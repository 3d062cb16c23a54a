/*
 * Draws a floating health bar, and optionally a mob-group icon, above each damaged living mob near
 * the player once per level render. Each frame runs in order: build a frustum, pick which entities
 * qualify, collect them into batches of up to 50, then draw every batch between one block of
 * render-state setup and its undo. Static caches keep per-entity healthbar eligibility, per-type
 * hitbox offsets, group sprites and recent line-of-sight results across frames. A background
 * daemon thread refreshes line-of-sight results for far targets and writes them into the
 * concurrent visibility cache. The render thread reads those results later.
 */
package selnenor.vault.client.render.healthbar;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.render.hud.HiddenHudPieces;
import selnenor.vault.config.EntityGroupDefinitionsConfig;
import selnenor.vault.config.EntityHitboxOffsets;
import selnenor.vault.core.event.ClientEvents;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.entity.dummy.TrainingDummyEntity;
import selnenor.vault.entity.entity.necromancy.NecromancyGolemEntity;
import selnenor.vault.entity.entity.necromancy.NecromancySkeletonEntity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModTextureAtlases;

import it.unimi.dsi.fastutil.objects.Object2BooleanMap;
import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class HealthbarRenderer {
   private static final Minecraft minecraft = Minecraft.m_91087_();
   private static final float DEFAULT_MAX_DISPLAY_DISTANCE = 20.0F;
   private static final float MAX_DISPLAY_DISTANCE_SQUARED = 400.0F;
   private static final int VISIBILITY_CACHE_TIME_MS = 100;
   private static final int MAX_RENDER_BATCH_SIZE = 50;
   private static final int LINEARLY_RENDERABLE_MAX_DISTANCE = 10;
   private static final int MAX_ENTITY_RENDER_CONFIG_CACHE_SIZE = 4096;
   /**
    * Keyed by entity UUID. Holds only the group-config answer, because the full-health test runs
    * before the lookup. It is wiped entirely once it reaches 4096 entries.
    */
   private static final Object2BooleanMap<UUID> ENTITY_RENDER_CONFIG_CACHE = new Object2BooleanOpenHashMap();
   private static final Object2ObjectMap<ResourceLocation, TextureAtlasSprite> SPRITE_CACHE = new Object2ObjectOpenHashMap();
   /**
    * Concurrent because the visibility worker thread writes entries while the render thread reads
    * them.
    */
   private static final ConcurrentHashMap<Integer, HealthbarRenderer.VisibilityCacheEntry> VISIBILITY_CACHE = new ConcurrentHashMap<>();
   private static final Object2ObjectMap<EntityType<?>, EntityHitboxOffsets.EntityHitboxOffset> HITBOX_CACHE = new Object2ObjectOpenHashMap();
   /**
    * A single worker thread runs ray tests one at a time. It is a daemon thread, so it does not
    * keep the JVM alive.
    */
   private static final Executor VISIBILITY_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, "Healthbar-Visibility-Worker");
      thread.setDaemon(true);
      return thread;
   });
   private static int frameCounter = 0;
   private static Frustum currentFrustum;
   /**
    * Rebuilt every frame. Only the render callback uses it, on the render thread.
    */
   private static final List<HealthbarRenderer.RenderBatch> renderBatches = new ArrayList<>();

   public static void registerEvents() {
      // The callback draws nothing unless both client references it reads are set. The option must
      // not be DISABLED and the mob_healthbars HUD piece must not be hidden. VAULT_ONLY also
      // requires at least one active vault.
      ClientEvents.RENDER_LEVEL_LAST.register(HealthbarRenderer.class, data -> {
         if (minecraft.f_91073_ != null && minecraft.f_91074_ != null) {
            HealthbarDisplayOption displayOption = ModOptions.HEALTHBAR_ENABLED
               .getValue();
            if (displayOption != HealthbarDisplayOption.DISABLED) {
               if (HiddenHudPieces.isHidden("mob_healthbars")) {
                  return;
               }

               if (!ClientVaults.getActive().isEmpty() || displayOption != HealthbarDisplayOption.VAULT_ONLY) {
                  // The frustum is built from the current pose matrix and projection, then
                  // positioned at the camera. Later bounding-box tests are then in world space.
                  currentFrustum = new Frustum(
                     data.poseStack().m_85850_().m_85861_(), minecraft.f_91063_.m_172716_(minecraft.f_91066_.f_92068_)
                  );
                  currentFrustum.m_113002_(
                     minecraft.f_91063_.m_109153_().m_90583_().f_82479_,
                     minecraft.f_91063_.m_109153_().m_90583_().f_82480_,
                     minecraft.f_91063_.m_109153_().m_90583_().f_82481_
                  );
                  // A fresh first batch is always added, so the list is never empty. Batches left
                  // empty are skipped when drawing.
                  renderBatches.clear();
                  HealthbarRenderer.RenderBatch currentBatch = new HealthbarRenderer.RenderBatch();
                  renderBatches.add(currentBatch);
                  Iterable<Entity> visibleEntities = minecraft.f_91073_.m_104735_();

                  for (Entity entity : visibleEntities) {
                     // The local player and every other Player are excluded, so bars appear only
                     // on non-player living entities.
                     if (entity instanceof LivingEntity livingEntity
                        && (entity != minecraft.f_91074_ && !(entity instanceof Player))) {
                        double sqDistance = entity.m_20280_(minecraft.f_91074_);
                        // The squared distance is compared against 400, so only entities within 20
                        // blocks are considered. That is also where calculateOpacity reaches zero.
                        if (!(sqDistance > 400.0)) {
                           // The box adjusted by 0.5 is what must pass the frustum test. Entities
                           // only partly on screen near the view edge still get a bar.
                           AABB boundingBox = entity.m_142469_().m_82400_(0.5);
                           if (currentFrustum.m_113029_(boundingBox) && isRenderableEntity(livingEntity)) {
                              float distance = (float)Math.sqrt(sqDistance);
                              // Nearby entities skip the line-of-sight check
                              if (!(distance > 10.0F) || isVisibleWithCache(minecraft.f_91074_, livingEntity)) {
                                 // A new batch starts every 50 entries. For example, 120
                                 // qualifying entities give batches of 50, 50 and 20, kept in
                                 // iteration order.
                                 if (currentBatch.isFull()) {
                                    currentBatch = new HealthbarRenderer.RenderBatch();
                                    renderBatches.add(currentBatch);
                                 }

                                 // Health and max health are copied now, so the bar shows values
                                 // from collection time, not from draw time.
                                 currentBatch.add(livingEntity, distance, livingEntity.m_21223_(), livingEntity.m_21233_());
                              }
                           }
                        }
                     }
                  }

                  // These state changes are undone after all batches are drawn, and the boolean
                  // toggle is restored to true. Anything added between the two blocks runs with
                  // the healthbar state active.
                  RenderSystem.m_69482_();
                  RenderSystem.m_69458_(false);
                  RenderSystem.m_69478_();
                  RenderSystem.m_69453_();
                  RenderSystem.m_157427_(GameRenderer::m_172811_);

                  for (HealthbarRenderer.RenderBatch batch : renderBatches) {
                     if (!batch.entries.isEmpty()) {
                        renderBatch(batch, data.poseStack(), data.partialTicks());
                     }
                  }

                  RenderSystem.m_69461_();
                  RenderSystem.m_69458_(true);
                  RenderSystem.m_69493_();
               }
            }
         }
      });
   }

   /**
    * Uses the same rules as isRenderableEntity but asks the group config on every call, with no
    * caching. Null, training dummies, necromancy skeletons and golems, and entities at or above
    * max health all return false.
    */
   public static boolean isShowingHealthbar(LivingEntity entity) {
      if (entity == null) {
         return false;
      } else if (!(entity instanceof TrainingDummyEntity)
         && !(entity instanceof NecromancySkeletonEntity)
         && !(entity instanceof NecromancyGolemEntity)) {
         if (entity.m_21223_() >= entity.m_21233_()) {
            return false;
         } else {
            return ModConfigs.ENTITY_GROUP_DEFINITIONS.showsHealthbar(entity);
         }
      } else {
         return false;
      }
   }

   /**
    * Looks up the configured offset once per entity type. A missing entry is stored as a zero
    * offset, so unconfigured types are not looked up again.
    */
   private static EntityHitboxOffsets.EntityHitboxOffset getOffset(LivingEntity entity) {
      EntityHitboxOffsets.EntityHitboxOffset offset = HITBOX_CACHE.get(entity.m_6095_());
      if (offset == null) {
         offset = ModConfigs.ENTITY_HITBOX_OFFSETS
            .getOffset(entity.m_6095_().getRegistryName())
            .orElseGet(() -> new EntityHitboxOffsets.EntityHitboxOffset(0.0F, 0.0F, 0.0F));
         HITBOX_CACHE.put(entity.m_6095_(), offset);
      }

      return offset;
   }

   private static void renderBatch(HealthbarRenderer.RenderBatch batch, PoseStack poseStack, float partialTicks) {
      // Sorting happens only within this batch, by ascending distance. Entries in separate batches
      // keep the order in which they were collected.
      batch.entries.sort((first, second) -> Float.compare(first.distance, second.distance));
      Color healthbarColor = new Color(ModOptions.HEALTHBAR_COLOR.getValue().intValue());
      boolean showMobGroupIcons = ModOptions.SHOW_MOB_GROUP_ICONS.getValue().booleanValue();

      for (HealthbarRenderer.BatchEntry entry : batch.entries) {
         LivingEntity entity = entry.entity;
         float distance = entry.distance;
         // The ratio is capped at 1.0, so health above max never overflows the bar. A max health
         // of zero would give an infinite or NaN ratio before the cap.
         float healthPercentage = Math.min(entry.health / entry.maxHealth, 1.0F);
         int barHeight = ModOptions.HEALTHBAR_HEIGHT.getValue().getHeight();
         float barWidth = 40.0F;
         // The bar fades linearly with distance.
         float opacity = calculateOpacity(distance);
         // The entity position is interpolated between its previous and current coordinates by
         // partialTicks and made relative to the camera. This matches the camera-positioned pose
         // stack.
         double dx = entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * partialTicks - minecraft.f_91063_.m_109153_().m_90583_().f_82479_;
         double dy = entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * partialTicks - minecraft.f_91063_.m_109153_().m_90583_().f_82480_;
         double dz = entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * partialTicks - minecraft.f_91063_.m_109153_().m_90583_().f_82481_;
         float xOffset = getOffset(entity).getX();
         float yOffset = getOffset(entity).getY();
         float zOffset = getOffset(entity).getZ();
         poseStack.m_85836_();
         // The bar sits 0.35 blocks above the entity's height plus the configured offset. Each
         // axis offset is added to the interpolated position.
         poseStack.m_85837_(dx + xOffset, dy + entity.m_20206_() + 0.35 + yOffset, dz + zOffset);
         poseStack.m_85845_(minecraft.f_91063_.m_109153_().m_90591_());
         float scale = -0.025F;
         // Negative x and y scale flips bar space so that y grows downward. At 0.025 per unit, the
         // 40-unit bar is exactly one block wide.
         poseStack.m_85841_(scale, scale, -scale);
         Matrix4f matrix = poseStack.m_85850_().m_85861_();
         // The shader is set again for every entry because the icon step switches to a different
         // shader.
         RenderSystem.m_157427_(GameRenderer::m_172811_);
         RenderSystem.m_69472_();
         Tesselator tesselator = Tesselator.m_85913_();
         BufferBuilder buffer = tesselator.m_85915_();
         buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
         // The background quad spans the full 40 units at alpha 128 times opacity. At distance 10
         // that is alpha 64.
         buffer.m_85982_(matrix, -barWidth / 2.0F, -barHeight / 2.0F, 0.0F).m_6122_(0, 0, 0, (int)(128.0F * opacity)).m_5752_();
         buffer.m_85982_(matrix, -barWidth / 2.0F, barHeight / 2.0F, 0.0F).m_6122_(0, 0, 0, (int)(128.0F * opacity)).m_5752_();
         buffer.m_85982_(matrix, barWidth / 2.0F, barHeight / 2.0F, 0.0F).m_6122_(0, 0, 0, (int)(128.0F * opacity)).m_5752_();
         buffer.m_85982_(matrix, barWidth / 2.0F, -barHeight / 2.0F, 0.0F).m_6122_(0, 0, 0, (int)(128.0F * opacity)).m_5752_();
         tesselator.m_85914_();
         // The width is truncated to whole units. For example, 7 of 20 health gives 0.35 × 40 =
         // 14, so the fill runs from x −20 to −6.
         int filledBarWidth = (int)(barWidth * healthPercentage);
         buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
         // The fill uses the configured colour at alpha 200 times opacity. At distance 10 that is
         // alpha 100, drawn over the background quad.
         buffer.m_85982_(matrix, -barWidth / 2.0F, -barHeight / 2.0F, 0.0F)
            .m_6122_(healthbarColor.getRed(), healthbarColor.getGreen(), healthbarColor.getBlue(), (int)(200.0F * opacity))
            .m_5752_();
         buffer.m_85982_(matrix, -barWidth / 2.0F, barHeight / 2.0F, 0.0F)
            .m_6122_(healthbarColor.getRed(), healthbarColor.getGreen(), healthbarColor.getBlue(), (int)(200.0F * opacity))
            .m_5752_();
         buffer.m_85982_(matrix, -barWidth / 2.0F + filledBarWidth, barHeight / 2.0F, 0.0F)
            .m_6122_(healthbarColor.getRed(), healthbarColor.getGreen(), healthbarColor.getBlue(), (int)(200.0F * opacity))
            .m_5752_();
         buffer.m_85982_(matrix, -barWidth / 2.0F + filledBarWidth, -barHeight / 2.0F, 0.0F)
            .m_6122_(healthbarColor.getRed(), healthbarColor.getGreen(), healthbarColor.getBlue(), (int)(200.0F * opacity))
            .m_5752_();
         tesselator.m_85914_();
         if (showMobGroupIcons) {
            renderMobGroupIcon(entity, matrix, poseStack, barWidth, barHeight, opacity);
         }

         // Pairs with the push before the translation, leaving the pose stack as it was for the
         // next entry.
         poseStack.m_85849_();
      }
   }

   /**
    * The icon is scaled so a 16-unit sprite matches the bar height and is placed 2 units left of
    * the bar. For example, a bar height of 4 gives scale 0.25 and x = (int)(−20 − 4 − 2) = −26.
    * The y value (int)(−2 − 0.25) truncates toward zero to −2.
    */
   private static void renderMobGroupIcon(LivingEntity entity, Matrix4f matrix, PoseStack poseStack, float barWidth, float barHeight, float opacity) {
      Optional<TextureAtlasSprite> sprite = getMobGroupIcon(entity);
      if (!sprite.isEmpty()) {
         float iconScale = barHeight / 16.0F;
         TextureAtlasRegion region = new TextureAtlasRegion(ModTextureAtlases.MOB_GROUPS, sprite.get().m_118413_());
         int spriteXStart = (int)(-barWidth / 2.0F - 16.0F * iconScale - 2.0F);
         int spriteYStart = (int)(-barHeight / 2.0F - 0.25);
         RenderSystem.m_69493_();
         RenderSystem.m_157427_(GameRenderer::m_172817_);
         RenderSystem.m_157456_(0, sprite.get().m_118414_().m_118330_());
         // The tint alpha carries the distance fade. It is reset to opaque afterwards, so later
         // draws are not faded.
         RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, opacity);
         poseStack.m_85836_();
         poseStack.m_85837_(spriteXStart, spriteYStart, 0.0);
         poseStack.m_85841_(iconScale, iconScale, iconScale);
         region.blit(poseStack, 0, 0);
         poseStack.m_85849_();
         RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
      }
   }

   /**
    * Example: distance 5 gives 0.75, and 20 or more gives 0.
    */
   private static float calculateOpacity(double distance) {
      return (float)Math.max(0.0, 1.0 - distance / 20.0);
   }

   /**
    * The cached counterpart of isShowingHealthbar. The exclusions and full-health test come before
    * the cache, so a healed or damaged mob is judged fresh each frame.
    */
   private static boolean isRenderableEntity(LivingEntity entity) {
      if (!(entity instanceof TrainingDummyEntity)
         && !(entity instanceof NecromancySkeletonEntity)
         && !(entity instanceof NecromancyGolemEntity)) {
         if (entity.m_21223_() >= entity.m_21233_()) {
            return false;
         } else if (ENTITY_RENDER_CONFIG_CACHE.containsKey(entity.m_142081_())) {
            return ENTITY_RENDER_CONFIG_CACHE.getBoolean(entity.m_142081_());
         } else {
            boolean result = ModConfigs.ENTITY_GROUP_DEFINITIONS.showsHealthbar(entity);
            if (ENTITY_RENDER_CONFIG_CACHE.size() >= 4096) {
               ENTITY_RENDER_CONFIG_CACHE.clear();
            }

            ENTITY_RENDER_CONFIG_CACHE.put(entity.m_142081_(), result);
            return result;
         }
      } else {
         return false;
      }
   }

   /**
    * The key is observer id × 31 + target id; for example, ids 5 and 12 give 167. A result younger
    * than 100 ms is reused without a new ray test.
    */
   private static boolean isVisibleWithCache(Entity observer, Entity target) {
      int cacheKey = observer.m_142049_() * 31 + target.m_142049_();
      HealthbarRenderer.VisibilityCacheEntry cacheEntry = VISIBILITY_CACHE.get(cacheKey);
      long currentTime = System.currentTimeMillis();
      if (cacheEntry != null && currentTime - cacheEntry.timestamp < 100L) {
         return cacheEntry.visible;
      } else if (observer.m_20270_(target) > 10.0F) {
         // Far targets are ray-traced in the background; the stale result is used meanwhile
         CompletableFuture.runAsync(() -> {
            boolean result = hasLineOfSight(observer, target);
            VISIBILITY_CACHE.put(cacheKey, new HealthbarRenderer.VisibilityCacheEntry(result, System.currentTimeMillis()));
         }, VISIBILITY_EXECUTOR);
         // Until the worker stores a result, a far target with no earlier entry counts as not
         // visible. An expired entry keeps supplying its old answer in the meantime.
         return cacheEntry != null ? cacheEntry.visible : false;
      } else {
         // Targets within 10 are ray-traced right away on the calling thread, and the result is
         // cached with the current time.
         boolean result = hasLineOfSight(observer, target);
         VISIBILITY_CACHE.put(cacheKey, new HealthbarRenderer.VisibilityCacheEntry(result, currentTime));
         return result;
      }
   }

   private static boolean hasLineOfSight(Entity observer, Entity target) {
      if (observer != null && target != null) {
         // Entities whose level fields differ are never visible to each other.
         if (observer.f_19853_ != target.f_19853_) {
            return false;
         } else {
            Vec3 eyePosition = new Vec3(observer.m_20185_(), observer.m_20188_(), observer.m_20189_());
            // The ray runs from the observer's position, using m_20188_ for height, to the middle
            // of the target's height. Collision shapes block it and fluids do not.
            Vec3 targetPos = new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0F, target.m_20189_());
            ClipContext context = new ClipContext(eyePosition, targetPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, observer);
            BlockHitResult result = observer.f_19853_.m_45547_(context);
            // The target counts as visible if nothing is hit. It also counts if the hit lands
            // within 0.1 blocks of the aim point, since the squared distance is below 0.01.
            return result.m_6662_() == HitResult.Type.MISS || result.m_82450_().m_82557_(targetPos) < 0.01;
         }
      } else {
         return false;
      }
   }

   /**
    * Necromancy entities and entities outside any group return empty. So does a group without an
    * icon.
    */
   public static Optional<TextureAtlasSprite> getMobGroupIcon(Entity entity) {
      if (!(entity instanceof NecromancySkeletonEntity) && !(entity instanceof NecromancyGolemEntity)) {
         if (!ModConfigs.ENTITY_GROUP_DEFINITIONS.isInGroup(entity)) {
            return Optional.empty();
         } else {
            ResourceLocation key = ModConfigs.ENTITY_GROUP_DEFINITIONS
               .getGroup(entity)
               .map(EntityGroupDefinitionsConfig.EntityGroupDefinition::getIcon)
               .orElse(null);
            if (key == null) {
               return Optional.empty();
            } else {
               TextureAtlasSprite cachedSprite = SPRITE_CACHE.get(key);
               if (cachedSprite != null) {
                  return Optional.of(cachedSprite);
               } else {
                  TextureAtlasSprite sprite = ModTextureAtlases.MOB_GROUPS.get().getSprite(key);
                  if (sprite != null) {
                     // Only sprites that are found get cached, so a missing sprite is looked up on
                     // every call.
                     SPRITE_CACHE.put(key, sprite);
                     return Optional.of(sprite);
                  } else {
                     return Optional.empty();
                  }
               }
            }
         }
      } else {
         return Optional.empty();
      }
   }

   /**
    * Empties all four caches, so later frames rebuild them from the current config. Batches and
    * the frustum are untouched because they are rebuilt every frame.
    */
   public static void clearCaches() {
      ENTITY_RENDER_CONFIG_CACHE.clear();
      HITBOX_CACHE.clear();
      SPRITE_CACHE.clear();
      VISIBILITY_CACHE.clear();
   }

   private static class BatchEntry {
      final LivingEntity entity;
      final float distance;
      final float health;
      final float maxHealth;

      BatchEntry(LivingEntity entity, float distance, float health, float maxHealth) {
         this.entity = entity;
         this.distance = distance;
         this.health = health;
         this.maxHealth = maxHealth;
      }
   }

   /**
    * A batch holds at most 50 entries, as checked by isFull before each add. maxDistance tracks
    * the farthest entry added.
    */
   private static class RenderBatch {
      final List<HealthbarRenderer.BatchEntry> entries = new ArrayList<>();
      float maxDistance = 0.0F;

      void add(LivingEntity entity, float distance, float health, float maxHealth) {
         this.entries.add(new HealthbarRenderer.BatchEntry(entity, distance, health, maxHealth));
         this.maxDistance = Math.max(this.maxDistance, distance);
      }

      boolean isFull() {
         return this.entries.size() >= 50;
      }
   }

   /**
    * The timestamp is in System.currentTimeMillis units and is compared against a 100 ms freshness
    * window.
    */
   private static class VisibilityCacheEntry {
      final boolean visible;
      final long timestamp;

      VisibilityCacheEntry(boolean visible, long timestamp) {
         this.visible = visible;
         this.timestamp = timestamp;
      }
   }
}
