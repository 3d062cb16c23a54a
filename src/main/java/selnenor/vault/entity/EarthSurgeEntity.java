/*
 * Drives an expanding ground wave around its own position. On its first working tick it records
 * the horizontal directions from itself to nearby living entities that pass the owner's m_6779_
 * check. Each tick it then turns one column-top block into SURGE_BLOCK in every cell of a
 * one-step-wide ring that lies within 15° of a recorded direction. Each converted block stores the
 * owner, the replaced state, a damage that shrinks with radius and an eased wave ratio. The step
 * widens geometrically by speedMultiplier. The entity calls m_146870_ once the radius passes
 * maxRadius or the owner cannot be found.
 */
package selnenor.vault.entity;

import selnenor.vault.block.SurgeBlock;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.network.NetworkHooks;

public class EarthSurgeEntity extends Entity {
   @Nullable
   private UUID ownerUUID;
   private int minRadius;
   private int maxRadius;
   private float currentRadius;
   private float maxDamage;
   private float minDamage;
   private float speedMultiplier;
   private float speed = 0.5F;
   private final List<Vec2> targetVectors = new ArrayList<>();
   private int maxYOffset = 2;

   public EarthSurgeEntity(EntityType<?> pEntityType, Level pLevel) {
      super(pEntityType, pLevel);
      this.f_19794_ = true;
   }

   public EarthSurgeEntity(Level pLevel, UUID ownerUUID, int minRadius, int maxRadius, float minDamage, float maxDamage, float speedMultiplier) {
      this(ModEntities.EARTH_SURGE, pLevel);
      this.ownerUUID = ownerUUID;
      this.minRadius = minRadius;
      this.maxRadius = maxRadius;
      this.minDamage = minDamage;
      this.maxDamage = maxDamage;
      this.speedMultiplier = speedMultiplier;
   }

   /**
    * The wave runs only when m_5776_ is false.
    */
   public void m_8119_() {
      super.m_8119_();
      if (!this.f_19853_.m_5776_()) {
         // Directions are gathered only while the list is empty. If no entity matches, gathering
         // repeats every tick and closeToTargetVector rejects every cell, so no blocks change.
         if (this.targetVectors.isEmpty()) {
            LivingEntity owner = this.getOwner();
            if (owner == null) {
               this.m_146870_();
               return;
            }

            // The search box is the entity's bounds grown by maxRadius + 5, reaching a little past
            // the wave's final ring.
            this.f_19853_
               .m_6443_(LivingEntity.class, this.m_142469_().m_82400_((double)(this.maxRadius + 5)), owner::m_6779_)
               .forEach(entity -> {
                  // Only the angle of this x/z offset is used later, through atan2, so its length
                  // does not affect matching.
                  Vec2 vec = new Vec2(
                        (float)(entity.m_20185_() - this.m_20185_()), (float)(entity.m_20189_() - this.m_20189_())
                     )
                     .m_165902_();
                  this.targetVectors.add(vec);
               });
         }

         // currentRadius starts at 0, so the first ring begins at minRadius rather than at the
         // centre.
         if (this.currentRadius < (float)this.minRadius) {
            this.currentRadius = (float)this.minRadius;
         }

         float nextRadius = this.currentRadius + this.speed;
         float currentDamage = this.calculateCurrentDamage();
         // Progress p = (currentRadius − minRadius) / (maxRadius − minRadius) is mapped to 0.1 +
         // 0.9p. For example, min 2, max 10, current 6 gives p = 0.5 and an input of 0.55. The pow
         // with exponent 1.0 leaves p unchanged.
         float currentSurgeRatio = Easing.waveCalc(
            0.1F + ((float)Math.pow((this.currentRadius - (float)this.minRadius) / (float)(this.maxRadius - this.minRadius), 1.0) * 0.9F),
            0.3F,
            Easing.EASE_OUT_CUBIC,
            Easing.EASE_OUT_SINE
         );

         for (int x = (int)(-nextRadius); (float)x <= nextRadius; x++) {
            for (int z = (int)(-nextRadius); (float)z <= nextRadius; z++) {
               double dist = Math.sqrt((double)(x * x + z * z));
               // A cell is kept only when currentRadius ≤ dist < nextRadius. With currentRadius 3
               // and speed 0.5, cell (3,0) at distance 3 passes, while (2,2) at about 2.83 does
               // not.
               if (!(dist < (double)this.currentRadius) && !(dist >= (double)nextRadius) && this.closeToTargetVector(x, z)) {
                  // The search scans from maxYOffset below to maxYOffset above the block under the
                  // entity, lowest first. The break means at most one block per column is
                  // converted.
                  for (int yOffset = -this.maxYOffset; yOffset <= this.maxYOffset; yOffset++) {
                     BlockPos pos = new BlockPos(
                        this.m_20185_() + (double)x, this.m_20186_() - 1.0 + (double)yOffset, this.m_20189_() + (double)z
                     );
                     if (this.tryChangeToSurgeBlock(pos, currentDamage, currentSurgeRatio)) {
                        break;
                     }
                  }
               }
            }
         }

         this.currentRadius = nextRadius;
         // The step grows geometrically. With speed 0.5 and multiplier 1.1, the ring widths are
         // 0.5, 0.55, 0.605 and so on.
         this.speed *= this.speedMultiplier;
         if (this.currentRadius > (float)this.maxRadius) {
            this.m_146870_();
         }
      }
   }

   /**
    * Converts a solid block whose space above is m_60795_ or has an m_76336_ material. Blocks with
    * block entities are excluded. Existing SURGE_BLOCKs are also excluded, so an already converted
    * block does not have its stored original state replaced by a surge block.
    */
   private boolean tryChangeToSurgeBlock(BlockPos pos, float currentDamage, float currentSurgeRatio) {
      BlockState state = this.m_183503_().m_8055_(pos);
      BlockState stateAbove = this.m_183503_().m_8055_(pos.m_7494_());
      if (!state.m_60795_()
         && (stateAbove.m_60795_() || stateAbove.m_60767_().m_76336_())
         && !(state.m_60734_() instanceof EntityBlock)
         && state.m_60734_() != ModBlocks.SURGE_BLOCK) {
         this.m_183503_().m_7731_(pos, ModBlocks.SURGE_BLOCK.m_49966_(), 3);
         // setData runs after the block is placed and receives the state that was replaced.
         SurgeBlock.setData(this.m_183503_(), pos, this.ownerUUID, state, currentDamage, currentSurgeRatio);
         return true;
      } else {
         return false;
      }
   }

   @Nullable
   private LivingEntity getOwner() {
      // Returns null when no UUID is stored or the level is not a ServerLevel.
      return this.ownerUUID != null && this.f_19853_ instanceof ServerLevel serverLevel
         ? (LivingEntity)serverLevel.m_8791_(this.ownerUUID)
         : null;
   }

   /**
    * Compares the cell's direction with each stored direction in degrees. min(a, 360 − a) handles
    * the wrap at ±180°: 170° against −178° gives 348, reduced to 12, which counts as close.
    */
   private boolean closeToTargetVector(int x, int z) {
      for (Vec2 targetVector : this.targetVectors) {
         float angle = (float)Math.abs(Math.toDegrees(Math.atan2(targetVector.f_82471_, targetVector.f_82470_) - Math.atan2((double)z, (double)x)));
         angle = Math.min(angle, 360.0F - angle);
         if (angle < 15.0F) {
            return true;
         }
      }

      return false;
   }

   /**
    * Damage falls linearly as the radius grows, but it divides by maxRadius rather than by the
    * range. With radii 2 to 10 and damage 4 to 12, radius 2 gives 12 and radius 10 gives 4 + 0.2 ×
    * 8 = 5.6.
    */
   private float calculateCurrentDamage() {
      return this.minDamage + (1.0F - (this.currentRadius - (float)this.minRadius) / (float)this.maxRadius) * (this.maxDamage - this.minDamage);
   }

   protected void m_8097_() {
   }

   protected void m_7378_(CompoundTag tag) {
      this.ownerUUID = tag.m_128403_("OwnerUUID") ? tag.m_128342_("OwnerUUID") : null;
      this.currentRadius = tag.m_128457_("CurrentRadius");
      this.minRadius = tag.m_128451_("MinRadius");
      this.maxRadius = tag.m_128451_("MaxRadius");
      this.minDamage = tag.m_128457_("MinDamage");
      this.maxDamage = tag.m_128457_("MaxDamage");
      this.speedMultiplier = tag.m_128457_("SpeedMultiplier");
      // Type 10 selects compound entries. Loaded vectors are appended to whatever the list already
      // holds.
      ListTag targetVectorsTag = tag.m_128437_("TargetVectors", 10);
      targetVectorsTag.forEach(vecTag -> {
         CompoundTag vecCompound = (CompoundTag)vecTag;
         this.targetVectors.add(new Vec2(vecCompound.m_128457_("X"), vecCompound.m_128457_("Y")));
      });
   }

   /**
    * OwnerUUID is written only when set, and the read path treats a missing key as no owner.
    */
   protected void m_7380_(CompoundTag tag) {
      if (this.ownerUUID != null) {
         tag.m_128362_("OwnerUUID", this.ownerUUID);
      }

      tag.m_128350_("CurrentRadius", this.currentRadius);
      tag.m_128405_("MinRadius", this.minRadius);
      tag.m_128405_("MaxRadius", this.maxRadius);
      tag.m_128350_("MinDamage", this.minDamage);
      tag.m_128350_("MaxDamage", this.maxDamage);
      tag.m_128350_("SpeedMultiplier", this.speedMultiplier);
      ListTag targetVectorsTag = new ListTag();
      this.targetVectors.forEach(vec -> {
         CompoundTag vecTag = new CompoundTag();
         // X and Y hold the two Vec2 components in the same order that the reader rebuilds them.
         vecTag.m_128350_("X", vec.f_82470_);
         vecTag.m_128350_("Y", vec.f_82471_);
         targetVectorsTag.add(vecTag);
      });
      tag.m_128365_("TargetVectors", targetVectorsTag);
   }

   public Packet<?> m_5654_() {
      return NetworkHooks.getEntitySpawningPacket(this);
   }
}
