/*
 * A stationary item entity that never ages out, floats without gravity and shows particles around
 * itself on the client. Two colors and a dropping-particles flag are synced from server to client.
 * Each client tick it builds a particle palette from the item and the first color through
 * FloatingItemLook and caches it until either of them changes. Pickup handling only plays a sound
 * and fires the floating-item pickup event on the server.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.client.particles.FloatingItemLook;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.init.ModEntities;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkHooks;

public class FloatingItemEntity extends ItemEntity {
   private static final EntityDataAccessor<Integer> COLOR1 = SynchedEntityData.m_135353_(
      FloatingItemEntity.class, EntityDataSerializers.f_135028_
   );
   private static final EntityDataAccessor<Integer> COLOR2 = SynchedEntityData.m_135353_(
      FloatingItemEntity.class, EntityDataSerializers.f_135028_
   );
   private static final EntityDataAccessor<Boolean> DROPPING_PARTICLES = SynchedEntityData.m_135353_(
      FloatingItemEntity.class, EntityDataSerializers.f_135035_
   );
   /**
    * Palette cache kept with the item and color it was built from, so it is rebuilt only when they
    * differ.
    */
   private int[] particleColors;
   private boolean particleShimmer;
   private ItemStack particleColorsItem;
   private int particleColorsSpawnerRgb;

   public FloatingItemEntity(EntityType<? extends ItemEntity> type, Level world) {
      super(type, world);
      // Every instance carries the PreventMagnetMovement tag from construction.
      this.m_20049_("PreventMagnetMovement");
   }

   public FloatingItemEntity(Level worldIn, double x, double y, double z) {
      this(ModEntities.FLOATING_ITEM, worldIn);
      this.m_6034_(x, y, z);
      // Random yaw in [0, 360) degrees.
      this.m_146922_(this.f_19796_.nextFloat() * 360.0F);
      this.m_20334_(this.f_19796_.nextDouble() * 0.2 - 0.1, 0.2, this.f_19796_.nextDouble() * 0.2 - 0.1);
   }

   public FloatingItemEntity(Level worldIn, double x, double y, double z, ItemStack stack) {
      this(worldIn, x, y, z);
      this.m_32045_(stack);
      // A max-value lifespan stops the item from expiring by age.
      this.lifespan = Integer.MAX_VALUE;
   }

   public static FloatingItemEntity create(Level world, BlockPos pos, ItemStack stack) {
      // Places the item at the center of the block, e.g. block (3, 64, -2) gives (3.5, 64.5,
      // -1.5).
      return new FloatingItemEntity(world, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
   }

   @Override
   protected void m_8097_() {
      super.m_8097_();
      // 16777215 is white in 24-bit RGB, the default for both colors.
      this.m_20088_().m_135372_(COLOR1, 16777215);
      this.m_20088_().m_135372_(COLOR2, 16777215);
      this.f_19804_.m_135372_(DROPPING_PARTICLES, false);
   }

   public FloatingItemEntity setColor(int color) {
      // A single color is written to both synced slots.
      this.setColor(color, color);
      return this;
   }

   public FloatingItemEntity setColor(int color1, int color2) {
      this.f_19804_.m_135381_(COLOR1, color1);
      this.f_19804_.m_135381_(COLOR2, color2);
      return this;
   }

   public void m_8119_() {
      // Velocity is cleared before the inherited tick, and the move override below does nothing,
      // so the item stays where it was placed.
      this.m_20256_(Vec3.f_82478_);
      super.m_8119_();
      if (this.m_6084_() && this.m_20193_().m_5776_()) {
         this.playEffects();
      }
   }

   public void m_6478_(MoverType type, Vec3 velocity) {
   }

   @OnlyIn(Dist.CLIENT)
   private void playEffects() {
      ItemStack item = this.m_32055_();
      // Only the first color drives particles; it is masked to its low 24 bits.
      int spawnerRgb = this.f_19804_.m_135370_(COLOR1) & 16777215;
      // The stack is compared by identity, so swapping in a new stack instance rebuilds the
      // palette even for the same item.
      if (this.particleColors == null || this.particleColorsItem != item || this.particleColorsSpawnerRgb != spawnerRgb) {
         this.particleColors = FloatingItemLook.paletteFor(item, spawnerRgb);
         this.particleShimmer = FloatingItemLook.shimmers(item);
         this.particleColorsItem = item;
         this.particleColorsSpawnerRgb = spawnerRgb;
      }

      FloatingItemLook.tick(
         (ClientLevel)this.f_19853_,
         this.m_20185_(),
         this.m_20186_() + this.m_20206_() / 4.0,
         this.m_20189_(),
         this.particleColors,
         this.particleShimmer,
         this.f_19797_,
         this.f_19804_.m_135370_(DROPPING_PARTICLES)
      );
   }

   public boolean m_20068_() {
      return true;
   }

   public Packet<?> m_5654_() {
      // A spawn packet built by the Forge network hooks is sent to clients instead of the
      // inherited one.
      return NetworkHooks.getEntitySpawningPacket(this);
   }

   public FloatingItemEntity setDroppingParticles(boolean droppingParticles) {
      this.f_19804_.m_135381_(DROPPING_PARTICLES, droppingParticles);
      return this;
   }

   public boolean isDroppingParticles() {
      return this.f_19804_.m_135370_(DROPPING_PARTICLES);
   }

   public void handlePickup(Player player) {
      // Does nothing for a null player or on the client.
      if (player == null || this.f_19853_.f_46443_) {
         return;
      }

      player.m_20193_()
         .m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12210_, SoundSource.PLAYERS, 0.6F, 1.0F);
      CommonEvents.FLOATING_ITEM_PICKUP.invoke(this, player);
   }
}
