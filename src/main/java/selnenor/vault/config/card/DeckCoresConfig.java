/*
 * Loads the deck core settings from the card/cores config and answers lookups on them: tier
 * weights, requirement types with per-tier need ranges, greed core thresholds and chances, income
 * ranges, the colour line bonus, weighted kind pools, and per-look model, name colour and layer
 * tints. reset fills every field with defaults, and isValid gates a loaded file on its required
 * parts being present. Lookups differ on missing keys: old ids and pools return empty Optionals,
 * models throw, name colours fall back to a default and layer tints to an empty list. Layer tint
 * strings stay raw until getLayerTints parses them on each call.
 */
package selnenor.vault.config.card;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.config.HexColors;
import selnenor.vault.config.entry.FloatRangeEntry;
import selnenor.vault.config.entry.IntRangeEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DeckCoresConfig extends Config {
   /**
    * Paired with legendaryWeight as relative weights; isValid only checks that their sum is
    * positive, so the defaults 85 and 15 (sum 100) pass, as would 100 and 0.
    */
   @Expose
   private int greaterWeight;
   @Expose
   private int legendaryWeight;
   /**
    * Each entry has a type, a weight and optional need ranges per tier; isValid rejects a null or
    * empty list.
    */
   @Expose
   private List<DeckCoresConfig.Requirement> requirements;
   @Expose
   private DeckCoresConfig.GreedCore greedCore;
   @Expose
   private DeckCoresConfig.Income income;
   @Expose
   private DeckCoresConfig.ColourLine colourLine;
   /**
    * Maps an old id to a kind, so several old ids can share one kind: the defaults send both
    * "harvest" and "fortune" to "harvest".
    */
   @Expose
   private Map<String, String> kindsByOldId;
   /**
    * Named lists of weighted kinds, read through getPool by name.
    */
   @Expose
   private Map<String, List<DeckCoresConfig.PoolEntry>> pools;
   /**
    * Look to model location; getModel throws for a look missing here instead of using a default.
    */
   @Expose
   private Map<String, String> models;
   /**
    * Looks missing here get the fallback colour in getNameColour.
    */
   @Expose
   private Map<String, Integer> nameColours;
   @Expose
   private int recycleJuice;
   /**
    * Per look, per layer colours: gem, none (untinted) or a #RRGGBB colour.
    */
   @Expose
   private Map<String, List<String>> layerTints;

   @Override
   public String getName() {
      return "card%scores".formatted(File.separator);
   }

   public int getGreaterWeight() {
      return this.greaterWeight;
   }

   public int getLegendaryWeight() {
      return this.legendaryWeight;
   }

   public List<DeckCoresConfig.Requirement> getRequirements() {
      return this.requirements;
   }

   public DeckCoresConfig.GreedCore getGreedCore() {
      return this.greedCore;
   }

   public DeckCoresConfig.Income getIncome() {
      return this.income;
   }

   public DeckCoresConfig.ColourLine getColourLine() {
      return this.colourLine;
   }

   /**
    * The argument is used as an old-id key; an unmapped id gives an empty Optional, not an error.
    */
   public Optional<String> kindOfOldId(String kind) {
      return Optional.ofNullable(this.kindsByOldId.get(kind));
   }

   public Optional<List<DeckCoresConfig.PoolEntry>> getPool(String name) {
      return Optional.ofNullable(this.pools.get(name));
   }

   /**
    * Failing fast turns a missing look into an IllegalStateException that names the look.
    */
   public String getModel(String look) {
      String model = this.models.get(look);
      if (model == null) {
         throw new IllegalStateException("card/cores has no model for " + look);
      } else {
         return model;
      }
   }

   public int getRecycleJuice() {
      return this.recycleJuice;
   }

   /**
    * The tint of every layer of the look; empty when the look has no layer tints.
    */
   public List<DeckCoresConfig.LayerTint> getLayerTints(String look) {
      // Every entry is parsed through layerTintOf, so one bad entry throws for the whole look;
      // Stream.toList gives an unmodifiable list.
      return this.layerTints == null ? List.of() : this.layerTints.getOrDefault(look, List.of()).stream().map(DeckCoresConfig::layerTintOf).toList();
   }

   /**
    * Only the exact, case-sensitive strings "gem" and "none" map to the shared constants; any
    * string starting with "#" goes to HexColors.parse with a context label. For example, "#FFC21A"
    * becomes a non-gem tint holding the parsed colour, while "Gem" or "red" throws.
    */
   private static DeckCoresConfig.LayerTint layerTintOf(String entry) {
      if (entry.equals("gem")) {
         return DeckCoresConfig.LayerTint.GEM;
      } else if (entry.equals("none")) {
         return DeckCoresConfig.LayerTint.NONE;
      } else if (entry.startsWith("#")) {
         return new DeckCoresConfig.LayerTint(false, HexColors.parse("card/cores layerTints", entry));
      } else {
         throw new IllegalStateException("card/cores layerTints has an unknown layer \"" + entry + "\", layers: gem, none or a #RRGGBB colour");
      }
   }

   public int getNameColour(String look) {
      // The fallback equals the defaults given to harvest and bounty.
      return this.nameColours.getOrDefault(look, 16748120);
   }

   @Override
   protected boolean isValid() {
      // Neither layerTints nor recycleJuice is checked here, so a file without them still passes.
      return this.requirements != null
         && !this.requirements.isEmpty()
         && this.greedCore != null
         && this.income != null
         && this.colourLine != null
         && this.colourLine.kinds != null
         && this.kindsByOldId != null
         && this.pools != null
         && this.models != null
         && this.nameColours != null
         && this.greaterWeight + this.legendaryWeight > 0;
   }

   @Override
   protected void reset() {
      this.greaterWeight = 85;
      this.legendaryWeight = 15;
      // The list is wrapped in an ArrayList so it can be changed later. Only foil, max_foil and
      // linked have ranges; the other three pass null, so getNeed reports them as empty for both
      // tiers.
      this.requirements = new ArrayList<>(
         List.of(
            new DeckCoresConfig.Requirement("foil", 1, new IntRangeEntry(4, 6), new IntRangeEntry(8, 12)),
            new DeckCoresConfig.Requirement("max_foil", 1, new IntRangeEntry(8, 10), new IntRangeEntry(4, 6)),
            new DeckCoresConfig.Requirement("linked", 1, new IntRangeEntry(3, 4), new IntRangeEntry(6, 8)),
            new DeckCoresConfig.Requirement("column", 1, null, null),
            new DeckCoresConfig.Requirement("row_colour", 1, null, null),
            new DeckCoresConfig.Requirement("rainbow", 1, null, null)
         )
      );
      this.greedCore = new DeckCoresConfig.GreedCore();
      // With these defaults, a greed tier of 10 through 21 reaches the two-line threshold, and 22
      // or more also reaches the three-line one.
      this.greedCore.twoLinesFromGreedTier = 10;
      this.greedCore.threeLinesFromGreedTier = 22;
      this.greedCore.chance = 0.25F;
      this.greedCore.threeLinesChance = 0.2F;
      this.greedCore.extraLegendaryChance = 0.075F;
      this.income = new DeckCoresConfig.Income();
      this.income.harvest = new FloatRangeEntry(0.1F, 0.3F);
      this.income.bountyCrateTiers = new IntRangeEntry(2, 4);
      this.income.bountyResourceCards = new IntRangeEntry(6, 10);
      this.colourLine = new DeckCoresConfig.ColourLine();
      this.colourLine.bonus = 0.1F;
      this.colourLine.kinds = new ArrayList<>(List.of("stat", "harvest", "bounty"));
      // LinkedHashMap keeps entries in insertion order when the defaults are written out.
      this.kindsByOldId = new LinkedHashMap<>();
      this.kindsByOldId.put("harvest", "harvest");
      this.kindsByOldId.put("fortune", "harvest");
      this.kindsByOldId.put("bounty", "bounty");
      this.pools = new LinkedHashMap<>();
      // The weights sum to 11, so a weighted pick from the default pool takes stat 8/11, harvest
      // 2/11 and bounty 1/11 of the time.
      this.pools.put("default", new ArrayList<>(List.of(new DeckCoresConfig.PoolEntry("stat", 8), new DeckCoresConfig.PoolEntry("harvest", 2), new DeckCoresConfig.PoolEntry("bounty", 1))));
      this.pools.put("greed_core", new ArrayList<>(List.of(new DeckCoresConfig.PoolEntry("greed", 1))));
      this.models = new LinkedHashMap<>();
      this.models.put("greater", "the_vault:deck_cores/greater_core#inventory");
      this.models.put("legendary", "the_vault:deck_cores/legendary_core#inventory");
      // Both greed looks reuse the legendary model, while harvest and bounty have their own.
      this.models.put("greed", "the_vault:deck_cores/legendary_core#inventory");
      this.models.put("greater_greed", "the_vault:deck_cores/legendary_core#inventory");
      this.models.put("harvest", "the_vault:deck_cores/harvest_core#inventory");
      this.models.put("bounty", "the_vault:deck_cores/bounty_core#inventory");
      this.nameColours = new LinkedHashMap<>();
      this.nameColours.put("greater", 8378111);
      this.nameColours.put("legendary", 16755200);
      this.nameColours.put("greed", 16761370);
      this.nameColours.put("greater_greed", 15239696);
      this.nameColours.put("harvest", 16748120);
      this.nameColours.put("bounty", 16748120);
      this.recycleJuice = 16;
      this.layerTints = new LinkedHashMap<>();
      // Each default look has three layers; the first is always gem-tinted, and the greed looks
      // give the second a fixed colour.
      this.layerTints.put("greater", List.of("gem", "none", "none"));
      this.layerTints.put("legendary", List.of("gem", "none", "none"));
      this.layerTints.put("greed", List.of("gem", "#FFC21A", "none"));
      this.layerTints.put("greater_greed", List.of("gem", "#E88A10", "none"));
   }

   /**
    * Holds the bonus and the kinds it applies to; isValid requires kinds to be non-null because
    * rollsOn reads it directly.
    */
   public static class ColourLine {
      @Expose
      private float bonus;
      @Expose
      private List<String> kinds;

      public float getBonus() {
         return this.bonus;
      }

      /**
       * An exact, case-sensitive list match, so "Stat" does not match "stat".
       */
      public boolean rollsOn(String kind) {
         return this.kinds.contains(kind);
      }
   }

   /**
    * Plain holder of the greed tier thresholds and roll chances, filled only by Gson or reset.
    */
   public static class GreedCore {
      @Expose
      private int twoLinesFromGreedTier;
      @Expose
      private int threeLinesFromGreedTier;
      @Expose
      private float chance;
      @Expose
      private float threeLinesChance;
      @Expose
      private float extraLegendaryChance;

      public int getTwoLinesFromGreedTier() {
         return this.twoLinesFromGreedTier;
      }

      public int getThreeLinesFromGreedTier() {
         return this.threeLinesFromGreedTier;
      }

      public float getChance() {
         return this.chance;
      }

      public float getThreeLinesChance() {
         return this.threeLinesChance;
      }

      public float getExtraLegendaryChance() {
         return this.extraLegendaryChance;
      }
   }

   /**
    * The income ranges of the rolling cores.
    */
   public static class Income {
      @Expose
      private FloatRangeEntry harvest;
      @Expose
      private IntRangeEntry bountyCrateTiers;
      @Expose
      private IntRangeEntry bountyResourceCards;

      public FloatRangeEntry getHarvest() {
         return this.harvest;
      }

      public IntRangeEntry getBountyCrateTiers() {
         return this.bountyCrateTiers;
      }

      public IntRangeEntry getBountyResourceCards() {
         return this.bountyResourceCards;
      }
   }

   /**
    * One weighted kind within a named pool; a weight is only meaningful relative to the other
    * entries in the same pool.
    */
   public static class PoolEntry {
      @Expose
      private String kind;
      @Expose
      private int weight;

      public PoolEntry(String kind, int weight) {
         this.kind = kind;
         this.weight = weight;
      }

      public String getKind() {
         return this.kind;
      }

      public int getWeight() {
         return this.weight;
      }
   }

   /**
    * A requirement type with its weight and an optional need range for each tier; either range may
    * be null.
    */
   public static class Requirement {
      @Expose
      private String type;
      @Expose
      private int weight;
      @Expose
      private IntRangeEntry greater;
      @Expose
      private IntRangeEntry legendary;

      public Requirement(String type, int weight, IntRangeEntry greater, IntRangeEntry legendary) {
         this.type = type;
         this.weight = weight;
         this.greater = greater;
         this.legendary = legendary;
      }

      public String getType() {
         return this.type;
      }

      public int getWeight() {
         return this.weight;
      }

      /**
       * Picks the legendary range when the flag is true and the greater range otherwise; the
       * Optional is empty when that tier has no range, as with column, row_colour and rainbow in
       * the defaults.
       */
      public Optional<IntRangeEntry> getNeed(boolean legendary) {
         return Optional.ofNullable(legendary ? this.legendary : this.greater);
      }
   }

   /**
    * One entry of a look's layer tints: {@code gem} marks a gem-tinted layer, otherwise {@code fixedRgb}
    * is the layer's colour (white when untinted).
    */
   public record LayerTint(boolean gem, int fixedRgb) {
      /**
       * GEM and NONE share the untinted colour value and differ only in the gem flag, so code
       * reading a NONE layer gets the same colour as an untinted one.
       */
      private static final int UNTINTED_RGB = 16777215;
      private static final DeckCoresConfig.LayerTint GEM = new DeckCoresConfig.LayerTint(true, 16777215);
      private static final DeckCoresConfig.LayerTint NONE = new DeckCoresConfig.LayerTint(false, 16777215);
   }
}
