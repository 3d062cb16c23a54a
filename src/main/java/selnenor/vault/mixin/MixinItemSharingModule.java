/*
 * Cancels Quark's linkItem for server-side players when the item is registered under the "create"
 * namespace and its tag has a key containing "material". Items from any other namespace, items
 * without a tag, and calls with a client player all fall through to Quark unchanged.
 */
package selnenor.vault.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import vazkii.quark.content.management.module.ItemSharingModule;

@Mixin({ItemSharingModule.class})
public class MixinItemSharingModule {
   @Inject(
      method = {"linkItem"},
      at = {@At("HEAD")},
      cancellable = true,
      remap = false
   )
   private static void preventCreateMaterialSpam(Player player, ItemStack item, CallbackInfo ci) {
      if (player instanceof ServerPlayer) {
         // The registry name is checked for null first because the namespace comparison is called
         // on it.
         if (item.m_41720_().getRegistryName() != null && item.m_41720_().getRegistryName().m_135827_().equals("create")) {
            if (item.m_41782_() && item.m_41783_() != null) {
               CompoundTag tag = item.m_41783_();
               tag.m_128431_();
               // The match is case-sensitive and works on substrings. A key such as
               // "material_type" cancels the link, while "Material" does not.
               if (tag.m_128431_().stream().anyMatch(s -> s.contains("material"))) {
                  ci.cancel();
               }
            }
         }
      }
   }
}
