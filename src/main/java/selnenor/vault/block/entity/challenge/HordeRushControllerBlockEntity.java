/*
 * Stores the settings of one horde rush challenge (a zone cuboid, a spawn count, a spawn radius
 * and a spawning phase duration), saves and reloads them through NBT, and copies them into a new
 * HordeRushChallengeManager whenever createManager is called. Each setter clamps its value where
 * needed and then calls the inherited sendUpdates.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.challenge.horderush.HordeRushChallengeManager;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class HordeRushControllerBlockEntity extends ChallengeControllerBlockEntity<HordeRushChallengeManager> {
   private BlockCuboid zone;
   private int spawnCount;
   private int spawnRadius;
   private int spawningPhaseDuration;
   public HordeRushControllerBlockEntity(BlockPos pos, BlockState state) {
      super(ModBlocks.HORDERUSH_CONTROLLER_TILE_ENTITY, pos, state);
      this.setRenderer(16729156, 16737894, 16746632);
   }

   public HordeRushChallengeManager createManager() {
      // The manager only gets a snapshot, because each setting is passed in here once. A later
      // setter call changes the next manager built, not one that has already been returned.
      HordeRushChallengeManager manager = new HordeRushChallengeManager(this.uuid, this.f_58857_.m_46472_(), this.m_58899_());
      manager.setZone(this.zone);
      manager.setSpawnCount(this.spawnCount);
      manager.setSpawnRadius(this.spawnRadius);
      manager.setSpawningPhaseDuration(this.spawningPhaseDuration);
      return manager;
   }

   public void setZone(BlockCuboid zone) {
      this.zone = zone;
      this.sendUpdates();
   }

   public void setSpawnCount(int spawnCount) {
      // Clamped to at least 1, so a request of 0 or -5 is stored as 1.
      this.spawnCount = Math.max(1, spawnCount);
      this.sendUpdates();
   }

   public void setSpawnRadius(int spawnRadius) {
      this.spawnRadius = Math.max(1, spawnRadius);
      this.sendUpdates();
   }

   public void setSpawningPhaseDuration(int spawningPhaseDuration) {
      // The floor here is 20: a request of 5 is stored as 20, while 1200 is kept as is.
      this.spawningPhaseDuration = Math.max(20, spawningPhaseDuration);
      this.sendUpdates();
   }

   protected void m_183515_(CompoundTag nbt) {
      super.m_183515_(nbt);
      Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent((value) -> {
         nbt.m_128365_("zone", value);
      });
      Adapters.INT.writeNbt(this.spawnCount).ifPresent((value) -> {
         nbt.m_128365_("spawnCount", value);
      });
      Adapters.INT.writeNbt(this.spawnRadius).ifPresent((value) -> {
         nbt.m_128365_("spawnRadius", value);
      });
      Adapters.INT.writeNbt(this.spawningPhaseDuration).ifPresent((value) -> {
         nbt.m_128365_("spawningPhaseDuration", value);
      });
   }

   public void m_142466_(CompoundTag nbt) {
      super.m_142466_(nbt);
      // If an entry is absent, zone is left null and the others fall back to 20 spawns, radius 10
      // and duration 1200. Loaded values bypass the setters, so the clamps are not applied again.
      this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
      this.spawnCount = Adapters.INT.readNbt(nbt.m_128423_("spawnCount")).orElse(20);
      this.spawnRadius = Adapters.INT.readNbt(nbt.m_128423_("spawnRadius")).orElse(10);
      this.spawningPhaseDuration = Adapters.INT.readNbt(nbt.m_128423_("spawningPhaseDuration")).orElse(1200);
   }
}
