/*
 * Sets up the server-side part of a memory-room challenge controller block. When a zone is set, it
 * collects every x/z cell of the zone at two fixed heights: one row for the cube and one for the
 * floor. On a later server tick it pairs shuffled floor cells with distinct colour/icon sigils,
 * then places each sigil in the world with a 5×5 border around it. Two flags, one for generated
 * and one for applied, keep those steps in order and are saved, so a reload neither rerolls nor
 * re-places a finished layout. createManager passes the zone, positions, sigils, actions and
 * memory time to a new challenge manager.
 */
package selnenor.vault.block.entity.challenge;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.VaultMod;
import selnenor.vault.block.SigilBlock;
import selnenor.vault.block.SigilBlock.SigilColor;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.memory.MemoryRoomChallengeManager;
import selnenor.vault.core.vault.challenge.memory.MemoryRoomChallengeManager.SigilData;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class MemoryRoomControllerTileEntity extends ChallengeControllerBlockEntity<MemoryRoomChallengeManager> {

   /**
    * Null until setZone or load supplies one; while it is null, both position lists stay empty and
    * no floor layout is generated.
    */
   @Getter
   private BlockCuboid zone;
   private final List<BlockPos> cubeBlockPositions;   // Level 13 positions
   private final List<BlockPos> floorBlockPositions;  // Level -2 positions (sigils on floor)
   private final List<SigilData> floorSigils;         // Generated floor sigils
   private final List<ChallengeAction<?>> successActions;
   private final List<ChallengeAction<?>> failureActions;
   /**
    * Both offsets are used directly as the y coordinate of stored positions, which are relative to
    * the controller. applyFloorLayout adds the controller position, so a controller at y 60 puts
    * the floor row at y 58.
    */
   private static final int CUBE_Y_OFFSET = 13;
   private static final int FLOOR_Y_OFFSET = -2;
   private int memoryTimeSeconds; // How long players have to memorize
   
   // Flag to track if floor layout has been generated
   private boolean floorLayoutGenerated;
   /**
    * Set only after the blocks are placed, and kept separate from floorLayoutGenerated so that a
    * saved layout that was rolled but not yet placed still gets placed after loading.
    */
   private boolean floorLayoutApplied;

   /**
    * Each call builds a new manager from the current configuration, including whatever floor
    * sigils the controller holds at that moment.
    */
   @Override
   public MemoryRoomChallengeManager createManager() {
      MemoryRoomChallengeManager challengeManager = new MemoryRoomChallengeManager(this.uuid, this.f_58857_.m_46472_(), this.m_58899_());
      challengeManager.setZone(this.zone);
      challengeManager.setCubeBlockPositions(this.cubeBlockPositions);
      challengeManager.setFloorBlockPositions(this.floorBlockPositions);
      challengeManager.setFloorSigils(this.floorSigils);
      challengeManager.addSuccessActions(this.successActions);
      challengeManager.addFailureActions(this.failureActions);
      challengeManager.setMemoryTimeSeconds(this.memoryTimeSeconds);
      return challengeManager;
   }

   public MemoryRoomControllerTileEntity(BlockPos pos, BlockState state) {
      super(ModBlocks.MEMORY_ROOM_CONTROLLER_TILE_ENTITY, pos, state);
      this.setRenderer(4886754, 4886754, 4886754);
      this.zone = null;
      this.cubeBlockPositions = new ArrayList<>();
      this.floorBlockPositions = new ArrayList<>();
      this.floorSigils = new ArrayList<>();
      this.successActions = new ArrayList<>();
      this.failureActions = new ArrayList<>();
      this.floorLayoutGenerated = false;
      this.floorLayoutApplied = false;
      this.memoryTimeSeconds = 8;
   }

   /**
    * A new zone invalidates everything derived from it: positions are recomputed, old sigils are
    * dropped and both flags are cleared, so the next server tick rolls and places a new layout.
    */
   public void setZone(BlockCuboid zone) {
      this.zone = zone;
      this.findCubeBlockPositions();  // Level 13 on cube
      this.findFloorBlockPositions(); // Level -2 on floor
      this.floorLayoutGenerated = false;
      this.floorLayoutApplied = false;
      this.floorSigils.clear();
      this.sendUpdates();
   }

   /**
    * Returns a copy, so callers cannot alter the controller's own list; getFloorBlockPositions
    * does the same.
    */
   public List<BlockPos> getCubeBlockPositions() {
      return new ArrayList<>(this.cubeBlockPositions);
   }

   public List<BlockPos> getFloorBlockPositions() {
      return new ArrayList<>(this.floorBlockPositions);
   }

   /**
    * Collects cells of the zone's x/z range at y 13 in x-major, then z order, keeping only those
    * the zone contains. If 13 lies outside the zone's y range, the list ends up empty. A 5×5 x/z
    * range whose cells are all accepted gives 25 positions.
    */
   private void findCubeBlockPositions() {
      this.cubeBlockPositions.clear();
      if (this.zone == null) {
         return;
      }

      BlockPos min = this.zone.getMin();
      BlockPos max = this.zone.getMax();

      // Cube positions sit at level CUBE_Y_OFFSET (13)
      for (int x = min.m_123341_(); x <= max.m_123341_(); x++) {
         for (int z = min.m_123343_(); z <= max.m_123343_(); z++) {
            BlockPos relativePos = new BlockPos(x, CUBE_Y_OFFSET, z);
            if (this.zone.contains(relativePos)) {
               this.cubeBlockPositions.add(relativePos);
            }
         }
      }
   }

   /**
    * Same scan as findCubeBlockPositions but at y -2; these cells are the candidate sigil centres.
    */
   private void findFloorBlockPositions() {
      this.floorBlockPositions.clear();
      if (this.zone == null) {
         return;
      }

      BlockPos min = this.zone.getMin();
      BlockPos max = this.zone.getMax();

      // Floor sigil positions sit at level FLOOR_Y_OFFSET (-2)
      for (int x = min.m_123341_(); x <= max.m_123341_(); x++) {
         for (int z = min.m_123343_(); z <= max.m_123343_(); z++) {
            BlockPos relativePos = new BlockPos(x, FLOOR_Y_OFFSET, z);
            if (this.zone.contains(relativePos)) {
               this.floorBlockPositions.add(relativePos);
            }
         }
      }
   }

   @Override
   public void onTick(Level world, BlockPos pos, BlockState state) {
      // Layout work runs only on the server. Generation and placement can both happen in one tick,
      // because generateFloorSigils sets the flag that the second check reads.
      if (!world.m_5776_() && world instanceof ServerLevel serverWorld) {
         // Generate floor sigil layout if needed
         if (!this.floorLayoutGenerated && !this.floorBlockPositions.isEmpty()) {
            this.generateFloorSigils(serverWorld);
         }

         // Apply the sigil layout to the world
         if (this.floorLayoutGenerated && !this.floorLayoutApplied) {
            this.applyFloorLayout(serverWorld);
         }
      }

      // The superclass tick runs on both sides, after the layout steps.
      super.onTick(world, pos, state);
   }

   /**
    * Builds a pool of every colour paired with icons 1 to 15, so no two entries repeat. It
    * shuffles the pool and a copy of the floor cells with the level's random, then pairs them
    * index by index. Icons start at 1, which keeps centres distinct from the icon 0 that borders
    * use.
    */
   private void generateFloorSigils(ServerLevel world) {
      this.floorSigils.clear();
      Random random = world.m_5822_();

      List<Pair<SigilColor, Integer>> sigils = new ArrayList<>();
      for (SigilColor color : SigilColor.values()) {
         for (int icon = 1; icon <= 15; icon++) {
            sigils.add(Pair.of(color, icon));
         }
      }
      Collections.shuffle(sigils, random);

      List<BlockPos> floorPositions = new ArrayList<>(this.floorBlockPositions);
      Collections.shuffle(floorPositions, random);

      // With 40 floor cells and a pool of 30 entries, only 30 sigils are made and a warning is
      // logged. With 10 cells, the first 10 shuffled pool entries are used.
      int sigilCount = Math.min(floorPositions.size(), sigils.size());
      if (floorPositions.size() > sigils.size()) {
         VaultMod.LOGGER.warn("Memory Room requested {} floor sigils but only {} unique combinations are available; truncating list.",
               floorPositions.size(), sigils.size());
      }

      for (int i = 0; i < sigilCount; i++) {
         Pair<SigilColor, Integer> sigil = sigils.get(i);
         BlockPos floorPos = floorPositions.get(i);
         this.floorSigils.add(new SigilData(
               floorPos,
               sigil.getFirst(),
               sigil.getSecond(),
               SigilData.Placement.FLOOR
         ));
      }

      // Clearing the applied flag makes the new layout get placed on the next check, and the dirty
      // mark persists both the sigils and the flags.
      this.floorLayoutGenerated = true;
      this.floorLayoutApplied = false;
      this.m_6596_();
   }

   /**
    * Places each sigil's centre at the controller position plus its relative position, then fills
    * the surrounding 5×5 square with 24 icon-0 blocks of the same colour. For a controller at
    * (100,60,200) and a sigil at (3,-2,4), the centre is (103,58,204) and the border covers x
    * 101–105, z 202–206.
    */
   private void applyFloorLayout(ServerLevel world) {
      // With no sigils this returns without setting floorLayoutApplied, so every later server tick
      // calls it again.
      if (this.floorSigils.isEmpty()) {
         return;
      }

      // Centres are collected first so that no border can overwrite another sigil's centre,
      // whatever order the sigils are placed in.
      Set<BlockPos> centers = this.floorSigils
            .stream()
            .map(data -> this.f_58858_.m_141952_(data.position))
            .collect(Collectors.toSet());

      List<BlockPos> changedBlocks = new ArrayList<>();

      for (SigilData sigil : this.floorSigils) {
         BlockPos centerPos = this.f_58858_.m_141952_(sigil.position);
         BlockState centerState = ModBlocks.SIGIL_BLOCK.m_49966_()
               .m_61124_(SigilBlock.COLOUR, sigil.getColor())
               .m_61124_(SigilBlock.ICON, sigil.getIcon());
         world.m_46597_(centerPos, centerState);
         changedBlocks.add(centerPos);

         BlockState borderState = ModBlocks.SIGIL_BLOCK.m_49966_()
               .m_61124_(SigilBlock.COLOUR, sigil.getColor())
               .m_61124_(SigilBlock.ICON, 0);

         // Where two squares overlap, the sigil placed later sets the colour of the shared border
         // cells.
         for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
               if (dx == 0 && dz == 0) {
                  continue;
               }
               BlockPos borderPos = centerPos.m_142082_(dx, 0, dz);
               if (centers.contains(borderPos)) {
                  continue; // keep neighbouring sigils intact
               }
               world.m_46597_(borderPos, borderState);
               changedBlocks.add(borderPos);
            }
         }
      }

      // Every touched position goes to the manager's block-update helper in one call, including
      // duplicates where squares overlap.
      MemoryRoomChallengeManager.sendBlockUpdates(world, changedBlocks);

      // Marked applied only after all blocks are set. The final call with flag 3 notifies
      // neighbours and clients about the controller's own block.
      this.floorLayoutApplied = true;
      this.m_6596_();
      world.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
   }

   /**
    * Sigils are stored as position, colour name and icon rather than recomputed, so a reload keeps
    * the same layout.
    */
   @Override
   protected void m_183515_(CompoundTag nbt) {
      super.m_183515_(nbt);
      // When the adapter yields nothing the key is left out, and load then reads the zone as null.
      Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));

      ListTag cubePositions = new ListTag();
      for (BlockPos pos : this.cubeBlockPositions) {
         Adapters.BLOCK_POS.writeNbt(pos).ifPresent(cubePositions::add);
      }
      nbt.m_128365_("cubePositions", cubePositions);

      ListTag floorPositions = new ListTag();
      for (BlockPos pos : this.floorBlockPositions) {
         Adapters.BLOCK_POS.writeNbt(pos).ifPresent(floorPositions::add);
      }
      nbt.m_128365_("floorPositions", floorPositions);

      ListTag floorSigilsTag = new ListTag();
      for (SigilData sigil : this.floorSigils) {
         CompoundTag sigilTag = new CompoundTag();
         Adapters.BLOCK_POS.writeNbt(sigil.position).ifPresent(tag -> sigilTag.m_128365_("pos", tag));
         // Colour is saved by its serialized name and mapped back through SigilBlock.byName on
         // load.
         sigilTag.m_128359_("color", sigil.getColor().m_7912_());
         sigilTag.m_128405_("icon", sigil.getIcon());
         floorSigilsTag.add(sigilTag);
      }
      nbt.m_128365_("floorSigils", floorSigilsTag);

      nbt.m_128379_("floorLayoutGenerated", this.floorLayoutGenerated);
      nbt.m_128379_("floorLayoutApplied", this.floorLayoutApplied);
      ACTIONS.writeNbt(this.successActions.toArray(ChallengeAction[]::new)).ifPresent(tag -> nbt.m_128365_("successActions", tag));
      ACTIONS.writeNbt(this.failureActions.toArray(ChallengeAction[]::new)).ifPresent(tag -> nbt.m_128365_("failureActions", tag));
      Adapters.INT.writeNbt(this.memoryTimeSeconds).ifPresent(tag -> nbt.m_128365_("memoryTimeSeconds", tag));
   }

   @Override
   public void m_142466_(CompoundTag nbt) {
      super.m_142466_(nbt);
      this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);

      // Each list is cleared before reading, so a load replaces the current state instead of
      // appending to it. A missing or non-list tag leaves the list empty.
      this.cubeBlockPositions.clear();
      if (nbt.m_128423_("cubePositions") instanceof ListTag cubePositions) {
         for (Tag tag : cubePositions) {
            Adapters.BLOCK_POS.readNbt(tag).ifPresent(this.cubeBlockPositions::add);
         }
      }

      this.floorBlockPositions.clear();
      if (nbt.m_128423_("floorPositions") instanceof ListTag floorPositions) {
         for (Tag tag : floorPositions) {
            Adapters.BLOCK_POS.readNbt(tag).ifPresent(this.floorBlockPositions::add);
         }
      }

      this.floorSigils.clear();
      if (nbt.m_128423_("floorSigils") instanceof ListTag sigilsTag) {
         for (Tag tag : sigilsTag) {
            if (tag instanceof CompoundTag sigilTag) {
               // A sigil whose position cannot be read is dropped. An unknown colour name falls
               // back to AQUA, and a missing icon reads as 0.
               Adapters.BLOCK_POS.readNbt(sigilTag.m_128423_("pos")).ifPresent(pos -> {
                  String colorName = sigilTag.m_128461_("color");
                  int icon = sigilTag.m_128451_("icon");
                  SigilColor color = SigilBlock.byName(colorName).orElse(SigilColor.AQUA);
                  this.floorSigils.add(new SigilData(pos, color, icon, SigilData.Placement.FLOOR));
               });
            }
         }
      }

      // Missing flags read as false, so a tag without them regenerates and re-places the floor on
      // the next server tick, provided floor positions exist.
      this.floorLayoutGenerated = nbt.m_128471_("floorLayoutGenerated");
      this.floorLayoutApplied = nbt.m_128471_("floorLayoutApplied");
      this.successActions.clear();
      this.failureActions.clear();
      ACTIONS.readNbt(nbt.m_128423_("successActions")).ifPresent(actions -> this.successActions.addAll(Arrays.asList(actions)));
      ACTIONS.readNbt(nbt.m_128423_("failureActions")).ifPresent(actions -> this.failureActions.addAll(Arrays.asList(actions)));
      // A tag without memoryTimeSeconds loads the same default the constructor sets.
      this.memoryTimeSeconds = Adapters.INT.readNbt(nbt.m_128423_("memoryTimeSeconds")).orElse(8); // Default 8 seconds
   }

   /**
    * Adapter that writes and reads whole arrays of challenge actions, used for both the success
    * and failure lists.
    */
   public static ArrayAdapter<ChallengeAction<?>> ACTIONS = Adapters.ofArray(ChallengeAction[]::new, Adapters.CHALLENGE_ACTION);
}
