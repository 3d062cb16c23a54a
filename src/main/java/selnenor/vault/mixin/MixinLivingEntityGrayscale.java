/*
 * Adds a synced boolean grayscale flag to every LivingEntity and exposes it through IGrayscale.
 * The flag is registered in defineSynchedData with a default of false. It is written to save data
 * only when it is true, and restored only when the saved tag is true. Both hooks run at TAIL, so
 * the key is added after the vanilla save data has been handled.
 */
package selnenor.vault.mixin;

import selnenor.vault.entity.IGrayscale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({LivingEntity.class})
public abstract class MixinLivingEntityGrayscale extends Entity implements IGrayscale {
   @Unique
   private static final EntityDataAccessor<Boolean> IS_GRAYSCALE = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135035_);

   protected MixinLivingEntityGrayscale(EntityType<?> type, Level level) {
      super(type, level);
   }

   @Inject(
      method = {"defineSynchedData"},
      at = {@At("TAIL")}
   )
   private void defineGrayscaleData(CallbackInfo ci) {
      // Registers the accessor on each new entity with a default of false. isGrayscale and
      // setGrayscale rely on this having run.
      this.m_20088_().m_135372_(IS_GRAYSCALE, false);
   }

   @Inject(
      method = {"addAdditionalSaveData"},
      at = {@At("TAIL")}
   )
   private void saveGrayscale(CompoundTag tag, CallbackInfo ci) {
      // Only true is stored, so a missing key reads back as false on load.
      if (this.m_20088_().m_135370_(IS_GRAYSCALE)) {
         tag.m_128379_("the_vault_is_grayscale", true);
      }
   }

   @Inject(
      method = {"readAdditionalSaveData"},
      at = {@At("TAIL")}
   )
   private void loadGrayscale(CompoundTag tag, CallbackInfo ci) {
      // A false or missing key leaves the flag as it is, which for a freshly built entity is the
      // registered default of false.
      if (tag.m_128471_("the_vault_is_grayscale")) {
         this.m_20088_().m_135381_(IS_GRAYSCALE, true);
      }
   }

   @Override
   public boolean isGrayscale() {
      return this.m_20088_().m_135370_(IS_GRAYSCALE);
   }

   @Override
   public void setGrayscale(boolean grayscale) {
      // Writes into the synced entity data, so the new value is sent to clients the same way as
      // other synced fields.
      this.m_20088_().m_135381_(IS_GRAYSCALE, grayscale);
   }
}
