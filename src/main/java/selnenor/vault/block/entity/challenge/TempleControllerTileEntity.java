/*
 * Stores a temple challenge's setup and builds a manager from it on request. A saved watchers tag
 * selects TempleChallengeManager. Without one, LegacyTempleChallengeManager receives the positive
 * and negative action pools plus the proxy and spawn positions. Save writes every field and load
 * restores it, using null or an empty list for any missing key.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.temple.LegacyTempleChallengeManager;
import selnenor.vault.core.vault.challenge.temple.TempleChallengeManager;
import selnenor.vault.core.vault.challenge.temple.TempleWatchersConfig;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

public class TempleControllerTileEntity extends ChallengeControllerBlockEntity<ChallengeManager> {
   private static final String WATCHERS_KEY = "watchers";
   @Getter
   private BlockCuboid zone;
   @Getter
   @Setter
   private ChallengeAction<?> positivePool;
   @Getter
   @Setter
   private ChallengeAction<?> negativePool;
   @Getter
   private final List<BlockPos> proxyPositions = new ArrayList<>();
   @Getter
   private final List<BlockPos> spawnPositions = new ArrayList<>();
   /**
    * Null means no watchers compound was loaded, and that is what sends createManager down the
    * legacy path.
    */
   @Nullable
   private CompoundTag watchers;

   public TempleControllerTileEntity(BlockPos pos, BlockState state) {
      super(ModBlocks.TEMPLE_CONTROLLER_TILE_ENTITY, pos, state);
      this.setRenderer(4907624, 4445726, 3796299);
      this.zone = null;
   }

   @Override
   public ChallengeManager createManager() {
      if (this.watchers != null) {
         // A watchers tag that fails isCurrentShape still selects the newer manager, only with a
         // null config.
         TempleWatchersConfig config = TempleWatchersConfig.isCurrentShape(this.watchers)
            ? TempleWatchersConfig.readNbt(this.watchers)
            : null;
         return new TempleChallengeManager(this.uuid, this.f_58857_.m_46472_(), this.m_58899_(), this.zone, config);
      } else {
         LegacyTempleChallengeManager manager = new LegacyTempleChallengeManager(
            this.uuid, this.f_58857_.m_46472_(), this.m_58899_(), this.zone, this.positivePool, this.negativePool
         );
         // Positions are appended to whatever lists the manager already holds.
         manager.getProxyPositions().addAll(this.proxyPositions);
         manager.getSpawnPositions().addAll(this.spawnPositions);
         return manager;
      }
   }

   /**
    * Unlike the Lombok-generated pool setters, setting the zone also calls sendUpdates.
    */
   public void setZone(BlockCuboid zone) {
      this.zone = zone;
      this.sendUpdates();
   }

   @Override
   protected void m_183515_(CompoundTag nbt) {
      super.m_183515_(nbt);
      Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
      // A null pool writes no key, and load reads the missing key back as null.
      Adapters.CHALLENGE_ACTION.writeNbt(this.positivePool).ifPresent(tag -> nbt.m_128365_("positivePool", tag));
      Adapters.CHALLENGE_ACTION.writeNbt(this.negativePool).ifPresent(tag -> nbt.m_128365_("negativePool", tag));
      ListTag proxyPosTag = new ListTag();
      this.proxyPositions.forEach(p -> Adapters.BLOCK_POS.writeNbt(p).ifPresent(proxyPosTag::add));
      nbt.m_128365_("proxyPositions", proxyPosTag);
      ListTag spawnPosTag = new ListTag();
      this.spawnPositions.forEach(p -> Adapters.BLOCK_POS.writeNbt(p).ifPresent(spawnPosTag::add));
      nbt.m_128365_("spawnPositions", spawnPosTag);
      if (this.watchers != null) {
         nbt.m_128365_("watchers", this.watchers.m_6426_());
      }
   }

   @Override
   public void m_142466_(CompoundTag nbt) {
      super.m_142466_(nbt);
      this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
      this.positivePool = Adapters.CHALLENGE_ACTION.readNbt(nbt.m_128423_("positivePool")).orElse(null);
      this.negativePool = Adapters.CHALLENGE_ACTION.readNbt(nbt.m_128423_("negativePool")).orElse(null);
      this.proxyPositions.clear();
      // An absent or non-list key leaves the position list empty instead of failing the load.
      if (nbt.m_128423_("proxyPositions") instanceof ListTag proxyList) {
         for (Tag tag : proxyList) {
            Adapters.BLOCK_POS.readNbt(tag).ifPresent(this.proxyPositions::add);
         }
      }

      this.spawnPositions.clear();
      if (nbt.m_128423_("spawnPositions") instanceof ListTag spawnList) {
         for (Tag tag : spawnList) {
            Adapters.BLOCK_POS.readNbt(tag).ifPresent(this.spawnPositions::add);
         }
      }

      // Type 10 requires a compound, so a "watchers" key of any other type is dropped and later
      // managers take the legacy path.
      this.watchers = nbt.m_128425_("watchers", 10) ? nbt.m_128469_("watchers").m_6426_() : null;
   }
}
