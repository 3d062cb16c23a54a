package selnenor.vault.research;

import selnenor.vault.world.data.PlayerResearchesData;

import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Where a player's researches are looked up, and the gate that keeps locked items from being used
 * before their research is done. On a client the tree is the one the server last sent
 * ({@link #RESEARCH_TREE}); on the server it is the saved one.
 */
@Mod.EventBusSubscriber(
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class StageManager {
   /** The local player's researches, replaced whenever the server sends them. */
   public static ResearchTree RESEARCH_TREE = ResearchTree.empty();

   public static ResearchTree getResearchTree(Player player) {
      if (player instanceof ServerPlayer serverPlayer) {
         return PlayerResearchesData.get(serverPlayer.m_183503_()).getResearches(serverPlayer);
      }
      return RESEARCH_TREE;
   }

   /** Using a locked item is refused, naming the research it needs. */
   @SubscribeEvent
   public static void onItemUse(PlayerInteractEvent.RightClickItem event) {
      Player player = event.getPlayer();
      if (player.m_7500_()) {
         return;
      }
      String research = getResearchTree(player).restrictedBy(event.getItemStack(), Restrictions.Type.USABILITY);
      if (research != null) {
         if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_5661_(new TextComponent("You need to research " + research + " to use this."), true);
         }
         event.setCanceled(true);
      }
   }
}
