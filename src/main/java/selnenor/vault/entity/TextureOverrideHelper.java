/*
 * Applies or removes a texture override on an entity and keeps other players in step. Entities
 * that do not implement TextureOverrideHolder are skipped and nothing is sent.
 */
package selnenor.vault.entity;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.EntityTextureOverrideMessage;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.PacketDistributor;

public class TextureOverrideHelper {
   private TextureOverrideHelper() {
   }

   public static void setTextureOverride(Entity entity, @Nullable ResourceLocation texture) {
      if (entity instanceof TextureOverrideHolder holder) {
         holder.setTextureOverride(texture);
         // The sync message goes out only when f_46443_ is false. It goes to players tracking the
         // entity and to the entity itself, keyed by m_142049_.
         if (!entity.f_19853_.f_46443_) {
            ModNetwork.CHANNEL
               .send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), new EntityTextureOverrideMessage(entity.m_142049_(), texture));
         }
      }
   }

   public static void clearTextureOverride(Entity entity) {
      // Clearing sends a null texture, so receivers drop their override too.
      setTextureOverride(entity, null);
   }
}
