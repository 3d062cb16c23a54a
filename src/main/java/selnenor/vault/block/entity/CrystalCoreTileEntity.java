/*
 * Holds a crystal core block's state (a Look stage, a list of block states kept in orbit, and
 * cave-in mob entries) and writes it to and reads it from NBT tags. The mutators act only when
 * something actually changes: setLook goes through sync, while the orbit methods call m_6596_
 * directly. On load, if f_58857_ reports m_5776_ true and the loaded look differs from the current
 * one, the game time is stored in lookChangedAtGameTime. m_5995_ reuses the saved tag but removes
 * the mob and orbit lists, so it carries the look.
 */
package selnenor.vault.block.entity;

import selnenor.vault.core.vault.wave.SpawnerMob;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class CrystalCoreTileEntity extends BlockEntity {
   private static final String CAVE_IN_MOBS = "caveInMobs";
   private static final String LOOK = "look";
   private static final String ORBIT = "orbit";
   /**
    * Only the load path fills caveInMobs; no method here adds to it, and both getters return
    * read-only views rather than the lists themselves.
    */
   private final List<SpawnerMob> caveInMobs = new ArrayList<>();
   private final List<BlockState> orbit = new ArrayList<>();
   public static final long LOOK_NEVER_CHANGED = Long.MIN_VALUE;
   private CrystalCoreTileEntity.Look look = CrystalCoreTileEntity.Look.DORMANT;
   /**
    * Starts at Long.MIN_VALUE, the same value as LOOK_NEVER_CHANGED, so callers can tell that no
    * change has been recorded; only the load path overwrites it.
    */
   private long lookChangedAtGameTime = Long.MIN_VALUE;

   public CrystalCoreTileEntity(BlockPos pos, BlockState state) {
      super(ModBlocks.CRYSTAL_CORE_TILE_ENTITY, pos, state);
   }

   public List<SpawnerMob> getCaveInMobs() {
      return Collections.unmodifiableList(this.caveInMobs);
   }

   public CrystalCoreTileEntity.Look getLook() {
      return this.look;
   }

   public long getLookChangedAtGameTime() {
      return this.lookChangedAtGameTime;
   }

   public List<BlockState> getOrbit() {
      return Collections.unmodifiableList(this.orbit);
   }

   public void setLook(CrystalCoreTileEntity.Look look) {
      // Setting the current look again returns early, so sync and its m_7260_ call run only on a
      // real change; setLook never touches lookChangedAtGameTime.
      if (this.look != look) {
         this.look = look;
         this.sync();
      }
   }

   public void addToOrbit(List<BlockState> ores) {
      // An empty list adds nothing and skips m_6596_; duplicates are kept, since the orbit is a
      // plain list.
      if (!ores.isEmpty()) {
         this.orbit.addAll(ores);
         this.m_6596_();
      }
   }

   public void clearOrbit() {
      if (!this.orbit.isEmpty()) {
         this.orbit.clear();
         this.m_6596_();
      }
   }

   private void sync() {
      this.m_6596_();
      // m_7260_ runs only when a level is attached and m_5776_ is false, passing the same state as
      // both old and new.
      if (this.f_58857_ != null && !this.f_58857_.m_5776_()) {
         this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
      }
   }

   protected void m_183515_(CompoundTag nbt) {
      super.m_183515_(nbt);
      // An empty mob list writes no key at all, and load treats a missing key as an empty list, so
      // the round trip still gives an empty list.
      if (!this.caveInMobs.isEmpty()) {
         nbt.m_128365_("caveInMobs", SpawnerMob.writeAll(this.caveInMobs));
      }

      // The look is stored as its lower-case enum name, for example GREEN becomes "green"; load
      // upper-cases it with Locale.ROOT, so locale-specific case rules cannot change the name.
      nbt.m_128359_("look", this.look.name().toLowerCase(Locale.ROOT));
      ListTag orbitTag = new ListTag();
      this.orbit.forEach(ore -> orbitTag.add(NbtUtils.m_129202_(ore)));
      nbt.m_128365_("orbit", orbitTag);
   }

   public void m_142466_(CompoundTag nbt) {
      super.m_142466_(nbt);
      // Clearing first means a tag without the mob key leaves no stale entries from an earlier
      // load.
      this.caveInMobs.clear();
      if (nbt.m_128423_("caveInMobs") instanceof ListTag mobs) {
         this.caveInMobs.addAll(SpawnerMob.readAll(mobs));
      }

      // A missing look entry falls back to DORMANT.
      CrystalCoreTileEntity.Look loaded = nbt.m_128425_("look", 8)
         ? CrystalCoreTileEntity.Look.valueOf(nbt.m_128461_("look").toUpperCase(Locale.ROOT))
         : CrystalCoreTileEntity.Look.DORMANT;
      // This compares against the old look before the assignment below; if the two steps were
      // swapped, the time would never be recorded.
      if (this.f_58857_ != null && this.f_58857_.m_5776_() && loaded != this.look) {
         this.lookChangedAtGameTime = this.f_58857_.m_46467_();
      }

      this.look = loaded;
      // The orbit is rebuilt from scratch, and each list entry is cast to CompoundTag before it is
      // read back as a block state.
      this.orbit.clear();

      for (Tag ore : nbt.m_128437_("orbit", 10)) {
         this.orbit.add(NbtUtils.m_129241_((CompoundTag)ore));
      }
   }

   public CompoundTag m_5995_() {
      // Starts from m_187482_'s tag and drops the caveInMobs and orbit keys, so the result keeps
      // the look and whatever the superclass writes.
      CompoundTag nbt = this.m_187482_();
      nbt.m_128473_("caveInMobs");
      nbt.m_128473_("orbit");
      return nbt;
   }

   public Packet<ClientGamePacketListener> m_183216_() {
      return ClientboundBlockEntityDataPacket.m_195640_(this);
   }

   public AABB getRenderBoundingBox() {
      return new AABB(this.f_58858_);
   }

   public static enum Look {
      DORMANT(false),
      READY(true),
      GREEN(true),
      YELLOW(true),
      ORANGE(true),
      RED(true),
      SPENT(false);

      /**
       * True for READY through RED and false for DORMANT and SPENT, so only the two end stages
       * report no outline.
       */
      private final boolean outlined;

      private Look(boolean outlined) {
         this.outlined = outlined;
      }

      public boolean isOutlined() {
         return this.outlined;
      }
   }
}
