/*
 * Records which room template fills each grid region of a vault, split into six maps by room
 * category, each saved to disk and synced to the client. On the server, initServer walks every
 * region within the vault radius, asks DiscoveredRoomStat which room it holds, and files the
 * template id in the map chosen from the template path. getTypeAt then answers which category a
 * region belongs to by checking the maps in enum order. The maps are backed by ConcurrentHashMap.
 */
package selnenor.vault.core.vault;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.adapter.vault.DirectAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class RoomCache extends DataObject<RoomCache> {
   public static final FieldRegistry FIELDS = new FieldRegistry();
   /**
    * All six fields share version v1_42 and the same adapter; a region lands in just one of them,
    * the map picked by RoomType.ofTemplate for its template id.
    */
   public static final FieldKey<RoomCache.RoomMap> COMMON = FieldKey.of("common_rooms", RoomCache.RoomMap.class)
      .with(Version.v1_42, CompoundAdapter.of(RoomCache.RoomMap::new), DISK.all().or(CLIENT.all()))
      .register(FIELDS);
   public static final FieldKey<RoomCache.RoomMap> CHALLENGE = FieldKey.of("challenge_rooms", RoomCache.RoomMap.class)
      .with(Version.v1_42, CompoundAdapter.of(RoomCache.RoomMap::new), DISK.all().or(CLIENT.all()))
      .register(FIELDS);
   public static final FieldKey<RoomCache.RoomMap> OMEGA = FieldKey.of("omega_rooms", RoomCache.RoomMap.class)
      .with(Version.v1_42, CompoundAdapter.of(RoomCache.RoomMap::new), DISK.all().or(CLIENT.all()))
      .register(FIELDS);
   public static final FieldKey<RoomCache.RoomMap> ORE = FieldKey.of("ore_rooms", RoomCache.RoomMap.class)
      .with(Version.v1_42, CompoundAdapter.of(RoomCache.RoomMap::new), DISK.all().or(CLIENT.all()))
      .register(FIELDS);
   public static final FieldKey<RoomCache.RoomMap> SPECIAL = FieldKey.of("special_rooms", RoomCache.RoomMap.class)
      .with(Version.v1_42, CompoundAdapter.of(RoomCache.RoomMap::new), DISK.all().or(CLIENT.all()))
      .register(FIELDS);
   public static final FieldKey<RoomCache.RoomMap> RAW = FieldKey.of("raw_rooms", RoomCache.RoomMap.class)
      .with(Version.v1_42, CompoundAdapter.of(RoomCache.RoomMap::new), DISK.all().or(CLIENT.all()))
      .register(FIELDS);

   /**
    * Seeding all six maps keeps get(RoomType) from ever returning null for a freshly built cache.
    */
   public RoomCache() {
      this.set(COMMON, new RoomCache.RoomMap());
      this.set(CHALLENGE, new RoomCache.RoomMap());
      this.set(OMEGA, new RoomCache.RoomMap());
      this.set(ORE, new RoomCache.RoomMap());
      this.set(SPECIAL, new RoomCache.RoomMap());
      this.set(RAW, new RoomCache.RoomMap());
   }

   @Override
   public FieldRegistry getFields() {
      return FIELDS;
   }

   public void initServer(VirtualWorld world, Vault vault) {
      // Cake vaults, non-grid generators and layouts that are not VaultGridLayout leave every map
      // empty, so getTypeAt then returns null for all regions.
      if (!VaultUtils.isCakeVault(vault)) {
         if (vault.get(Vault.WORLD).get(WorldManager.GENERATOR) instanceof GridGenerator gridGenerator) {
            if (gridGenerator.get(GridGenerator.LAYOUT) instanceof VaultGridLayout layout) {
               int cellX = gridGenerator.get(GridGenerator.CELL_X);
               int cellZ = gridGenerator.get(GridGenerator.CELL_Z);
               int radius = VaultUtils.getVaultRadius(layout, vault);

               // Covers a square of (2r+1)² regions centred on 0; a radius of 2 visits x and z
               // from -2 to 2, 25 regions in all.
               for (int x = -radius; x <= radius; x++) {
                  for (int z = -radius; z <= radius; z++) {
                     RegionPos region = RegionPos.of(x, z, cellX, cellZ);
                     Optional<DiscoveredRoomStat.RoomDiscovery> discovery = DiscoveredRoomStat.resolveRoom(vault, gridGenerator, layout, region);
                     // Regions with no resolved room get no entry in any map.
                     if (!discovery.isEmpty()) {
                        ResourceLocation id = discovery.get().id();
                        // put replaces any id already stored for this region in that map; nothing
                        // is cleared first, so a second call adds to or overwrites what is there.
                        this.getMapFor(id).put(region, id);
                     }
                  }
               }
            }
         }
      }
   }

   public RoomCache.RoomType getTypeAt(RegionPos position) {
      // Maps are checked in enum declaration order and the first one holding the region wins; null
      // means the region is in none of them.
      for (RoomCache.RoomType type : RoomCache.RoomType.values()) {
         if (this.get(type).containsKey(position)) {
            return type;
         }
      }

      return null;
   }

   public void releaseServer() {
      // Detaches this cache from the TEMPLATE_GENERATION event.
      CommonEvents.TEMPLATE_GENERATION.release(this);
   }

   private RoomCache.RoomMap getMapFor(ResourceLocation id) {
      return this.get(RoomCache.RoomType.ofTemplate(id));
   }

   public RoomCache.RoomMap get(RoomCache.RoomType type) {
      // The switch covers every enum constant, each returning the field of the same name.
      return switch (type) {
         case COMMON -> this.get(COMMON);
         case CHALLENGE -> this.get(CHALLENGE);
         case OMEGA -> this.get(OMEGA);
         case ORE -> this.get(ORE);
         case SPECIAL -> this.get(SPECIAL);
         case RAW -> this.get(RAW);
      };
   }

   public static enum RoomType {
      COMMON,
      CHALLENGE,
      OMEGA,
      ORE,
      SPECIAL,
      RAW;

      /**
       * Tests substrings of the path in a fixed order and the first match wins, so
       * "rooms/challenge/ore1" is CHALLENGE even though it also contains "/ore"; a path with none
       * of the five markers is COMMON.
       */
      public static RoomCache.RoomType ofTemplate(ResourceLocation templateId) {
         String path = templateId.m_135815_();
         if (path.contains("/challenge")) {
            return CHALLENGE;
         } else if (path.contains("/omega")) {
            return OMEGA;
         } else if (path.contains("/ore")) {
            return ORE;
         } else if (path.contains("/special")) {
            return SPECIAL;
         } else {
            return path.contains("/raw") ? RAW : COMMON;
         }
      }
   }

   /**
    * Maps region positions to template ids; keys and values are each written with their own
    * adapter.
    */
   public static class RoomMap extends DataMap<RoomCache.RoomMap, RegionPos, ResourceLocation> {
      public RoomMap() {
         super(
            new ConcurrentHashMap<>(),
            new DirectAdapter<>(
               (v, b, c) -> {
                  // A null key still writes four ints so every key record has the same width; it
                  // reads back as RegionPos.of(0, 0, 0, 0), not null.
                  if (v == null) {
                     b.writeInt(0);
                     b.writeInt(0);
                     b.writeInt(0);
                     b.writeInt(0);
                  } else {
                     // The reader passes its four reads to RegionPos.of in argument order, which
                     // Java evaluates left to right, so the write order here must match that
                     // parameter order.
                     b.writeInt(v.m_123341_());
                     b.writeInt(v.m_123343_());
                     b.writeInt(v.getSizeX());
                     b.writeInt(v.getSizeZ());
                  }
               },
               (b, c) -> Optional.of(RegionPos.of(b.readInt(), b.readInt(), b.readInt(), b.readInt()))
            ),
            new DirectAdapter<>((v, b, c) -> b.writeIdentifier(v != null ? v : VaultMod.id("empty")), (b, c) -> Optional.of(b.readIdentifier()))
         );
      }
   }
}
