/*
 * A stationary mob bound to the RoyaleDrafterControllerTileEntity at the block position in
 * TOMMY_POS, acting as the clickable front for that controller. On the side where m_5776_ is
 * false, each m_8119_ call checks isValid and discards the entity once the area is unloaded, it
 * has moved away from the block, or the controller no longer names this entity's id as monitored.
 * Interacting as a ServerPlayer registers the player with the controller and opens a Royale Draft
 * menu, writing that player's presets, trinket presets, loot and the controller position into the
 * menu's extra data.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.block.entity.RoyaleDrafterControllerTileEntity;
import selnenor.vault.container.RoyaleDraftContainer;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class TommyEntity extends Mob {
   private static final EntityDataAccessor<BlockPos> TOMMY_POS;

   public TommyEntity(EntityType<? extends Mob> type, Level world) {
      super(type, world);
      this.m_20331_(true);
      this.m_20242_(true);
   }

   protected void m_8097_() {
      super.m_8097_();
      // Stays at BlockPos.f_121853_ until setTommyPos is called, so isValid checks that position
      // for a freshly made entity.
      this.f_19804_.m_135372_(TOMMY_POS, BlockPos.f_121853_);
   }

   protected void m_8099_() {
      super.m_8099_();
      // Fresh selectors drop any goals the superclass added, leaving only the two look goals
      // below.
      this.f_21345_ = new GoalSelector(this.f_19853_.m_46658_());
      this.f_21346_ = new GoalSelector(this.f_19853_.m_46658_());
      this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
      this.f_21345_.m_25352_(10, new RandomLookAroundGoal(this));
   }

   public void setTommyPos(BlockPos pos) {
      this.f_19804_.m_135381_(TOMMY_POS, pos);
   }

   public BlockPos getTommyPos() {
      return this.f_19804_.m_135370_(TOMMY_POS);
   }

   public void m_8119_() {
      super.m_8119_();
      this.m_21455_(true, false);
      if (!this.f_19853_.m_5776_()) {
         if (!this.isValid()) {
            this.m_142687_(Entity.RemovalReason.DISCARDED);
         }

      }
   }

   public boolean isValid() {
      if (!this.f_19853_.isAreaLoaded(this.getTommyPos(), 1)) {
         return false;
      } else if (this.m_20238_(Vec3.m_82512_(this.getTommyPos())) > 4.0) {
         return false;
      } else {
         BlockEntity te = this.f_19853_.m_7702_(this.getTommyPos());
         if (!(te instanceof RoyaleDrafterControllerTileEntity)) {
            return false;
         } else {
            // Only the entity whose id the controller monitors stays; another copy pointing at the
            // same block is discarded.
            return ((RoyaleDrafterControllerTileEntity)te).getMonitoredEntityId() == this.m_142049_();
         }
      }
   }

   @Nullable
   public RoyaleDrafterControllerTileEntity getControllerTile() {
      return (RoyaleDrafterControllerTileEntity)this.f_19853_.m_7702_(this.getTommyPos());
   }

   protected InteractionResult m_6071_(Player player, InteractionHand hand) {
      // Non-server players skip straight to the final return.
      if (player instanceof ServerPlayer) {
         RoyaleDrafterControllerTileEntity te = this.getControllerTile();
         if (te == null) {
            return InteractionResult.FAIL;
         } else {
            // The player is registered first so a newcomer can get a tab; a tab of -1 means none,
            // and the menu is not opened.
            te.generatePlayerIfNotExists(player);
            if (te.getTab(player.m_142081_()) == -1) {
               return InteractionResult.FAIL;
            } else {
               NetworkHooks.openGui((ServerPlayer)player, new MenuProvider() {
                  public Component m_5446_() {
                     return new TextComponent("Royale Draft");
                  }

                  @Nullable
                  public AbstractContainerMenu m_7208_(int windowId, Inventory playerInventory, Player player) {
                     // The server-side container is built from the same per-player getters that
                     // feed the buffer below.
                     return new RoyaleDraftContainer(windowId, playerInventory, TommyEntity.this.m_142049_(), te.getPresets(player.m_142081_()), te.getBlueTrinketPresets(player.m_142081_()), te.getRedTrinketPresets(player.m_142081_()), te.getLoot(player.m_142081_()), te.m_58899_());
                  }
               }, (Consumer<FriendlyByteBuf>)((buf) -> {
                  // This order is the data layout: entity id, preset keys, each preset, blue
                  // trinkets, red trinkets, loot, then the controller position; reordering breaks
                  // anything that decodes it.
                  buf.writeInt(this.m_142049_());
                  // The key set is written once as a collection and each key is written again with
                  // its string-to-int map; two presets give two strings, then two key-and-map
                  // pairs.
                  buf.m_178352_(te.getPresets(player.m_142081_()).keySet(), FriendlyByteBuf::m_130070_);
                  te.getPresets(player.m_142081_()).forEach((key, value) -> {
                     buf.m_130070_(key);
                     buf.m_178355_(value, FriendlyByteBuf::m_130070_, FriendlyByteBuf::writeInt);
                  });
                  buf.m_178352_(te.getBlueTrinketPresets(player.m_142081_()), FriendlyByteBuf::m_130085_);
                  buf.m_178352_(te.getRedTrinketPresets(player.m_142081_()), FriendlyByteBuf::m_130085_);
                  // Loot is a collection of collections, each inner one written with its own
                  // count.
                  buf.m_178352_(te.getLoot(player.m_142081_()), (buffer, loot) -> {
                     buffer.m_178352_(loot, FriendlyByteBuf::m_130055_);
                  });
                  buf.m_130064_(te.m_58899_());
               }));
            }
         }
      }
      return InteractionResult.m_19078_(this.f_19853_.f_46443_);
   }

   /**
    * Always returns false, whatever the distance passed in.
    */
   public boolean m_6785_(double distanceToClosestPlayer) {
      return false;
   }

   static {
      TOMMY_POS = SynchedEntityData.m_135353_(TommyEntity.class, EntityDataSerializers.f_135038_);
   }
}
