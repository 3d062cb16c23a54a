/*
 * Draws looping animated previews of objective HUDs onto an options canvas, one per Kind. draw
 * sends each kind to its own routine, keeping the same time value. The bar-style previews share
 * pushBar for placement and loopedFill for a progress value that rises and then holds. The
 * scavenger, collector and bingo previews read item stacks and icons from the loaded configs,
 * caching the built lists in static fields that are rebuilt only when the config instance, or for
 * bingo the vault level, changes. The grid preview ticks cells off in an order that finishes the
 * middle row last, then highlights that row.
 */
package selnenor.vault.client.gui.helper;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.render.boss.rune.FuryBar;
import selnenor.vault.client.render.hud.BrazierHud;
import selnenor.vault.client.render.vessel.VesselFightHud;
import selnenor.vault.config.BingoConfig;
import selnenor.vault.config.ScavengerConfig;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.vault.objective.ElixirObjective;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.MonolithObjective;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.task.BingoTask;
import selnenor.vault.task.ChaosTaskCategory;
import selnenor.vault.task.renderer.ChaosRenderer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ObjectiveHudPreview {
   /**
    * Key of the pool read from the bingo config's pools map to supply the grid icons.
    */
   private static final ResourceLocation BINGO_POOL = VaultMod.id("default");
   /**
    * Drawn over the bottom-right corner of each grid cell already ticked off.
    */
   private static final ResourceLocation CHECKMARK = VaultMod.id("textures/gui/bingo/checkmark.png");
   /**
    * Script that drawChaos plays in order; its size also sets the length of the chaos loop.
    */
   private static final List<ObjectiveHudPreview.ChaosTask> CHAOS_TASKS = List.of(
      new ObjectiveHudPreview.ChaosTask("Loot 12 Wooden Chests", ChaosTaskCategory.LOOT),
      new ObjectiveHudPreview.ChaosTask("Kill 20 Mobs", ChaosTaskCategory.KILL),
      new ObjectiveHudPreview.ChaosTask("Find a Treasure Room", ChaosTaskCategory.DISCOVER),
      new ObjectiveHudPreview.ChaosTask("Mine 15 Vault Ores", ChaosTaskCategory.MINE),
      new ObjectiveHudPreview.ChaosTask("Rapidly Kill 8 Mobs", ChaosTaskCategory.TIMED)
   );
   /**
    * Target count for each scavenger box by index; its length of 4 also caps how many items are
    * requested.
    */
   private static final int[] SCAV_TARGETS = new int[]{3, 4, 2, 5};
   /**
    * Config instance that scavengerItemStacks was built from, compared by identity to spot a
    * reload.
    */
   private static ScavengerConfig scavengerItemsFrom;
   private static List<ItemStack> scavengerItemStacks = List.of();
   private static BingoConfig bingoIconsFrom;
   /**
    * Starts at -1 with bingoIconsFrom null, so the first call with a loaded config always rebuilds
    * because the config differs by identity.
    */
   private static int bingoIconsLevel = -1;
   private static List<ResourceLocation> bingoIcons = List.of();

   private ObjectiveHudPreview() {
   }

   /**
    * With motion off, time is pinned to 3200, the first moment loopedFill reports a full bar, so
    * the still frame shows the finished state of the bar previews.
    */
   public static void draw(OptionsCanvas canvas, ObjectiveHudPreview.Kind kind, int boardSize, float x, float y, float width, float height, long now) {
      if (GuiMotion.isOff()) {
         now = 3200L;
      }

      switch (kind) {
         case ELIXIR:
            drawElixir(canvas, x, y, width, height, now);
            break;
         case BRAZIERS:
            drawBraziers(canvas, x, y, width, height, now);
            break;
         case RUNE_BOSS:
            drawFury(canvas, x, y, width, height, now);
            break;
         case CHAOS:
            drawChaos(canvas, x, y, width, height, now);
            break;
         case SCAVENGER:
            drawScavenger(canvas, x, y, width, height, now);
            break;
         case BINGO:
         case COLLECTOR:
            drawGrid(canvas, kind, boardSize, x, y, width, height, now);
            break;
         case VESSEL:
            drawVessel(canvas, x, y, width, height, now);
            break;
         case GREED:
            drawGreed(canvas, x, y, width, height, now);
      }
   }

   /**
    * Cycle is 4200 long: the first 3200 ease out to full, then the value holds at 1.0 for 1000.
    * For example, now 1600 gives the eased value of 0.5, and now 5000 gives into 800, the eased
    * value of 0.25.
    */
   private static float loopedFill(long now) {
      long into = now % 4200L;
      return into >= 3200L ? 1.0F : Easing.EASE_OUT_CUBIC.calc((float)into / 3200.0F);
   }

   /**
    * Pushes a pose that the caller must pop. It centres a 160 by 42 local box, which is 136 by
    * 35.7 after the 0.85 scale, so x 80 in local units is the middle of the bar.
    */
   private static PoseStack pushBar(OptionsCanvas canvas, float x, float y, float width, float height) {
      PoseStack pose = canvas.pose();
      pose.m_85836_();
      pose.m_85837_(x + (width - 136.0F) / 2.0F, y + (height - 35.7F) / 2.0F, 0.0);
      pose.m_85841_(0.85F, 0.85F, 1.0F);
      return pose;
   }

   /**
    * Pushes and pops its own pose. Text is drawn 4 unscaled units above centreY so the line sits
    * around that point.
    */
   private static void smallText(OptionsCanvas canvas, String text, float centreX, float centreY, float scale, int rgb) {
      PoseStack pose = canvas.pose();
      pose.m_85836_();
      pose.m_85837_(centreX, centreY, 0.0);
      pose.m_85841_(scale, scale, 1.0F);
      canvas.textCentered(text, 0.0F, -4.0F, rgb, true);
      pose.m_85849_();
   }

   /**
    * The count is 40 times fill, rounded, so fill 0.5 shows 20/40. The label and colour switch
    * only during the hold phase, when fill is exactly 1.0.
    */
   private static void drawElixir(OptionsCanvas canvas, float x, float y, float width, float height, long now) {
      float fill = loopedFill(now);
      PoseStack pose = pushBar(canvas, x, y, width, height);
      canvas.drawWithTexture(ElixirObjective.HUD, () -> ElixirObjective.blitHudBar(pose, fill));
      boolean done = fill >= 1.0F;
      smallText(canvas, done ? "Find a Lodestone!" : "Gather Elixir", 80.0F, 13.0F, 0.6F, 16777215);
      smallText(canvas, Math.round(40.0F * fill) + "/40", 80.0F, 31.0F, 0.6F, done ? 5635925 : 16777215);
      pose.m_85849_();
   }

   /**
    * Only the bar moves; both text lines stay fixed.
    */
   private static void drawGreed(OptionsCanvas canvas, float x, float y, float width, float height, long now) {
      float fill = loopedFill(now);
      PoseStack pose = pushBar(canvas, x, y, width, height);
      canvas.drawWithTexture(GreedRushObjective.HUD, () -> GreedRushObjective.blitHudBar(pose, fill));
      smallText(canvas, "Greed", 80.0F, 13.0F, 0.6F, 16777215);
      smallText(canvas, "Cash out at a Greed Matrix", 80.0F, 31.0F, 0.6F, 5635925);
      pose.m_85849_();
   }

   private static void drawBraziers(OptionsCanvas canvas, float x, float y, float width, float height, long now) {
      // The small epsilon keeps float error from dropping a step, for example fill 0.75 still
      // gives 3. Fill 0.6 gives floor(2.4001) = 2, and the bar then shows 0.5.
      int lit = Math.min(4, (int)Math.floor(loopedFill(now) * 4.0F + 1.0E-4F));
      float shown = lit / 4.0F;
      PoseStack pose = pushBar(canvas, x, y, width, height);
      canvas.drawWithTexture(MonolithObjective.HUD, () -> MonolithObjective.blitHudBar(pose, shown));
      BrazierHud.drawNotches(pose, 4);
      // Unlit braziers are drawn only while at least one is still unlit.
      if (lit < 4) {
         BrazierHud.drawUnlitBraziers(pose);
      }

      smallText(canvas, lit + " / 4", 80.0F, 13.0F, 0.6F, 16777215);
      // Mob power rises by 10 percent per lit brazier, so 2 lit shows +20%.
      smallText(canvas, "Modifiers: Warm     Mob Power: +" + 10 * lit + "%", 80.0F, 31.0F, 0.6F, 16777215);
      pose.m_85849_();
   }

   private static void drawFury(OptionsCanvas canvas, float x, float y, float width, float height, long now) {
      float fill = loopedFill(now);
      PoseStack pose = pushBar(canvas, x, y, width, height);
      // Adapts FuryBar's draw calls to canvas texture regions, with the texture treated as a 200
      // by 50 sheet.
      FuryBar.Blitter blitter = (fx, fy, u, v, drawWidth, drawHeight) -> canvas.textureRegion(FuryBar.TEXTURE, fx, fy, u, v, drawWidth, drawHeight, 200, 50);
      FuryBar.drawFrame(blitter, 0.0F, 0.0F);
      FuryBar.drawFill(blitter, 0.0F, 0.0F, 0.0F, fill);
      smallText(canvas, Math.round(60.0F * fill) + " Fury", 80.0F, 13.0F, 0.6F, 16777215);
      smallText(canvas, fill >= 1.0F ? "Feed the altar, summon the boss" : "Gather Fury runes", 80.0F, 31.0F, 0.6F, fill >= 1.0F ? 5635925 : 16777215);
      pose.m_85849_();
   }

   private static void drawVessel(OptionsCanvas canvas, float x, float y, float width, float height, long now) {
      // The vessel bar empties as the loop advances, so 1.0 - drained is the health shown.
      float drained = loopedFill(now);
      // Shrinks the layout so the 194-wide bar plus a 12 margin fits; a width of 109 gives scale
      // 0.5.
      float scale = Math.min(1.0F, (width - 12.0F) / 194.0F);
      PoseStack pose = canvas.pose();
      pose.m_85836_();
      // Origin is the horizontal centre, so the bar at -97 spans -97 to 97 around it.
      pose.m_85837_(x + width / 2.0F, y + (height - 40.0F * scale) / 2.0F, 0.0);
      pose.m_85841_(scale, scale, 1.0F);
      canvas.textCentered("THE VESSEL  \u00b7  Tier 7", 0.0F, 0.0F, 16777215, true);
      canvas.drawWithTexture(VesselFightHud.BAR_FRAME_TEXTURE, () -> VesselFightHud.drawPreviewBar(pose, -97, 12, 1.0F - drained, 13214247));
      // Dividing by scale keeps the caption at an on-screen scale of 0.6 whatever the layout
      // scale.
      smallText(canvas, drained >= 1.0F ? "Slain! Grade and Greed Score" : "Your selected Greed Tier, friends welcome", 0.0F, 34.0F, 0.6F / scale, drained >= 1.0F ? 5635925 : 16777215);
      pose.m_85849_();
   }

   private static void drawChaos(OptionsCanvas canvas, float x, float y, float width, float height, long now) {
      int taskCount = CHAOS_TASKS.size();
      // Each task takes 1300 and a 1000 hold follows, so 5 tasks give a 7500 cycle. At now 3000,
      // finished is 2 and taskShare is about 0.31. From 6500 on, finished is 5, taskShare is 0 and
      // current stays at the last task.
      long into = now % (1300L * taskCount + 1000L);
      int finished = (int)Math.min(taskCount, into / 1300L);
      float taskShare = finished >= taskCount ? 0.0F : (into - finished * 1300L) / 1300.0F;
      ChaosTask current = CHAOS_TASKS.get(Math.min(finished, taskCount - 1));
      List<Integer> finishedColours = new ArrayList<>(finished);

      for (int task = 0; task < finished; task++) {
         finishedColours.add(Integer.valueOf(CHAOS_TASKS.get(task).category().getRgb()));
      }

      PoseStack pose = pushBar(canvas, x, y, width, height);
      pose.m_85836_();
      // Moves to x 80, the middle of the bar's local width, before the chaos segments are drawn.
      pose.m_85837_(80.0, 0.0, 0.0);
      ChaosRenderer.drawPreviewBar(pose, finishedColours, taskCount, current.category().getRgb(), Mth.m_14179_(taskShare, 1.0F, 0.35F));
      pose.m_85849_();
      smallText(canvas, finished + " / " + taskCount, 80.0F, 13.0F, 0.6F, 16777215);
      if (finished >= taskCount) {
         smallText(canvas, "Chaos survived!", 80.0F, 36.0F, 0.6F, 5635925);
      } else {
         smallText(canvas, current.name(), 80.0F, 36.0F, 0.6F, current.category().getRgb());
      }

      // Pops the pose pushed by pushBar.
      pose.m_85849_();
   }

   /**
    * With no scavenger config it returns an empty list, and both the scavenger and collector
    * previews then draw nothing.
    */
   private static List<ItemStack> scavengerItems(int count) {
      if (ModConfigs.SCAVENGER == null) {
         return List.of();
      } else {
         // Rebuilds the stacks only when the config instance changes. Sorting by registry name
         // string gives a stable order between rebuilds.
         if (ModConfigs.SCAVENGER != scavengerItemsFrom) {
            scavengerItemsFrom = ModConfigs.SCAVENGER;
            List<Item> items = new ArrayList<>(ModConfigs.SCAVENGER.getNameColors().keySet());
            items.sort(Comparator.comparing(item -> String.valueOf(item.getRegistryName())));
            scavengerItemStacks = items.stream().map(ItemStack::new).toList();
         }

         // Returns a view of at most count stacks from the cached list.
         return scavengerItemStacks.subList(0, Math.min(count, scavengerItemStacks.size()));
      }
   }

   /**
    * The cache is keyed on both the config instance and the current vault level. A missing pool,
    * or no entry for the level, caches an empty list until one of those keys changes.
    */
   private static List<ResourceLocation> bingoIcons() {
      int level = VaultBarOverlay.vaultLevel;
      if (ModConfigs.BINGO != null && ModConfigs.BINGO.pools != null) {
         if (ModConfigs.BINGO != bingoIconsFrom || level != bingoIconsLevel) {
            bingoIconsFrom = ModConfigs.BINGO;
            bingoIconsLevel = level;
            LevelEntryList<BingoTask> pool = ModConfigs.BINGO.pools.get(BINGO_POOL);
            bingoIcons = pool == null ? List.of() : pool.getForLevel(level).map(BingoTask::getTaskIcons).orElse(List.of());
         }

         return bingoIcons;
      } else {
         // Null pools return empty without touching the cache.
         return List.of();
      }
   }

   private static void drawScavenger(OptionsCanvas canvas, float x, float y, float width, float height, long now) {
      List<ItemStack> items = scavengerItems(SCAV_TARGETS.length);
      if (!items.isEmpty()) {
         // Sums only the targets of boxes that exist. Four items give 14 steps, and so a 14 * 240
         // + 1000 = 4360 cycle.
         int totalSteps = 0;

         for (int box = 0; box < items.size(); box++) {
            totalSteps += SCAV_TARGETS[box];
         }

         long into = now % (totalSteps * 240L + 1000L);
         int steps = (int)Math.min(totalSteps, into / 240L);
         int[] counts = new int[items.size()];

         // hand out the elapsed steps round-robin over the boxes that are not yet full
         for (int step = 0; steps > 0; step = (step + 1) % items.size()) {
            // The loop ends because steps never exceeds the total free capacity. With 5 steps over
            // targets 3, 4, 2, 5, the counts come out 2, 1, 1, 1.
            if (counts[step] < SCAV_TARGETS[step]) {
               counts[step]++;
               steps--;
            }
         }

         // Each box is 34 wide, with a 16-size icon centred in it and two text lines below.
         float rowWidth = 34.0F * items.size();
         float left = x + (width - rowWidth) / 2.0F;
         float top = y + (height - 36.0F) / 2.0F;

         for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            float centreX = left + 34.0F * i + 17.0F;
            boolean done = counts[i] >= SCAV_TARGETS[i];
            canvas.item(stack, centreX - 8.0F, top, 16.0F);
            smallText(canvas, counts[i] + "/" + SCAV_TARGETS[i], centreX, top + 18.0F, 0.75F, done ? 5635925 : 16777215);
            Component name = stack.m_41786_();
            // Items with no name colour fall back to white.
            TextColor nameColour = name.m_7383_().m_131135_();
            smallText(canvas, canvas.fitText(name.getString(), 60), centreX, top + 26.0F, 0.5F, nameColour == null ? 16777215 : nameColour.m_131265_());
         }
      }
   }

   private static void drawGrid(OptionsCanvas canvas, ObjectiveHudPreview.Kind kind, int boardSize, float x, float y, float width, float height, long now) {
      // A board size below 1 is treated as 1.
      int size = Math.max(1, boardSize);
      boolean collector = kind == ObjectiveHudPreview.Kind.COLLECTOR;
      // If there are fewer stacks or icons than cells, they repeat through cell modulo list size.
      List<ItemStack> items = collector ? scavengerItems(size * size) : List.of();
      List<ResourceLocation> icons = collector ? List.of() : bingoIcons();
      if (!(collector ? items.isEmpty() : icons.isEmpty())) {
         // Square cells are fitted to the smaller dimension after a 4-unit margin, and icons fill
         // 80% of a cell.
         float pitch = Math.min((height - 4.0F) / size, (width - 4.0F) / size);
         float icon = Math.round(pitch * 0.8F);
         float left = x + (width - pitch * size) / 2.0F;
         float top = y + (height - pitch * size) / 2.0F;
         List<int[]> order = gridOrder(size);
         int lineRow = size / 2;
         // 360 per ticked entry plus a 1000 hold. lineDone turns true once every entry of order is
         // ticked, and only then is the middle row highlighted.
         long into = now % (order.size() * 360L + 1000L);
         int checked = (int)Math.min(order.size(), into / 360L);
         boolean lineDone = checked >= order.size();
         boolean[][] done = new boolean[size][size];

         for (int i = 0; i < checked; i++) {
            done[order.get(i)[0]][order.get(i)[1]] = true;
         }

         for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
               float cellX = left + column * pitch;
               float cellY = top + row * pitch;
               canvas.fill(cellX + 1.0F, cellY + 1.0F, pitch - 2.0F, pitch - 2.0F, 0, 0.3F);
               if (lineDone && row == lineRow) {
                  canvas.fill(cellX + 1.0F, cellY + 1.0F, pitch - 2.0F, pitch - 2.0F, 3912003, 0.45F);
               }

               float iconX = cellX + (pitch - icon) / 2.0F;
               float iconY = cellY + (pitch - icon) / 2.0F;
               int cell = row * size + column;
               // Ticked cells are drawn faded; each pushOpacity is matched by the popOpacity after
               // the icon.
               canvas.pushOpacity(done[row][column] ? 0.55F : 1.0F);
               if (collector) {
                  canvas.item(items.get(cell % items.size()), iconX, iconY, icon);
               } else {
                  canvas.texture(icons.get(cell % icons.size()), iconX, iconY, icon, icon);
               }

               canvas.popOpacity();
               if (done[row][column]) {
                  // The checkmark is 70% of the pitch, aligned to the cell's bottom-right corner.
                  float check = Math.round(pitch * 0.7F);
                  canvas.texture(CHECKMARK, cellX + pitch - check, cellY + pitch - check, check, check);
               }
            }
         }
      }
   }

   // decoy cells interleaved with the cells of the middle row, which completes last
   private static List<int[]> gridOrder(int size) {
      // At most one decoy precedes each middle-row cell, and order always ends with the last line
      // cell. Size 2 keeps only decoy (0,0), giving (0,0), (1,0), (1,1). Size 1 drops every decoy.
      // For size 3, the second and fourth decoys are both (2,1), so that cell is listed twice.
      int lineRow = size / 2;
      List<int[]> decoys = new ArrayList<>();
      decoys.add(new int[]{0, 0});
      decoys.add(new int[]{size - 1, 1});
      decoys.add(new int[]{1, size - 1});
      decoys.add(new int[]{size - 1, size - 2});
      // Decoys that fall in the middle row are dropped so they never stand in for a line cell, and
      // decoys that fall off a small board are dropped too.
      decoys.removeIf(cell -> cell[0] == lineRow || cell[0] >= size || cell[1] < 0 || cell[1] >= size);
      List<int[]> order = new ArrayList<>();

      for (int column = 0; column < size; column++) {
         if (column < decoys.size()) {
            order.add(decoys.get(column));
         }

         order.add(new int[]{lineRow, column});
      }

      return order;
   }

   /**
    * Selects the preview routine; BINGO and COLLECTOR share the grid drawing.
    */
   public static enum Kind {
      ELIXIR,
      BRAZIERS,
      SCAVENGER,
      CHAOS,
      RUNE_BOSS,
      BINGO,
      COLLECTOR,
      VESSEL,
      GREED;
   }

   /**
    * The name is shown as the current task label, and the category supplies its colour.
    */
   private static record ChaosTask(String name, ChaosTaskCategory category) {
   }
}
