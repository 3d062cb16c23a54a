/*
 * Client-side drawing of the scavenger bingo board. Each render call rebuilds a BingoBoardHud
 * board from the objective's tiles and settled flags. The board is drawn expanded while the bingo
 * key is held and no screen is open, and compact otherwise.
 */
package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.hud.BingoBoardHud;
import selnenor.vault.client.render.hud.HudItemGoal;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.scavenger.ScavengerBingoTile;
import selnenor.vault.init.ModKeybinds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ScavengerBingoRenderer {
   private static final String BOARD_TITLE = "Collector";

   public static void render(ScavengerBingoObjective objective, Vault vault, PoseStack poseStack, Window window, float partialTicks, Player player) {
      BingoBoardHud.Board board = boardOf(objective, vault, player);
      // The expanded view needs both no open GUI screen and the bingo keybind held down, so it
      // never covers menus.
      if (Minecraft.m_91087_().f_91080_ == null && ModKeybinds.openBingo.m_90857_()) {
         BingoBoardHud.COLLECTOR.renderExpanded(poseStack, board);
      } else {
         BingoBoardHud.COLLECTOR.renderCompact(poseStack, board);
      }
   }

   /**
    * Builds one board tile per objective tile, in the same order, plus the player's selected line
    * and the completed bingo count.
    */
   private static BingoBoardHud.Board boardOf(ScavengerBingoObjective objective, Vault vault, Player player) {
      ScavengerBingoTile.ObjList tiles = objective.get(ScavengerBingoObjective.TILES);
      ScavengerBingoObjective.BoolList settledTiles = objective.get(ScavengerBingoObjective.SETTLED_TILES);
      List<BingoBoardHud.Tile> boardTiles = new ArrayList<>(tiles.size());

      for (int index = 0; index < tiles.size(); index++) {
         ScavengerBingoTile tile = tiles.get(index);
         // The settled list may be shorter than the tile list; a missing index counts as not done.
         boolean done = index < settledTiles.size() && settledTiles.get(index);
         ItemStack stack = tile.get(ScavengerBingoTile.ITEM);
         int rgb = tile.get(ScavengerBingoTile.COLOR);
         // The total has a floor of 1, and a settled tile shows as full; a settled tile with TOTAL
         // 0 displays 1/1.
         int total = Math.max(1, tile.get(ScavengerBingoTile.TOTAL));
         int current = done ? total : tile.get(ScavengerBingoTile.CURRENT);
         HudItemGoal.Target target = HudItemGoal.Target.item(stack, tile.get(ScavengerBingoTile.SOURCE_ICON), rgb, stack, rgb, current, total);
         // The tile label is the stack's display name.
         boardTiles.add(new BingoBoardHud.Tile(target, stack.m_41786_(), null, done));
      }

      return new BingoBoardHud.Board(
         vault.get(Vault.ID),
         "Collector",
         objective.getWidth(),
         objective.getHeight(),
         boardTiles,
         objective.getSelectedLine(player.m_142081_()),
         objective.getCompletedBingos()
      );
   }
}
