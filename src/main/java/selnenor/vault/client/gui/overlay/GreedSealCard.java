/*
 * Draws a floating HUD card for the open greed seal the player is looking at, listing its theme,
 * room count, rewards, bonus event, dangers, law and the Greed needed to break it. render runs
 * each frame: it ray-casts for a greed barrier, maps it to an open seal of the active cluster
 * plan, and keeps the shown face, the reveal and hide times and the brushed-line count in static
 * fields so the card animates across frames. A barrier scan, limited to one every twenty ticks,
 * caches each open seal's veil centre, which is projected to screen space to place the card. A
 * right-click handler starts a shake when the seal is unaffordable, and statText colours numbers
 * and keywords in stat descriptions.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.render.HoverTextProfile;
import selnenor.vault.block.render.HoverTextProfiles;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.overlay.ScreenCard.Line;
import selnenor.vault.client.util.ScreenProjection;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.greed.GreedClusterPerks;
import selnenor.vault.core.vault.objective.greed.GreedClusterPlan;
import selnenor.vault.core.vault.objective.greed.GreedEventGamble;
import selnenor.vault.core.vault.objective.greed.GreedLaw;
import selnenor.vault.core.vault.objective.greed.GreedNatives;
import selnenor.vault.core.vault.objective.greed.GreedSeal;
import selnenor.vault.core.vault.objective.greed.cluster.TravelDirection;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.GreedKeyItem;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds only static state and methods, and the private constructor prevents instances; the
 * client-only event bus subscription is what delivers right-click events to onRightClickBlock.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber({Dist.CLIENT})
public final class GreedSealCard {
   // Supplies the fade duration, ray-cast reach and the title and hint scales used below.
   private static final HoverTextProfile PROFILE = HoverTextProfiles.GREED_SEAL;
   private static final double CARD_ANCHOR_IN_FRONT_OF_VEIL = 0.5;
   // Twenty game ticks, the same gap refreshVeilCenters waits between barrier scans.
   private static final long BARRIER_SCAN_INTERVAL_TICKS = 20L;
   // The shake lasts 420 ms, peaks at 3 pixels and runs 5 sine waves, the same figures
   // getShakeOffset computes with.
   private static final long SHAKE_MS = 420L;
   private static final float SHAKE_PIXELS = 3.0F;
   private static final float SHAKE_WAVES = 5.0F;
   private static final float THEME_SCALE = PROFILE.screenTitleScale();
   private static final float LINE_SCALE = 1.0F;
   private static final float HINT_SCALE = PROFILE.screenHintScale();
   private static final float THEME_LIFT_TOWARD_WHITE = 0.25F;
   private static final float SHIMMER_BRIGHT_LIFT_TOWARD_WHITE = 0.65F;
   private static final int HUNTED_RGB = 16734794;
   private static final int UNAFFORDABLE_RGB = 16739162;
   private static final int FREE_RGB = 9166970;
   private static final int HINT_RGB = 12103840;
   private static final int LAW_RGB = 12950527;
   private static final float TAB_DIVIDER_EXTRA_HALF_WIDTH = 12.0F;
   private static final float TAB_HEADER_RULE_HALF_WIDTH = 24.0F;
   private static final float HEADER_SCALE = 0.75F;
   private static final int REWARDS_HEADER_RGB = 16767083;
   private static final int DANGERS_HEADER_RGB = 16734794;
   private static final int DANGER_LINE_RGB = 16747130;
   private static final int STAT_NUMBER_RGB = 16777215;
   private static final int STAT_REST_RGB = 16777215;
   private static final int TIME_RGB = 10288954;
   private static final String EVENT_HEADER = "Bonus";
   // Matches a leading duration such as "+2m 30s" or "45s", or a plain number such as "+25%", "-3"
   // or "1,000", so "+25% Greed Gain" yields "+25%".
   private static final Pattern STAT_NUMBER = Pattern.compile("^(\\+?\\d+m(?: \\d+s)?|\\+?\\d+s|[+-]?\\d[\\d,.]*%?)");
   // Tells a duration from a plain number: "+2m" and "45s" match, while "+25%" or "1" do not.
   private static final Pattern TIME_NUMBER = Pattern.compile("^\\+?\\d+[ms]");
   // Veil centres keyed by the BlockPos taken from each seal's face box, the same key shownFace
   // and findOpenSeal compare; rebuilt whole on every scan.
   private static final Map<BlockPos, Vec3> VEIL_CENTERS_BY_FACE = new HashMap<>();
   // -1 means no scan has run yet, which forces the first call of refreshVeilCenters to scan.
   private static long lastBarrierScanTick = -1L;
   // Face of the seal on the card; it stays set after the player looks away so the card can fade,
   // and becomes null once the fade ends or the seal is gone.
   private static BlockPos shownFace;
   // Wall-clock time the current face was first shown; the elapsed time drives the card's reveal.
   private static long revealStartedAtMs;
   // -1 while the seal is being looked at, otherwise the time the fade-out began.
   private static long hideStartedAtMs = -1L;
   // -1 when no shake is running; set by the right-click handler and cleared by getShakeOffset.
   private static long shakeStartedAtMs = -1L;
   // Count reported back by ScreenCard.draw and fed into the next draw; reset to 0 only when a
   // different seal is shown.
   private static int linesBrushed;

   private GreedSealCard() {
   }

   // Called once per frame; needs a level, a player and a cluster plan, and without any of them
   // the card is dropped at once with no fade.
   static void render(PoseStack poseStack, Font font, int screenWidth, int screenHeight, float partialTick) {
      Minecraft minecraft = Minecraft.m_91087_();
      ClientLevel level = minecraft.f_91073_;
      Optional<GreedRushObjective> objective = ClientVaults.getActive().flatMap(GreedRushObjective::findInVault);
      Optional<GreedClusterPlan> plan = objective.flatMap(GreedRushObjective::getClusterPlan);
      if (level != null && minecraft.f_91074_ != null && !plan.isEmpty()) {
         // Refreshed before the lookup so findCardCenter reads centres that match the current open
         // seals.
         refreshVeilCenters(level, plan.get());
         long now = System.currentTimeMillis();
         Optional<GreedSeal> hovered = findHoveredSeal(minecraft, plan.get(), partialTick);
         if (hovered.isPresent()) {
            BlockPos face = hovered.get().getFace().m_162394_();
            // Only a different face restarts the reveal, so keeping the same seal in view does not
            // replay the animation.
            if (!face.equals(shownFace)) {
               shownFace = face;
               revealStartedAtMs = now;
               linesBrushed = 0;
            }

            // Looking back at a seal cancels a fade that is in progress.
            hideStartedAtMs = -1L;
         } else if (shownFace != null && hideStartedAtMs < 0L) {
            // Start fading out once the seal is no longer looked at
            hideStartedAtMs = now;
         }

         // The shown face is checked against the open seals again every frame, so a seal that has
         // just been broken removes the card even while it is still fading.
         Optional<GreedSeal> shownSeal = findOpenSeal(plan.get(), shownFace);
         // Alpha falls from 1 as the hide timer runs through the profile's fade time; at 0 or
         // below the else branch clears shownFace.
         float alpha = hideStartedAtMs < 0L ? 1.0F : 1.0F - GuiMotion.progress(now - hideStartedAtMs, PROFILE.fadeMs());
         if (!shownSeal.isEmpty() && !(alpha <= 0.0F)) {
            Vec2 center = findCardCenter(shownSeal.get(), screenWidth, screenHeight);
            // objective is present whenever plan is, because plan is derived from it through
            // flatMap.
            List<Line> lines = createLines(shownSeal.get(), objective.get().getSoloBarTarget(), objective.get().getSharedBarProgress(), holdsSealKey(minecraft), minecraft.f_91074_);
            // The brushed count returned by draw is stored so the next frame continues from where
            // this one left off.
            linesBrushed = ScreenCard.draw(
                  poseStack,
                  font,
                  center,
                  false,
                  lines,
                  now - revealStartedAtMs,
                  alpha,
                  PROFILE,
                  getShakeOffset(now),
                  linesBrushed,
                  screenWidth,
                  screenHeight
               )
               .linesBrushed();
         } else {
            shownFace = null;
         }
      } else {
         shownFace = null;
      }
   }

   // Starts the shake only when the clicked barrier belongs to an open seal, no seal key is held,
   // and shared progress is below the cost: progress 40 against cost 60 shakes, while progress 60
   // does not, because equality is enough to pay.
   @SubscribeEvent
   public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
      if (event.getWorld().m_5776_()) {
         if (event.getWorld().m_8055_(event.getPos()).m_60713_(ModBlocks.GREED_BARRIER)) {
            Optional<GreedRushObjective> objective = ClientVaults.getActive().flatMap(GreedRushObjective::findInVault);
            // Shake the card when the player cannot afford to break the seal
            objective.flatMap(GreedRushObjective::getClusterPlan)
               .flatMap(plan -> plan.findOpenSealAt(event.getPos()))
               .filter(
                  seal -> !holdsSealKey(Minecraft.m_91087_())
                     && objective.get().getSharedBarProgress()
                        < seal.getCostAmount(objective.get().getSoloBarTarget(), event.getPlayer())
               )
               .ifPresent(seal -> shakeStartedAtMs = System.currentTimeMillis());
         }
      }
   }

   // Returns empty when the ray-cast, limited to the profile's reach, misses, hits something other
   // than a greed barrier, or hits a barrier that is not part of an open seal.
   static Optional<GreedSeal> findHoveredSeal(Minecraft minecraft, GreedClusterPlan plan, float partialTick) {
      HitResult hit = minecraft.f_91074_.m_19907_(PROFILE.blockReach(), partialTick, false);
      if (hit instanceof BlockHitResult blockHit && hit.m_6662_() == HitResult.Type.BLOCK) {
         if (!minecraft.f_91073_.m_8055_(blockHit.m_82425_()).m_60713_(ModBlocks.GREED_BARRIER)) {
            return Optional.empty();
         }

         return plan.findOpenSealAt(blockHit.m_82425_());
      }

      return Optional.empty();
   }

   // A null face gives empty; otherwise the first open seal whose face key matches is returned.
   private static Optional<GreedSeal> findOpenSeal(GreedClusterPlan plan, BlockPos face) {
      if (face == null) {
         return Optional.empty();
      }

      return plan.getOpenSeals().stream().filter(seal -> seal.getFace().m_162394_().equals(face)).findFirst();
   }

   // Falls back to the screen centre when the veil has no cached centre or the projection yields
   // nothing. A projected point is clamped 8 pixels inside each edge, so on a 320-wide screen
   // x=-40 becomes 8 and x=400 becomes 312.
   private static Vec2 findCardCenter(GreedSeal seal, int screenWidth, int screenHeight) {
      Vec3 veilCenter = VEIL_CENTERS_BY_FACE.get(seal.getFace().m_162394_());
      Vec2 screenCenter = new Vec2(screenWidth / 2.0F, screenHeight / 2.0F);
      if (veilCenter == null) {
         return screenCenter;
      }

      return ScreenProjection.worldToGuiScreen(veilCenter)
         .map(position -> new Vec2(Mth.m_14036_(position.f_82470_, 8.0F, screenWidth - 8.0F), Mth.m_14036_(position.f_82471_, 8.0F, screenHeight - 8.0F)))
         .orElse(screenCenter);
   }

   // Builds the lines in this order: title, cluster body, law, then the cost group. With cost 50
   // and progress 30 and no key, the title shows the cost as unaffordable and the last line reads
   // "You have 30 Greed".
   private static List<Line> createLines(GreedSeal seal, int soloBarTarget, int barProgress, boolean holdsSealKey, Player viewer) {
      int cost = seal.getCostAmount(soloBarTarget, viewer);
      boolean costOnTitle = cost > 0 && !holdsSealKey;
      List<Line> lines = new ArrayList<>();
      lines.add(costOnTitle ? createTitleWithCost(seal, cost, barProgress >= cost) : createTitle(seal));
      lines.addAll(createClusterBody(seal));
      seal.getPerks().getLaw().ifPresent(law -> {
         lines.add(Line.header(coloured("Law", 12950527), 0.75F, 12950527));
         // Describes a single stack of the law's configured amount, unlike createActiveLawLines,
         // which multiplies by the stack count.
         lines.add(Line.of(statText(law.describe(ModConfigs.GREED_CLUSTERS.getLawAmount(law))), 1.0F));
      });
      // addGroup marks the first cost line as starting a new group.
      addGroup(lines, createCostLines(cost, barProgress, holdsSealKey));
      return lines;
   }

   private static Line createTitle(GreedSeal seal) {
      return Line.of(coloured(seal.getThemeName(), themeRgb(seal)), THEME_SCALE);
   }

   // Produces "Theme: 50 Greed". When progress is short, both the number and the word switch to
   // the unaffordable colour, and the line is flagged as shaking.
   private static Line createTitleWithCost(GreedSeal seal, int cost, boolean affordable) {
      Component title = coloured(seal.getThemeName() + ": ", themeRgb(seal))
         .m_6881_()
         .m_7220_(coloured(cost + " ", affordable ? 16777215 : 16739162))
         .m_7220_(coloured("Greed", affordable ? StatKeyword.GREED.rgb() : 16739162));
      return Line.of(title, THEME_SCALE).shaking();
   }

   // Theme colour lifted a quarter of the way toward white.
   private static int themeRgb(GreedSeal seal) {
      return ColorUtil.liftTowardWhite(seal.getThemeColor(), 0.25F);
   }

   // False when there is no player or no active vault; otherwise the held item is checked against
   // the active vault's ID.
   static boolean holdsSealKey(Minecraft minecraft) {
      if (minecraft.f_91074_ == null) {
         return false;
      }

      ItemStack heldItem = minecraft.f_91074_.m_21205_();
      return ClientVaults.getActive()
         .map(vault -> GreedKeyItem.opensSealsIn(heldItem, vault.get(Vault.ID)))
         .orElse(false);
   }

   // Cases are tried in this order: a held key with a positive cost, a free seal, an affordable
   // cost, and then the shortfall. A held key on a seal costing 0 therefore shows "Free".
   private static List<Line> createCostLines(int cost, int barProgress, boolean holdsSealKey) {
      Line breakHint = Line.of(coloured("Right click to break the seal", 12103840), HINT_SCALE);
      if (holdsSealKey && cost > 0) {
         return List.of(
            Line.of(coloured("Free with your Seal Key", 9166970), 1.0F).shaking(), Line.of(coloured("Right click to use your Seal Key", 12103840), HINT_SCALE)
         );
      } else if (cost <= 0) {
         return List.of(Line.of(coloured("Free", 9166970), 1.0F).shaking(), breakHint);
      } else if (barProgress >= cost) {
         return List.of(breakHint);
      } else {
         return List.of(Line.of(coloured("You have " + barProgress + " Greed", 12103840), HINT_SCALE));
      }
   }

   // The card body without the law and cost lines; it is package-visible so other overlays can
   // reuse it.
   static List<Line> createClusterLines(GreedSeal seal) {
      List<Line> lines = new ArrayList<>();
      lines.add(createTitle(seal));
      lines.addAll(createClusterBody(seal));
      return lines;
   }

   // Sections with no lines are left out by addSection, and the Bonus section appears only for a
   // seal with a trial, coloured by its kind.
   private static List<Line> createClusterBody(GreedSeal seal) {
      List<Line> lines = new ArrayList<>();
      lines.add(Line.of(coloured(seal.getRoomCount() + " Rooms", 12103840), HINT_SCALE));
      addSection(lines, "Rewards", 16767083, createRewardLines(seal));
      seal.getTrial().ifPresent(event -> addSection(lines, "Bonus", event.kind().getRgb(), createEventLines(seal)));
      addSection(lines, "Dangers", 16734794, createDangerLines(seal));
      return lines;
   }

   // An empty map gives an empty list with no header. Each amount is the stack count times the
   // configured law amount, so 3 stacks of a law configured at 5 read 15; the header becomes
   // plural once two or more laws are active.
   static List<Line> createActiveLawLines(Map<GreedLaw, Integer> activeLaws) {
      List<Line> lines = new ArrayList<>();
      if (activeLaws.isEmpty()) {
         return lines;
      } else {
         lines.add(Line.header(coloured(activeLaws.size() == 1 ? "Law" : "Laws", 12950527), 0.75F, 12950527));
         activeLaws.forEach((law, stacks) -> lines.add(Line.of(statText(law.describe(stacks * ModConfigs.GREED_CLUSTERS.getLawAmount(law))), 1.0F)));
         return lines;
      }
   }

   // Half of the scaled text width plus a margin of 24 for headers or 12 otherwise: 80 px of text
   // at scale 0.75 under a header gives 30 + 24 = 54.
   static float getTabDividerHalfWidth(Font font, Line line) {
      return font.m_92724_(line.text()) * line.scale() / 2.0F + (line.header() ? 24.0F : 12.0F);
   }

   // Adds the header and its lines only when there are lines, so empty sections leave no stray
   // header.
   private static void addSection(List<Line> lines, String header, int headerRgb, List<Line> section) {
      if (!section.isEmpty()) {
         lines.add(Line.header(coloured(header, headerRgb), 0.75F, headerRgb));
         lines.addAll(section);
      }
   }

   // Colours a leading number (or duration) and the first known keyword of a stat description
   static MutableComponent statText(String text) {
      // Trace for "+25% Greed Gain": the number "+25%" is white, the remainder " Greed Gain" finds
      // GREED_GAIN at index 1, the leading space stays white, and "Greed Gain" takes the keyword
      // colour with nothing left after it.
      Matcher numberMatch = STAT_NUMBER.matcher(text);
      String number = numberMatch.find() ? numberMatch.group() : "";
      // An empty number never matches, so text with no leading number is treated as non-time.
      boolean time = TIME_NUMBER.matcher(number).find();
      String remainder = text.substring(number.length());
      MutableComponent line = new TextComponent("");
      if (!number.isEmpty()) {
         line.m_7220_(coloured(number, time ? 10288954 : 16777215));
      }

      // Durations skip keyword colouring, so in "+30s time" the word "time" keeps the default
      // colour.
      Optional<StatKeyword> keyword = time ? Optional.empty() : StatKeyword.firstIn(remainder);
      if (keyword.isEmpty()) {
         if (!remainder.isEmpty()) {
            line.m_7220_(coloured(remainder, 16777215));
         }

         return line;
      } else {
         // indexOf finds the same first occurrence that firstIn chose, so keywordAt is never -1
         // here.
         int keywordAt = remainder.indexOf(keyword.get().word);
         int keywordEnd = keywordAt + keyword.get().word.length();
         // Include a trailing plural 's' in the highlighted keyword
         if (keywordEnd < remainder.length() && remainder.charAt(keywordEnd) == 's') {
            keywordEnd++;
         }

         if (keywordAt > 0) {
            line.m_7220_(coloured(remainder.substring(0, keywordAt), 16777215));
         }

         String keywordText = remainder.substring(keywordAt, keywordEnd);
         line.m_7220_(
            keyword.get().shimmers ? shimmering(keywordText, keyword.get().rgb()) : coloured(keywordText, keyword.get().rgb())
         );
         if (keywordEnd < remainder.length()) {
            line.m_7220_(coloured(remainder.substring(keywordEnd), 16777215));
         }

         return line;
      }
   }

   // Lines appear in a fixed order: omega room, cluster modifier and its description, cascade,
   // greed boost, chest, time from kills, keyholder, wager pillar. A cascade chance of 0.15 reads
   // "+15% " followed by its label.
   private static List<Line> createRewardLines(GreedSeal seal) {
      List<Line> lines = new ArrayList<>();
      GreedClusterPerks perks = seal.getPerks();
      if (seal.hasOmegaRoom()) {
         lines.add(Line.of(statText("1 Omega Room"), 1.0F));
      }

      perks.getClusterModifier().flatMap(VaultModifierRegistry::getOpt).ifPresent(modifier -> {
         // The modifier name shimmers in the unique-rarity colour, and its description follows on
         // a smaller hint line.
         lines.add(Line.of(shimmering(modifier.getDisplayName(), VaultGearRarity.UNIQUE.getColor().m_131265_()), 1.0F));
         lines.add(Line.of(coloured(modifier.getDisplayDescriptionFormatted(1), 12103840), HINT_SCALE));
      });
      perks.getCascade()
         .ifPresent(cascade -> lines.add(Line.of(statText("+" + Math.round(cascade.chance() * 100.0F) + "% " + cascade.label()), 1.0F)));
      // Shown only for a positive boost: 0.25 becomes "+25% Greed Gain".
      if (perks.getGreedBoost() > 0.0F) {
         lines.add(Line.of(statText("+" + Math.round(perks.getGreedBoost() * 100.0F) + "% Greed Gain"), 1.0F));
      }

      if (perks.hasGreedChest()) {
         lines.add(Line.of(statText("+1 Greed Chest"), 1.0F));
      }

      if (perks.hasTimeFromKills()) {
         lines.add(Line.of(statText("Kills can give time"), 1.0F));
      }

      if (perks.hasKeyholder()) {
         lines.add(Line.of(statText("1 Keyholder"), 1.0F));
         lines.add(Line.of(coloured("A Hoardkeeper carrying a Greed Key", 12103840), HINT_SCALE));
      }

      if (perks.hasWagerPillar()) {
         lines.add(Line.of(statText("1 Wager Pillar"), 1.0F));
         lines.add(Line.of(coloured("A wager at your Greed Tier, mid-run", 12103840), HINT_SCALE));
      }

      return lines;
   }

   // Without an active vault the reward is described at tier 1 with 0 completed bars. The reward
   // text follows the event name after ": ", and a gamble, if present, adds a hint line below.
   private static List<Line> createEventLines(GreedSeal seal) {
      List<Line> lines = new ArrayList<>();
      seal.getTrial().ifPresent(event -> {
         MutableComponent line = coloured(event.getDisplayName(), event.kind().getRgb()).m_6881_();
         int greedTier = ClientVaults.getActive().flatMap(GreedRushObjective::getActiveTier).orElse(1);
         int completedBars = ClientVaults.getActive().map(GreedRushObjective::getCompletedBars).orElse(0);
         event.getReward().ifPresent(reward -> line.m_7220_(coloured(": ", 16777215)).m_7220_(statText(reward.describe(event.rewardFactor(), greedTier, completedBars))));
         lines.add(Line.of(line, 1.0F));
         seal.getEventGamble().ifPresent(gamble -> lines.add(Line.of(coloured(describeGamble(gamble), 12103840), HINT_SCALE)));
      });
      return lines;
   }

   // The gamble's Greed is scaled by the configured party multiplier and rounded. With no vault
   // the party size defaults to 1, so 1000 Greed with a multiplier of 1.5 shows 1500.
   private static String describeGamble(GreedEventGamble gamble) {
      int partySize = ClientVaults.getActive().flatMap(GreedRushObjective::findInVault).map(GreedRushObjective::getPartySize).orElse(1);
      long greed = Math.round(gamble.getGreed() * ModConfigs.GREED_RUSH.getPartyTargetMultiplier(partySize));
      return TextUtil.fullNumber(greed) + " Greed in " + UIHelper.formatShortTimeString(gamble.getDurationTicks());
   }

   // The keeper line reads, for example, "High chance of Hoardkeepers". The champions' domain
   // modifier ID comes from config, and nothing is shown if the registry has no modifier for it.
   private static List<Line> createDangerLines(GreedSeal seal) {
      List<Line> lines = new ArrayList<>();
      GreedClusterPerks perks = seal.getPerks();
      perks.getKeeperFaction()
         .ifPresent(
            faction -> lines.add(
               Line.of(coloured((perks.hasHighKeeperChance() ? "High" : "Low") + " chance of " + getKeeperName(faction) + "s", 16747130), 1.0F)
            )
         );
      if (perks.isHunted()) {
         lines.add(Line.of(coloured("Hunted", 16747130), 1.0F));
      }

      if (perks.doesDamageRiskGreed()) {
         lines.add(Line.of(coloured("Taking damage risks Greed", 16747130), 1.0F));
      }

      if (perks.hasRainingFire()) {
         lines.add(Line.of(coloured("Raining Fire", 16747130), 1.0F));
      }

      if (perks.hasVoidFloor()) {
         lines.add(Line.of(coloured("Void Floor", 16747130), 1.0F));
      }

      if (perks.hasChampionsDomain()) {
         VaultModifierRegistry.getOpt(ModConfigs.GREED_CLUSTERS.getChampionsDomainModifier()).ifPresent(modifier -> {
            lines.add(Line.of(coloured(modifier.getDisplayName(), 16747130), 1.0F));
            lines.add(Line.of(coloured(modifier.getDisplayDescriptionFormatted(1), 12103840), HINT_SCALE));
         });
      }

      return lines;
   }

   // Only the first line is marked as starting a group; an empty group adds nothing.
   private static void addGroup(List<Line> lines, List<Line> group) {
      for (int index = 0; index < group.size(); index++) {
         lines.add(index == 0 ? group.get(index).startingGroup() : group.get(index));
      }
   }

   private static String getKeeperName(GreedNatives.Faction faction) {
      // Every faction other than DEATH is named Timekeeper.
      return faction == GreedNatives.Faction.DEATH ? "Hoardkeeper" : "Timekeeper";
   }

   // Decaying sine wobble applied after a failed break attempt
   private static float getShakeOffset(long now) {
      // With no shake running the offset is 0.
      if (shakeStartedAtMs < 0L) {
         return 0.0F;
      } else {
         float progress = GuiMotion.playingProgress(now - shakeStartedAtMs, 420L);
         // A negative progress is treated as the end of the shake; the start time is cleared so
         // later frames return early.
         if (progress < 0.0F) {
            shakeStartedAtMs = -1L;
            return 0.0F;
         } else {
            // Amplitude 3·(1−p) times sin(p·5·2π): at p=0.05 this gives 3·0.95·sin(π/2) = 2.85
            // pixels.
            return 3.0F * (1.0F - progress) * Mth.m_14031_(progress * 5.0F * 6.2831855F);
         }
      }
   }

   // Rescans barrier blocks of each open seal at most once per scan interval to find the veil centre
   private static void refreshVeilCenters(ClientLevel level, GreedClusterPlan plan) {
      long gameTime = level.m_46467_();
      // Rescans when no scan has run, when game time has gone backwards, or once 20 ticks have
      // passed: last 100 and now 119 skip, while now 120 rescans.
      if (lastBarrierScanTick < 0L || gameTime < lastBarrierScanTick || !(gameTime - lastBarrierScanTick < 20L)) {
         lastBarrierScanTick = gameTime;
         // Cleared before rebuilding, so seals that have opened since the last scan lose their
         // centre.
         VEIL_CENTERS_BY_FACE.clear();
         BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();

         for (GreedSeal seal : plan.getOpenSeals()) {
            BoundingBox face = seal.getFace();
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;

            for (int y = face.m_162396_(); y <= face.m_162400_(); y++) {
               for (int x = face.m_162395_(); x <= face.m_162399_(); x++) {
                  for (int z = face.m_162398_(); z <= face.m_162401_(); z++) {
                     position.m_122178_(x, y, z);
                     // Only positions that pass the level's check and hold a greed barrier widen
                     // the box, so broken barrier blocks shrink the veil.
                     if (level.m_46749_(position) && level.m_8055_(position).m_60713_(ModBlocks.GREED_BARRIER)) {
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        minZ = Math.min(minZ, z);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                        maxZ = Math.max(maxZ, z);
                     }
                  }
               }
            }

            // A face with no barrier found gets no entry, and findCardCenter then falls back to
            // the screen centre.
            if (minX != Integer.MAX_VALUE) {
               // The centre is the middle of the barrier box, (min+max+1)/2, so blocks 10 to 12
               // give 11.5. It is then pushed half a block inward, against the exit direction, on
               // X and Z only.
               TravelDirection inward = seal.getSpot().exitDirection().opposite();
               VEIL_CENTERS_BY_FACE.put(
                  face.m_162394_(),
                  new Vec3(
                     (minX + maxX + 1) / 2.0 + inward.getStepX() * 0.5,
                     (minY + maxY + 1) / 2.0,
                     (minZ + maxZ + 1) / 2.0 + inward.getStepZ() * 0.5
                  )
               );
            }
         }
      }
   }

   // Empty until a scan has found barriers for this seal's face.
   public static Optional<Vec3> getVeilCenter(GreedSeal seal) {
      return Optional.ofNullable(VEIL_CENTERS_BY_FACE.get(seal.getFace().m_162394_()));
   }

   // A single text component styled with the given RGB colour.
   private static Component coloured(String text, int rgb) {
      return new TextComponent(text).m_130938_(style -> style.m_178520_(rgb));
   }

   // Shimmers between the base colour and the base lifted 65% toward white; the base is also set
   // as the style colour.
   private static Component shimmering(String text, int baseRgb) {
      return ShimmerText.shimmer(text, baseRgb, ColorUtil.liftTowardWhite(baseRgb, 0.65F)).m_130938_(style -> style.m_178520_(baseRgb));
   }

   // Matching is case-sensitive, so TIME matches only a lower-case "time".
   private static enum StatKeyword {
      GILDED_CHEST("Gilded Chest", 16770092, false),
      ORNATE_CHEST("Ornate Chest", 15476005, false),
      LIVING_CHEST("Living Chest", 7536449, false),
      WOODEN_CHEST("Wooden Chest", 11233838, false),
      GREED_CHEST("Greed Chest", 16755200, false),
      GREED_CRATE("Greed Crate", 16755200, false),
      GREED_COIN("Greed Coin", 16755200, false),
      GREED_KEY("Greed Key", 16755200, false),
      GREED_GAIN("Greed Gain", 16755200, false),
      WAGER_PILLAR("Wager Pillar", 16755200, false),
      KEYHOLDER("Keyholder", 16755200, false),
      OMEGA_ROOM("Omega Room", 0, true),
      GREED("Greed", 16755200, false),
      TIME("time", 10288954, false);

      private final String word;
      private final int fixedRgb;
      private final boolean shimmers;

      private StatKeyword(String word, int fixedRgb, boolean shimmers) {
         this.word = word;
         this.fixedRgb = fixedRgb;
         this.shimmers = shimmers;
      }

      /**
       * OMEGA_ROOM reads its colour from the "omega" config entry; every other keyword uses its
       * fixed value.
       */
      private int rgb() {
         return this == OMEGA_ROOM ? ModConfigs.COLORS.getColor("omega").m_131265_() : this.fixedRgb;
      }

      // Earliest keyword in the text; on a tie the longer keyword wins
      private static Optional<StatKeyword> firstIn(String text) {
         // For "Greed Chest", GREED and GREED_CHEST both match at 0, and the longer GREED_CHEST
         // wins. A tie can only happen after a first hit, because foundAt starts at MAX_VALUE.
         StatKeyword found = null;
         int foundAt = Integer.MAX_VALUE;

         for (StatKeyword keyword : values()) {
            int at = text.indexOf(keyword.word);
            if (at >= 0 && (at < foundAt || at == foundAt && keyword.word.length() > found.word.length())) {
               found = keyword;
               foundAt = at;
            }
         }

         return Optional.ofNullable(found);
      }
   }
}
