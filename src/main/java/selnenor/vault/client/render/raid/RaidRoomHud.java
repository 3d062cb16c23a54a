/*
 * Draws the raid room's top-of-screen HUD from a RaidChallengeManager. The HUD shows a progress
 * frame, a headline with an optional status line, and a reward and horde tab shown on demand.
 * render pushes the pose, centres it horizontally, and draws the frame and head lines through
 * RaidVaultHud. It then uses the returned text end to place the tab below them. tab turns the
 * manager's challenge actions into reward cells and stat strings. hordeCells merges the spawner's
 * entries per entity and champion flag into totals.
 */
package selnenor.vault.client.render.raid;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.action.FloatingItemRewardChallengeAction;
import selnenor.vault.core.vault.challenge.action.TileRewardChallengeAction;
import selnenor.vault.core.vault.challenge.action.VanillaAttributeChallengeAction;
import selnenor.vault.core.vault.challenge.raid.RaidChallengeManager;
import selnenor.vault.core.vault.challenge.raid.RaidRoomHorde;
import selnenor.vault.core.vault.challenge.raid.RaidSpawner;
import selnenor.vault.core.vault.objective.raid.RaidHoardKind;
import selnenor.vault.core.vault.objective.raid.RaidMobs;
import selnenor.vault.core.vault.objective.raid.RaidPactCard;
import selnenor.vault.init.ModKeybinds;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class RaidRoomHud {
   private static final int NO_GLORY_PERCENT = 100;
   // Gap between the head lines and the info tab.
   private static final float TAB_GAP_BELOW_HEAD = 2.0F;

   private RaidRoomHud() {
   }

   public static void render(RaidChallengeManager raid, PoseStack poseStack, int screenWidth) {
      Minecraft mc = Minecraft.m_91087_();
      Window window = mc.m_91268_();
      RaidRoomHorde horde = raid.getHorde();
      RaidChallengeManager.Phase phase = raid.getPhase();
      // getWaveCount counts finished waves, so the wave being fought or picked for is one more.
      int cleared = raid.getWave();
      int target = raid.getSpawner().getTarget();
      int wave = cleared + 1;
      boolean fighting = phase == RaidChallengeManager.Phase.IN_WAVE;
      // The roster is floored at 1, so an empty horde gives shares of 0 instead of dividing by
      // zero.
      int roster = Math.max(1, horde.roster());
      // While fighting, the killed share is kills over roster: 5 of 20 gives 0.25. Between waves
      // the bar shows full once any wave is cleared, and empty before the first.
      float killedShare = fighting ? Mth.m_14036_((float)horde.killed() / roster, 0.0F, 1.0F) : cleared > 0 ? 1.0F : 0.0F;
      // The alive share is capped at whatever the killed share leaves: with 0.25 killed and 16 of
      // 20 alive, 0.8 is cut to 0.75, so the two never overfill the frame.
      float aliveShare = fighting ? Mth.m_14036_((float)horde.alive() / roster, 0.0F, 1.0F - killedShare) : 0.0F;
      Component inside;
      if (fighting) {
         inside = RaidPactCard.coloured("Wave " + wave + " of " + target, 16777215);
      } else {
         inside = RaidPactCard.coloured(cleared == 0 ? "The raid begins" : "Wave " + cleared + " cleared", 16777215);
      }

      // A status line appears only during a wave, or in the PROXIES phase as the pact prompt;
      // every other phase draws the headline alone.
      List<Component> lines = fighting
         ? List.<Component>of(RaidVaultHud.waveStatus(horde.alive(), horde.coming()))
         : (phase == RaidChallengeManager.Phase.PROXIES ? List.<Component>of(RaidPactCard.coloured("Pick a pact for wave " + wave, 16777215)) : List.<Component>of());
      poseStack.m_85836_();
      // Translating to half the screen width lets the RaidVaultHud helpers draw relative to the
      // centre.
      poseStack.m_85837_(screenWidth / 2.0, 0.0, 0.0);
      RaidVaultHud.drawFrame(poseStack, killedShare, aliveShare);
      float textEnd = RaidVaultHud.drawHeadLines(poseStack, mc.f_91062_, inside, lines);
      // The tab is drawn only when f_91080_ is null and the showRaidInfo binding reports it is
      // held.
      if (mc.f_91080_ == null && ModKeybinds.showRaidInfo.m_90857_()) {
         // The 2.0F offset matches TAB_GAP_BELOW_HEAD.
         RaidVaultHud.drawTab(poseStack, mc.f_91062_, window, tab(raid, wave), textEnd + 2.0F);
      }

      // Resets the shader colour to opaque white so later HUD drawing is not tinted by whatever
      // the helpers left set.
      RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
      // Pairs with the push at the start of render; the two must stay balanced or the translation
      // leaks into other HUD drawing.
      poseStack.m_85849_();
   }

   private static RaidVaultHud.Tab tab(RaidChallengeManager raid, int wave) {
      ListTag hoard = new ListTag();
      ListTag hordeStats = new ListTag();
      // Cells keep the order of the manager's action list.
      for (ChallengeAction<?> action : raid.getActions()) {
         if (action instanceof TileRewardChallengeAction tile) {
            int count = tile.getConfig().count;
            // Only placeholder kinds that pass isTile get a cell; any other placeholder state adds
            // nothing.
            RaidHoardKind.ofPlaceholder(tile.getConfig().tile.getState().get(PlaceholderBlock.TYPE))
               .filter(RaidHoardKind::isTile)
               .ifPresent(kind -> hoard.add(hoardCell(kind, count)));
         } else if (action instanceof FloatingItemRewardChallengeAction item) {
            hoard.add(itemCell(item));
         } else if (action instanceof VanillaAttributeChallengeAction) {
            // Attribute actions contribute only their displayed text, stored as plain string tags.
            hordeStats.add(StringTag.m_129297_(action.getText().getString()));
         }
      }

      // The second and third lists are passed empty, followed by null, 100 (the same value as
      // NO_GLORY_PERCENT) and false.
      return new RaidVaultHud.Tab(hoard, new ListTag(), new ListTag(), hordeCells(raid), hordeStats, wave, null, 100, false);
   }

   private static CompoundTag hoardCell(RaidHoardKind kind, int count) {
      CompoundTag cell = new CompoundTag();
      cell.m_128359_("kind", kind.getId());
      cell.m_128405_("count", count);
      return cell;
   }

   private static CompoundTag itemCell(FloatingItemRewardChallengeAction item) {
      CompoundTag cell = new CompoundTag();
      // Only unique gear carries the RAID_UNIQUE kind id; every other item cell gets an empty
      // kind.
      cell.m_128359_("kind", item.isUniqueGear() ? RaidHoardKind.RAID_UNIQUE.getId() : "");
      // The reward item is serialised into a fresh CompoundTag under icon.
      cell.m_128365_("icon", item.getConfig().item.m_41739_(new CompoundTag()));
      cell.m_128405_("count", item.getRewardCount());
      return cell;
   }

   private static ListTag hordeCells(RaidChallengeManager raid) {
      List<RaidSpawner.Spawn> spawns = raid.getSpawner().getSpawns();
      int latestPickStart = raid.getLatestPickSpawnStart();
      // A LinkedHashMap keeps first-seen order, so merged cells are listed in spawn order.
      Map<String, CompoundTag> cells = new LinkedHashMap<>();

      for (int index = 0; index < spawns.size(); index++) {
         RaidSpawner.Spawn spawn = spawns.get(index);
         // Spawns with no entity or no count are skipped entirely.
         if (spawn.getEntity() != null && spawn.getCount() > 0) {
            ResourceLocation entityId = spawn.getEntity().getId();
            boolean champion = RaidMobs.isChampion(spawn.getEntity());
            // A missing id becomes an empty key, so all id-less entities merge into one cell per
            // champion flag.
            String entity = entityId == null ? "" : entityId.toString();
            // The key joins the id and the champion flag, so regular and champion spawns of the
            // same entity stay in separate cells.
            CompoundTag cell = cells.computeIfAbsent(entity + "|" + champion, key -> {
               CompoundTag created = new CompoundTag();
               created.m_128359_("entity", entity);
               created.m_128379_("champion", champion);
               return created;
            });
            // The first read of total finds no key and starts the sum at zero.
            cell.m_128405_("total", cell.m_128451_("total") + spawn.getCount());
            // Spawns at or after latestPickStart count as added by the latest pick: with a start
            // of 3, indices 3 and up add to added. A start of 0 or less marks nothing.
            if (latestPickStart > 0 && index >= latestPickStart) {
               cell.m_128405_("added", cell.m_128451_("added") + spawn.getCount());
            }
         }
      }

      ListTag list = new ListTag();
      list.addAll(cells.values());
      return list;
   }
}
