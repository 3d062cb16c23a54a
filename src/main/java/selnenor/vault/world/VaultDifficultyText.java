/*
 * Builds chat text describing a vault difficulty and announces a locked difficulty to a vault's
 * runners. describe gathers one gray line per rule, reading mob, boss and bounty values from the
 * difficulty itself and champion, downed, herald and brazier settings from ModConfigs.
 * withDescription folds those lines into a hover tooltip on any text. announceLock reaches
 * withDescription through lockLine and only sends when the runners' settings disagree, naming the
 * first runner with a player whose chosen difficulty matches the locked one.
 */
package selnenor.vault.world;

import selnenor.vault.config.ChampionsConfig;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultDifficultyLock;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;

public final class VaultDifficultyText {
   private static final int FIRST_DOWN = 0;
   private static final int TICKS_PER_SECOND = 20;

   private VaultDifficultyText() {
   }

   public static List<Component> describe(VaultDifficulty difficulty) {
      List<Component> lines = new ArrayList<>();
      // The header keeps the difficulty's own name in white; every later line goes through line
      // and is gray.
      lines.add(difficulty.getDisplayName().m_6881_().m_130940_(ChatFormatting.WHITE));
      lines.add(line("Mobs: " + TextUtil.percent(difficulty.getHeathMultiplier()) + " health, " + TextUtil.percent(difficulty.getDamageMultiplier()) + " damage"));
      lines.add(line("Bosses: " + TextUtil.percent(difficulty.getBossHealthMultiplier()) + " health, " + TextUtil.percent(difficulty.getBossDamageMultiplier()) + " damage"));
      lines.add(line("Champions: " + championPowers(ModConfigs.CHAMPIONS.ruleFor(difficulty))));
      lines.add(line(difficulty.isTrapChestDisappear() ? "Trap chests vanish after they go off" : "Trap chests stay after they go off"));
      if (difficulty.shouldAddAntiNerdPoleAi()) {
         lines.add(line("Fighters throw bricks at players above them"));
      }

      // Integer division truncates, so 130 bleed-out ticks show as 6 s.
      lines.add(line("Downed: " + ModConfigs.DOWNED.getBleedOutTicks(difficulty.name(), 0) / 20 + " s before you bleed out"));
      lines.add(line("Herald kill zone: " + ModConfigs.HERALD.getZoneRadius(difficulty) + " block radius"));
      lines.add(line("Brazier waves: " + waveMix(ModConfigs.MONOLITH.waveMobGroupsFor(difficulty))));
      // Time limits are shown as the reciprocal of the divisor; a divisor of 2 shows a 0.5 share.
      lines.add(line("Bounty targets " + TextUtil.percent(difficulty.getBountyCountMultiplier()) + ", bounty time limits " + TextUtil.percent(1.0 / difficulty.getBountyTimeDivisor())));
      return lines;
   }

   public static MutableComponent withDescription(MutableComponent text, VaultDifficulty difficulty) {
      MutableComponent hover = new TextComponent("");
      List<Component> lines = describe(difficulty);

      for (int index = 0; index < lines.size(); index++) {
         // A newline goes before every line but the first, so the tooltip has no leading or
         // trailing blank line.
         if (index > 0) {
            hover.m_130946_("\n");
         }

         hover.m_7220_(lines.get(index));
      }

      return text.m_130938_(style -> style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hover)));
   }

   public static void announceLock(Vault vault, VaultDifficulty locked) {
      // The HashSet drops duplicate settings, so with a single runner or all runners agreeing,
      // nothing is sent.
      if (new HashSet<>(VaultDifficultyLock.runnerSettings(vault)).size() > 1) {
         Collection<Runner> runners = vault.get(Vault.LISTENERS).getAll(Runner.class);
         Component line = lockLine(locked, setterName(runners, locked));
         // Runners without a present player are skipped.
         runners.forEach(runner -> runner.getPlayer().ifPresent(player -> player.m_6352_(line, Util.f_137441_)));
      }
   }

   private static Optional<String> setterName(Collection<Runner> runners, VaultDifficulty locked) {
      // Takes the first runner, in collection order, whose chosen difficulty is the locked one and
      // who has a player. If there is none, the result is empty and lockLine leaves out the "set
      // by" part.
      return runners.stream()
         .filter(runner -> runner.getOptional(Runner.DIFFICULTY).orElse(null) == locked)
         .flatMap(runner -> runner.getPlayer().stream())
         .findFirst()
         .map(player -> player.m_36316_().getName());
   }

   private static Component lockLine(VaultDifficulty locked, Optional<String> setterName) {
      MutableComponent line = new TextComponent("Vault difficulty: ")
         .m_130940_(ChatFormatting.GRAY)
         .m_7220_(withDescription(locked.getDisplayName().m_6881_().m_130940_(ChatFormatting.WHITE), locked));
      setterName.ifPresent(name -> line.m_7220_(new TextComponent(" (set by " + name + ")").m_130940_(ChatFormatting.GRAY)));
      return line;
   }

   private static Component line(String text) {
      return new TextComponent(text).m_130940_(ChatFormatting.GRAY);
   }

   private static String championPowers(ChampionsConfig.DifficultyRule rule) {
      // Both flags are checked before either alone so that the combined wording wins.
      if (rule.rollsAura() && rule.rollsOnHit()) {
         return "auras and on-hit powers";
      }
      if (rule.rollsAura()) {
         return "auras";
      }

      return rule.rollsOnHit() ? "on-hit powers" : "no powers";
   }

   private static String waveMix(Map<String, Integer> groupWeights) {
      // A zero or negative total, including an empty map, yields "none" and avoids dividing by
      // zero.
      int total = groupWeights.values().stream().mapToInt(Integer::intValue).sum();
      if (total <= 0) {
         return "none";
      }
      // Each positive weight becomes its share of the total, followed by its short group name. For
      // example, weights 3 and 1 give shares 0.75 and 0.25, formatted by TextUtil.percent and
      // joined with commas in the map's entry order.
      return groupWeights.entrySet()
         .stream()
         .filter(entry -> entry.getValue() > 0)
         .map(entry -> TextUtil.percent((double)entry.getValue() / total) + " " + groupName(entry.getKey()))
         .collect(Collectors.joining(", "));
   }

   private static String groupName(String groupId) {
      // 58 is ':', the namespace separator
      int separator = groupId.lastIndexOf(58);
      // "ns:zombie" gives "zombie"; an id without a colon is returned whole.
      return separator < 0 ? groupId : groupId.substring(separator + 1);
   }
}
