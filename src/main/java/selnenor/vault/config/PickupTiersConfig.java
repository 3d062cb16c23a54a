/*
 * Maps vault pickups to one of four display tiers, read from the "pickup_tiers" config. Gear is
 * looked up by a lowercase rarity name or by the fixed keys "mixed_roll" and "legendary", and
 * other items by their id string. Each entry holds a base tier that can be raised by level steps.
 * Any lookup that finds no entry falls back to defaultTier. Item ids are parsed into a lazy cache
 * on the first item lookup, and reset clears that cache.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import selnenor.vault.gear.VaultGearRarity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class PickupTiersConfig extends Config {
   private static final String MIXED_ROLL_KEY = "mixed_roll";
   private static final String LEGENDARY_KEY = "legendary";
   @Expose
   private PickupTiersConfig.Tier defaultTier;
   @Expose
   private PickupTiersConfig.Tier scrappedTier;
   @Expose
   private Map<String, PickupTiersConfig.TierEntry> gear;
   @Expose
   private Map<String, PickupTiersConfig.TierEntry> items;
   /**
    * Not serialized; built by itemsById() from the string keys of items and set to null by reset
    * so the next lookup rebuilds it.
    */
   private transient Map<ResourceLocation, PickupTiersConfig.TierEntry> itemsById;

   public String getName() {
      return "pickup_tiers";
   }

   protected void reset() {
      this.defaultTier = PickupTiersConfig.Tier.PLAIN;
      this.scrappedTier = PickupTiersConfig.Tier.NOTABLE;
      this.gear = new LinkedHashMap<>();
      this.gear.put("mixed_roll", new PickupTiersConfig.TierEntry(PickupTiersConfig.Tier.NOTABLE));
      this.gear.put(gearKey(VaultGearRarity.SCRAPPY), new PickupTiersConfig.TierEntry(PickupTiersConfig.Tier.PLAIN));
      this.gear.put(gearKey(VaultGearRarity.COMMON), new PickupTiersConfig.TierEntry(PickupTiersConfig.Tier.PLAIN));
      this.gear.put(gearKey(VaultGearRarity.RARE), new PickupTiersConfig.TierEntry(PickupTiersConfig.Tier.NOTABLE));
      this.gear.put(gearKey(VaultGearRarity.EPIC), new PickupTiersConfig.TierEntry(PickupTiersConfig.Tier.RARE));
      this.gear.put(gearKey(VaultGearRarity.OMEGA), new PickupTiersConfig.TierEntry(PickupTiersConfig.Tier.JACKPOT));
      this.gear.put(gearKey(VaultGearRarity.UNIQUE), new PickupTiersConfig.TierEntry(PickupTiersConfig.Tier.JACKPOT));
      this.gear.put(gearKey(VaultGearRarity.CHAOTIC), new PickupTiersConfig.TierEntry(PickupTiersConfig.Tier.JACKPOT));
      this.gear.put("legendary", new PickupTiersConfig.TierEntry(PickupTiersConfig.Tier.JACKPOT));
      this.items = new LinkedHashMap<>();
      this.itemsById = null;
   }

   protected boolean isValid() {
      // Also requires every item key to give a non-null result from ResourceLocation.m_135820_, so
      // an unusable id string rejects the whole file rather than reaching the parse in
      // itemsById().
      return this.defaultTier != null
         && this.scrappedTier != null
         && this.gear != null
         && this.items != null
         && this.gear.values().stream().allMatch(entry -> entry != null && entry.isComplete())
         && this.items.values().stream().allMatch(entry -> entry != null && entry.isComplete())
         && this.items.keySet().stream().allMatch(id -> ResourceLocation.m_135820_(id) != null);
   }

   public PickupTiersConfig.Tier tierOfItem(@Nullable ResourceLocation itemId, int level) {
      // HashMap.get accepts a null key, so a null itemId simply finds no entry and returns
      // defaultTier.
      PickupTiersConfig.TierEntry entry = this.itemsById().get(itemId);
      return entry == null ? this.defaultTier : entry.tierAt(level);
   }

   public PickupTiersConfig.Tier tierOfGearRarity(VaultGearRarity rarity, int level) {
      return this.tierOfGear(gearKey(rarity), level);
   }

   public PickupTiersConfig.Tier tierOfMixedRoll(int level) {
      return this.tierOfGear("mixed_roll", level);
   }

   public PickupTiersConfig.Tier tierOfLegendary(int level) {
      return this.tierOfGear("legendary", level);
   }

   public PickupTiersConfig.Tier scrappedTier() {
      return this.scrappedTier;
   }

   private PickupTiersConfig.Tier tierOfGear(String key, int level) {
      // A rarity or fixed key absent from the map, for example one removed from the JSON, yields
      // defaultTier instead of failing.
      PickupTiersConfig.TierEntry entry = this.gear.get(key);
      return entry == null ? this.defaultTier : entry.tierAt(level);
   }

   private Map<ResourceLocation, PickupTiersConfig.TierEntry> itemsById() {
      if (this.itemsById == null) {
         Map<ResourceLocation, PickupTiersConfig.TierEntry> parsed = new HashMap<>();
         this.items.forEach((id, entry) -> parsed.put(ResourceLocation.parse(id), entry));
         this.itemsById = parsed;
      }

      return this.itemsById;
   }

   private static String gearKey(VaultGearRarity rarity) {
      // Locale.ROOT keeps the lowercase mapping the same on every system locale; EPIC becomes
      // "epic", matching the keys written by reset.
      return rarity.name().toLowerCase(Locale.ROOT);
   }

   /**
    * Declaration order is the tier ranking used by atLeast, from PLAIN (lowest) to JACKPOT
    * (highest), so reordering constants changes results; the serialized names are the lowercase
    * forms used in the JSON.
    */
   public static enum Tier {
      @SerializedName("plain")
      PLAIN,
      @SerializedName("notable")
      NOTABLE,
      @SerializedName("rare")
      RARE,
      @SerializedName("jackpot")
      JACKPOT;

      public PickupTiersConfig.Tier atLeast(PickupTiersConfig.Tier floor) {
         // Returns the higher of the two by ordinal: PLAIN.atLeast(NOTABLE) gives NOTABLE, while
         // RARE.atLeast(NOTABLE) stays RARE.
         return this.ordinal() >= floor.ordinal() ? this : floor;
      }
   }

   public static class TierEntry {
      @Expose
      private PickupTiersConfig.Tier tier;
      @Expose
      private List<PickupTiersConfig.TierStep> steps;

      /**
       * An entry built here has no steps, so tierAt returns this tier at every level.
       */
      public TierEntry(final PickupTiersConfig.Tier tier) {
         this.tier = tier;
      }

      private PickupTiersConfig.Tier tierAt(int level) {
         PickupTiersConfig.Tier reached = this.tier;
         if (this.steps == null) {
            return reached;
         } else {
            // the reached step with the highest fromLevel wins
            int reachedFromLevel = Integer.MIN_VALUE;

            for (PickupTiersConfig.TierStep step : this.steps) {
               if (level >= step.fromLevel && step.fromLevel >= reachedFromLevel) {
                  reached = step.tier;
                  reachedFromLevel = step.fromLevel;
               }
            }

            return reached;
         }
      }

      private boolean isComplete() {
         // Steps may be absent, but any listed step needs a tier; fromLevel is a primitive int and
         // defaults to 0 when omitted.
         return this.tier != null && (this.steps == null || this.steps.stream().allMatch(step -> step != null && step.tier != null));
      }
   }

   public static class TierStep {
      @Expose
      private int fromLevel;
      @Expose
      private PickupTiersConfig.Tier tier;
   }
}
