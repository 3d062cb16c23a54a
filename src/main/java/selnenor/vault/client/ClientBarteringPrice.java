/*
 * Applies the bartering cost reduction to shop pedestal prices on the client, computing it from
 * the player and the expertises held in ClientExpertiseData.
 */
package selnenor.vault.client;

import selnenor.vault.client.data.ClientExpertiseData;
import selnenor.vault.event.event.ShopPedestalPriceEvent;
import selnenor.vault.skill.expertise.type.BarteringExpertise;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   modid = "the_vault",
   value = {Dist.CLIENT},
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class ClientBarteringPrice {
   private ClientBarteringPrice() {
   }

   @SubscribeEvent
   public static void adjustPrice(ShopPedestalPriceEvent event) {
      // ServerPlayer instances are skipped, so only players that are not ServerPlayer get this
      // reduction built from client-side data.
      if (!(event.getPlayer() instanceof ServerPlayer)) {
         BarteringExpertise.applyCostReduction(event, BarteringExpertise.costReductionFor(event.getPlayer(), ClientExpertiseData.getExpertises()));
      }
   }
}
