/*
 * Builds the end-of-run map state from a vault and its stat collector. Discovered rooms and
 * tunnels are merged into VaultMapData, and each room gets a ring number from its distance to the
 * centre. When the vault world uses a grid generator with a classic infinite layout, the layout is
 * sampled cell by cell to find room cells that were never discovered. Those cells become fog
 * points, rotated by the same offset that roomPosition applies. All state is computed once in the
 * constructor, and the accessors only read it.
 */
package selnenor.vault.client.gui.screen.summary;

import selnenor.vault.client.map.GreedMapMarkers;
import selnenor.vault.client.map.VaultMapData;
import selnenor.vault.client.map.VaultMapData.Room;
import selnenor.vault.client.map.VaultMapRenderHelper;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.stat.DetailedRoomStat;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.ClassicCircleLayout;
import selnenor.vault.core.world.generator.layout.ClassicInfiniteLayout;
import selnenor.vault.core.world.generator.layout.ClassicPolygonLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout.PieceType;
import selnenor.vault.util.VectorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec2;

public final class EndScreenMapModel {
   private static final int OPEN_LAYOUT_MARGIN_ROOMS = 2;
   private final VaultMapData data;
   private final Direction facing;
   private final float rotationOffset;
   private final GreedMapMarkers greedMapMarkers;
   private final List<Vec2> fogRooms = new ArrayList<>();
   private final Map<Room, Integer> roomRings = new HashMap<>();
   private final int maxRing;
   private final int layoutRooms;
   private final int exploredRooms;

   public EndScreenMapModel(Vault vault, StatCollector stats) {
      // Tunnels are copied in after rooms, so a tunnel entry at the same position replaces the
      // room entry in the map handed to VaultMapData.
      Map<BlockPos, ResourceLocation> discovered = new HashMap<>(stats.getRoomsDiscovered());
      discovered.putAll(stats.getTunnelsDiscovered());
      DetailedRoomStat detailed = stats.getDetailedRoomsDiscovered();
      // A missing detailed stat gives empty completed and failed sets instead of null.
      Set<BlockPos> completed = detailed == null ? Collections.emptySet() : detailed.getCompletedPositions();
      Set<BlockPos> failed = detailed == null ? Collections.emptySet() : detailed.getFailedPositions();
      this.data = VaultMapData.build(discovered, completed, failed);
      this.facing = vault.getOptional(Vault.WORLD).map(world -> world.getOr(WorldManager.FACING, Direction.NORTH)).orElse(Direction.NORTH);
      this.rotationOffset = VaultMapRenderHelper.rotationOffset(this.facing);
      this.greedMapMarkers = GreedMapMarkers.of(vault);
      // Counts rooms only, without tunnels, and is the numerator of exploredPercent.
      this.exploredRooms = stats.getRoomsDiscovered().size();
      Optional<EndScreenMapModel.Grid> grid = gridOf(vault);
      // Without a usable grid, the ring maths falls back to a unit of 2.
      int unit = grid.map(EndScreenMapModel.Grid::unit).orElse(2);
      int ring = 0;

      for (Room room : this.data.getRooms()) {
         // The ring is the Manhattan distance of the relative offset, divided by 8 and by the
         // unit, then rounded; relative (48, -16) with unit 2 gives 64 / 8 / 2 = 4.
         int distance = Math.round((Math.abs(room.getRelativeX()) + Math.abs(room.getRelativeZ())) / 8.0F / unit);
         this.roomRings.put(room, distance);
         ring = Math.max(ring, distance);
      }

      this.maxRing = ring;
      // maxRing is already fixed here, so buildFog cannot change it; with no grid, layoutRooms is
      // 0 and fogRooms stays empty.
      this.layoutRooms = grid.map(found -> this.buildFog(vault, found)).orElse(0);
   }

   private static Optional<EndScreenMapModel.Grid> gridOf(Vault vault) {
      // Every filter must pass for a Grid to exist: a world with a facing, a GridGenerator, and a
      // ClassicInfiniteLayout that has a tunnel span.
      return vault.getOptional(Vault.WORLD)
         .filter(world -> world.has(WorldManager.FACING))
         .map(world -> world.get(WorldManager.GENERATOR))
         .filter(GridGenerator.class::isInstance)
         .map(GridGenerator.class::cast)
         .filter(generator -> generator.getLayout() instanceof ClassicInfiniteLayout layout && layout.has(ClassicInfiniteLayout.TUNNEL_SPAN))
         .map(
            generator -> {
               ClassicInfiniteLayout layout = (ClassicInfiniteLayout)generator.getLayout();
               // The unit is the tunnel span plus one, the step between neighbouring room cells; a
               // span of 1 gives a unit of 2.
               return new EndScreenMapModel.Grid(
                  layout, generator.get(GridGenerator.CELL_X), generator.get(GridGenerator.CELL_Z), layout.get(ClassicInfiniteLayout.TUNNEL_SPAN) + 1
               );
            }
         );
   }

   private int buildFog(Vault vault, EndScreenMapModel.Grid grid) {
      int unit = grid.unit();
      int reach = this.layoutReach(grid);
      // A non-negative reach means the layout has a known square extent from -reach to reach on
      // both axes.
      boolean bounded = reach >= 0;
      int minX = bounded ? -reach : Integer.MAX_VALUE;
      int maxX = bounded ? reach : Integer.MIN_VALUE;
      int minZ = minX;
      int maxZ = maxX;
      // Open layouts take the bounding box of the discovered room positions instead, widened by
      // two units on each side.
      if (!bounded) {
         for (Room room : this.data.getRooms()) {
            int x = room.getPos().m_123341_();
            int z = room.getPos().m_123343_();
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
         }

         // With no rooms the box stays inverted at MAX_VALUE and MIN_VALUE, so there is nothing to
         // scan.
         if (minX > maxX) {
            return 0;
         }

         int margin = 2 * unit;
         minX -= margin;
         maxX += margin;
         minZ -= margin;
         maxZ += margin;
      }

      Set<Long> explored = new HashSet<>();

      for (Room room : this.data.getRooms()) {
         explored.add(cellKey(room.getPos().m_123341_(), room.getPos().m_123343_()));
      }

      int rooms = 0;

      // floorDiv snaps the start down onto the unit grid, negatives included; minX -5 with unit 2
      // starts at -6, not -4.
      for (int x = Math.floorDiv(minX, unit) * unit; x <= maxX; x += unit) {
         for (int z = Math.floorDiv(minZ, unit) * unit; z <= maxZ; z += unit) {
            if (isRoom(vault, grid, x, z)) {
               rooms++;
               // Only layout room cells missing from the discovered set become fog.
               if (!explored.contains(cellKey(x, z))) {
                  this.fogRooms.add(this.rotated(x, z));
               }
            }
         }
      }

      // Open layouts still fill fogRooms but report 0, since their count covers only a box drawn
      // around what was seen.
      return bounded ? rooms : 0;
   }

   private int layoutReach(EndScreenMapModel.Grid grid) {
      // Circle is checked before polygon; the radius is in cells, so it is multiplied by the unit
      // to reach position coordinates.
      if (grid.layout() instanceof ClassicCircleLayout circle && circle.has(ClassicCircleLayout.RADIUS)) {
         return circle.get(ClassicCircleLayout.RADIUS) * grid.unit();
      }
      if (grid.layout() instanceof ClassicPolygonLayout polygon && polygon.has(ClassicPolygonLayout.VERTICES)) {
         var vertices = polygon.get(ClassicPolygonLayout.VERTICES);
         int reach = 0;

         for (int index = 0; index < vertices.size(); index++) {
            // The largest absolute vertex value serves as a square bound for the polygon.
            reach = Math.max(reach, Math.abs(vertices.get(index)));
         }

         return reach * grid.unit();
      }
      // -1 marks any other layout as unbounded.
      return -1;
   }

   private static boolean isRoom(Vault vault, EndScreenMapModel.Grid grid, int x, int z) {
      PieceType type = grid.layout().getType(vault, region(grid, x, z));
      // Start pieces count as rooms as well.
      return type == PieceType.ROOM || type.isStart();
   }

   private static RegionPos region(EndScreenMapModel.Grid grid, int x, int z) {
      return RegionPos.of(x, z, grid.cellX(), grid.cellZ());
   }

   private static long cellKey(int x, int z) {
      // x fills the high 32 bits and z is masked to the low 32, so a negative z does not
      // sign-extend over x; (1, -1) and (0, -1) stay distinct.
      return ((long)x << 32) | (z & 4294967295L);
   }

   private Vec2 rotated(int regionX, int regionZ) {
      // The offset from the map centre is scaled by 8, then turned by the same rotation offset
      // that roomPosition uses for rooms.
      return VectorHelper.rotateDegrees(new Vec2((regionX - this.data.getCenterX()) * 8.0F, (regionZ - this.data.getCenterZ()) * 8.0F), this.rotationOffset);
   }

   public Vec2 roomPosition(Room room) {
      return VectorHelper.rotateDegrees(new Vec2(room.getRelativeX(), room.getRelativeZ()), this.rotationOffset);
   }

   public int ringOf(Room room) {
      // Rooms not seen by the constructor get ring 0.
      return this.roomRings.getOrDefault(room, 0);
   }

   public VaultMapData data() {
      return this.data;
   }

   public Direction facing() {
      return this.facing;
   }

   public float rotationOffset() {
      return this.rotationOffset;
   }

   public List<Vec2> fogRooms() {
      return this.fogRooms;
   }

   public GreedMapMarkers greedMapMarkers() {
      return this.greedMapMarkers;
   }

   public int maxRing() {
      return this.maxRing;
   }

   public boolean knowsLayoutSize() {
      // False for open layouts and when no grid was found, since both leave layoutRooms at 0.
      return this.layoutRooms > 0;
   }

   public int layoutRooms() {
      return this.layoutRooms;
   }

   public int exploredRooms() {
      return this.exploredRooms;
   }

   public int exploredPercent() {
      // Rounded share of layout rooms explored: 12 of 40 gives 30; the result is 0 when the layout
      // size is unknown.
      return this.layoutRooms <= 0 ? 0 : Math.round(100.0F * this.exploredRooms / this.layoutRooms);
   }

   private record Grid(ClassicInfiniteLayout layout, int cellX, int cellZ, int unit) {
   }
}
