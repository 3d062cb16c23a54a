/*
 * Keeps a vault's portals as a list of records, each an axis-aligned box between two block
 * positions plus a set of tag identifiers, held in one data field that is saved to disk and synced
 * to the client. A portal is added either from an explicit box or by scanning a template's portal
 * tiles and taking their bounding box. Callers then read all portals or only those carrying a
 * given tag.
 */
package selnenor.vault.core.vault;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.data.key.registry.ISupplierKey;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;

import java.util.Collection;
import java.util.Iterator;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public abstract class PortalLogic extends DataObject<PortalLogic> implements ISupplierKey<PortalLogic> {
   public static final FieldRegistry FIELDS = new FieldRegistry();
   /**
    * The single stored field, registered from Version.v1_0 and flagged for both disk and client,
    * so the whole portal list travels as one compound.
    */
   public static final FieldKey<PortalData.List> DATA = FieldKey.of("data", PortalData.List.class)
      .with(Version.v1_0, CompoundAdapter.of(PortalData.List::new), DISK.all().or(CLIENT.all()))
      .register(FIELDS);

   public PortalLogic() {
      // Seeding an empty list here means get(DATA) is never null on a freshly built object, which
      // both addPortal and getPortals depend on.
      this.set(DATA, new PortalData.List());
   }

   @OnlyIn(Dist.CLIENT)
   public void initClient(Vault vault) {
   }

   public Stream<PortalData> getPortals() {
      return this.get(DATA).stream();
   }

   public Stream<PortalData> getPortals(ResourceLocation tag) {
      // A portal is kept when its tag set contains the tag, so a portal with several tags appears
      // under each of them.
      return this.get(DATA).stream().filter(d -> d.get(PortalData.TAGS).contains(tag));
   }

   public void addPortal(Template template, PlacementSettings settings, Collection<ResourceLocation> tags) {
      // The extremes start at opposite ends of the int range so the first tile sets all six; tiles
      // at (2, 5, 1) and (4, 3, 7) end with min (2, 3, 1) and max (4, 5, 7).
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int minZ = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;
      int maxZ = Integer.MIN_VALUE;
      // Only tiles the template reports under Template.VAULT_PORTALS for these settings count
      // toward the box.
      Iterator<PartialTile> it = template.getTiles(Template.VAULT_PORTALS, settings);

      while (it.hasNext()) {
         PartialTile tile = it.next();
         if (tile.getPos().m_123341_() < minX) {
            minX = tile.getPos().m_123341_();
         }

         if (tile.getPos().m_123342_() < minY) {
            minY = tile.getPos().m_123342_();
         }

         if (tile.getPos().m_123343_() < minZ) {
            minZ = tile.getPos().m_123343_();
         }

         if (tile.getPos().m_123341_() > maxX) {
            maxX = tile.getPos().m_123341_();
         }

         if (tile.getPos().m_123342_() > maxY) {
            maxY = tile.getPos().m_123342_();
         }

         if (tile.getPos().m_123343_() > maxZ) {
            maxZ = tile.getPos().m_123343_();
         }
      }

      this.addPortal(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ), tags);
   }

   public void addPortal(BlockPos min, BlockPos max, Collection<ResourceLocation> tags) {
      PortalData data = new PortalData().set(PortalData.MIN, min).set(PortalData.MAX, max);
      // The record is appended without checking for an existing portal with the same box, so
      // repeated calls add separate entries.
      data.get(PortalData.TAGS).addAll(tags);
      this.get(DATA).add(data);
   }
}
