/*
 * Keeps a cube-shaped zone around the block whose edge length cycles through six odd sizes, and
 * stores that size in the tag. Static queries gather the zones of every loaded, active
 * demagnetizer that touch an area and test whether an entity's position lies in any of them.
 * hasDemagnetizerAround chains the two: it collects zones touching the entity's m_142469_ box in
 * its m_183503_ level, then tests the entity's m_20182_ point against them.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.DemagnetizerBlock;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class DemagnetizerTileEntity extends SuppressorZoneBlockEntity {
   /**
    * Every size is odd, so the zone has a centre block with equal reach on each side.
    */
   private static final int[] ZONE_SIZES = new int[]{5, 7, 9, 11, 13, 15};
   private static final String ZONE_SIZE_KEY = "zoneSize";
   private int zoneSize = ZONE_SIZES[0];

   public DemagnetizerTileEntity(BlockPos pos, BlockState state) {
      super(ModBlocks.DEMAGNETIZER_TILE_ENTITY, pos, state);
   }

   public int getZoneSize() {
      return this.zoneSize;
   }

   public void cycleZoneSize() {
      int nextIndex = 0;

      // The next size is found by locating the current one and stepping forward with wraparound,
      // for example 15 sits at index 5 and (5 + 1) % 6 = 0 gives 5; an unlisted size also restarts
      // at 5.
      for (int i = 0; i < ZONE_SIZES.length; i++) {
         if (ZONE_SIZES[i] == this.zoneSize) {
            nextIndex = (i + 1) % ZONE_SIZES.length;
            break;
         }
      }

      this.zoneSize = ZONE_SIZES[nextIndex];
      this.m_6596_();
   }

   public AABB getZone() {
      // For size 9, halfSize is 4, so with x = 10 the box spans 6 to 15: the max edge gets +1 so
      // the far block is included, giving 9 whole blocks.
      int halfSize = (this.zoneSize - 1) / 2;
      BlockPos pos = this.m_58899_();
      return new AABB(
         pos.m_123341_() - halfSize, pos.m_123342_() - halfSize, pos.m_123343_() - halfSize, pos.m_123341_() + halfSize + 1, pos.m_123342_() + halfSize + 1, pos.m_123343_() + halfSize + 1
      );
   }

   protected void m_183515_(CompoundTag tag) {
      super.m_183515_(tag);
      tag.m_128405_("zoneSize", this.zoneSize);
   }

   public void m_142466_(CompoundTag tag) {
      super.m_142466_(tag);
      // The saved size is checked against the table, so cycleZoneSize always finds the current
      // size.
      this.zoneSize = knownZoneSizeOrSmallest(tag.m_128451_("zoneSize"));
   }

   private static int knownZoneSizeOrSmallest(int savedSize) {
      for (int size : ZONE_SIZES) {
         if (size == savedSize) {
            return savedSize;
         }
      }

      // Any value not in the table, such as 8, falls back to the smallest size, 5.
      return ZONE_SIZES[0];
   }

   public static List<AABB> activeZonesTouching(Level level, AABB area) {
      Set<SuppressorZoneBlockEntity> loaded = loadedIn(level);
      // With nothing loaded, an immutable empty list is returned without allocating.
      if (loaded.isEmpty()) {
         return List.of();
      } else {
         List<AABB> zones = new ArrayList<>();

         for (SuppressorZoneBlockEntity zoneBlock : loaded) {
            // Only demagnetizers that pass m_58901_ as false and report isSwitchedOn for
            // DemagnetizerBlock.DEACTIVATED contribute a zone.
            if (zoneBlock instanceof DemagnetizerTileEntity demagnetizer
               && !demagnetizer.m_58901_()
               && demagnetizer.isSwitchedOn(DemagnetizerBlock.DEACTIVATED)) {
               AABB zone = demagnetizer.getZone();
               // Zones that do not intersect the queried area are dropped, so callers test the
               // entity against fewer boxes.
               if (zone.m_82381_(area)) {
                  zones.add(zone);
               }
            }
         }

         return zones;
      }
   }

   public static boolean isInsideAny(Entity entity, List<AABB> zones) {
      for (AABB zone : zones) {
         // Only the entity's m_20182_ point is tested, not its box, so an entity whose box touches
         // a zone but whose point lies outside counts as outside.
         if (zone.m_82390_(entity.m_20182_())) {
            return true;
         }
      }

      return false;
   }

   public static boolean hasDemagnetizerAround(Entity entity) {
      return isInsideAny(entity, activeZonesTouching(entity.m_183503_(), entity.m_142469_()));
   }
}
