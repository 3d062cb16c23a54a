/*
 * Holds the crystal data a vault portal was lit with and the game time at which that data was set
 * on the server side. Setting the data stamps the time, marks the entity changed and resends it to
 * clients. On each server tick the portal is closed once its vault ID no longer maps to an entry
 * in ServerVaults; otherwise the crystal data gets its onPortalTick callback. The value -1 means
 * "not ignited", both in memory and by leaving the NBT key out.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.VaultPortalClosing;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ServerVaults;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class VaultPortalTileEntity extends BlockEntity {
   private static final String IGNITED_AT_KEY = "IgnitedAt";
   private static final long NOT_IGNITED = -1L;
   private CrystalData data;

   /**
    * -1 until set; getIgnitedAtGameTime turns it into an empty OptionalLong.
    */
   private long ignitedAtGameTime = -1L;

   public VaultPortalTileEntity(BlockPos pos, BlockState state) {
      super(ModBlocks.VAULT_PORTAL_TILE_ENTITY, pos, state);
   }

   /**
    * Requires a non-null level.
    */
   public void sendUpdates() {
      this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
      this.f_58857_.m_46672_(this.f_58858_, this.m_58900_().m_60734_());
      this.m_6596_();
   }

   /**
    * Packets without a tag are ignored, so the current state is kept.
    */
   public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
      CompoundTag nbt = pkt.m_131708_();
      if (nbt != null) {
         this.m_142466_(nbt);
      }
   }

   public void onLoad() {
      super.onLoad();
      if (this.f_58857_ != null && this.f_58857_.f_46443_) {
         this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
      }
   }

   protected void m_183515_(@NotNull CompoundTag nbt) {
      super.m_183515_(nbt);
      Adapters.CRYSTAL.writeNbt(this.data).ifPresent(data -> nbt.m_128365_("Data", data));
      // The key is written only when ignited, so a load without it restores -1.
      if (this.ignitedAtGameTime != -1L) {
         nbt.m_128356_("IgnitedAt", this.ignitedAtGameTime);
      }
   }

   public void m_142466_(@NotNull CompoundTag nbt) {
      super.m_142466_(nbt);
      // When the adapter returns empty, data becomes null and getData is empty.
      this.data = Adapters.CRYSTAL.readNbt((CompoundTag)nbt.m_128423_("Data")).orElse(null);
      this.ignitedAtGameTime = nbt.m_128441_("IgnitedAt") ? nbt.m_128454_("IgnitedAt") : -1L;
   }

   public OptionalLong getIgnitedAtGameTime() {
      return this.ignitedAtGameTime == -1L ? OptionalLong.empty() : OptionalLong.of(this.ignitedAtGameTime);
   }

   @Nullable
   public UUID getVaultId() {
      return this.getData().map(crystal -> crystal.getProperties().getVaultId()).orElse(null);
   }

   public Optional<CrystalData> getData() {
      return Optional.ofNullable(this.data);
   }

   /**
    * The time is stamped only where f_46443_ is false, and on every call, so replacing the data
    * restarts the clock. Updates are sent only on that side as well.
    */
   public void setCrystalData(CrystalData data) {
      this.data = data;
      if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
         this.ignitedAtGameTime = this.f_58857_.m_46467_();
      }

      this.m_6596_();
      if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
         this.sendUpdates();
      }
   }

   public CompoundTag m_5995_() {
      return this.m_187482_();
   }

   public ClientboundBlockEntityDataPacket getUpdatePacket() {
      return ClientboundBlockEntityDataPacket.m_195640_(this);
   }

   /**
    * Where level.f_46443_ is set, the m_186460_ call with delay 1 repeats on every tick. On the
    * other side, a portal whose vault ID is set but has no entry in ServerVaults is closed and
    * returns before onPortalTick. A portal without data or without a vault ID is never closed
    * here.
    */
   public static void tick(Level level, BlockPos pos, BlockState state, VaultPortalTileEntity te) {
      if (level.f_46443_ && te.m_58904_() != null) {
         level.m_186460_(pos, te.m_58900_().m_60734_(), 1);
      }

      if (!level.f_46443_) {
         UUID vaultId = te.getVaultId();
         if (vaultId != null && ServerVaults.get(vaultId).isEmpty()) {
            VaultPortalClosing.closeQuietly(level, pos, vaultId);
            return;
         }
      }

      te.getData().ifPresent(data -> data.onPortalTick(level, pos, state));
   }

   public Packet m_183216_() {
      return this.getUpdatePacket();
   }
}
