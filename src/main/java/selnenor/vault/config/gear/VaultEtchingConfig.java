/*
 * Holds the etching definitions from the gear/etchings config, keyed by id. It also holds named
 * groups of gear types and, for each etching, score ranges per greed tier. On load, onLoad first
 * rejects invalid legacy ranges, which aborts loading, and then only logs problems with each
 * entry's ability list. reset rebuilds the defaults from the gear attribute registry. Callers read
 * entries through the getters and ask boostsAbility whether an entry applies to a given ability.
 */
package selnenor.vault.config.gear;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.config.BooleanFlagGenerator;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.config.FloatAttributeGenerator;
import selnenor.vault.gear.attribute.config.IntegerAttributeGenerator;
import selnenor.vault.gear.attribute.config.PairAttributeGenerator;
import selnenor.vault.gear.attribute.config.ThroupleAttributeGenerator;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.Getter;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

public class VaultEtchingConfig extends Config {

   /**
    * A LinkedHashMap keeps the JSON order. getEtchingConfigs hands out a copied list, but
    * getEtchingIds returns the map's live key set, so removing from that set removes entries here.
    */
   @Expose public Map<ResourceLocation, VaultEtchingConfig.EtchingEntry> ETCHINGS = new LinkedHashMap<>();

   /**
    * Entries refer to these groups by name through typeGroups; the shown code never checks those
    * names against this map.
    */
   @Expose private Map<String, Set<VaultGearType>> groups = new LinkedHashMap<>();
   /**
    * The outer key is an etching id and the inner key is a greed tier.
    */
   @Expose private Map<ResourceLocation, Map<Integer, VaultEtchingConfig.LegacyRange>> legacyRanges = new LinkedHashMap<>();

   public String getName() {
      return "gear/etchings";
   }

   /**
    * A missing etching and a missing tier both give an empty result. For example, an etching with
    * a range only for tier 2, looked up at tier 3, returns empty.
    */
   public Optional<VaultEtchingConfig.LegacyRange> getLegacyRange(ResourceLocation etchingId, int greedTier) {
      Map<Integer, VaultEtchingConfig.LegacyRange> rangesByGreedTier = this.legacyRanges.get(etchingId);
      return rangesByGreedTier == null ? Optional.empty() : Optional.ofNullable(rangesByGreedTier.get(greedTier));
   }

   @Nullable
   public VaultEtchingConfig.EtchingEntry getEtchingConfig(ResourceLocation id) {
      return this.ETCHINGS.get(id);
   }

   public List<VaultEtchingConfig.EtchingEntry> getEtchingConfigs() {
      return new ArrayList<>(this.ETCHINGS.values());
   }

   public Set<ResourceLocation> getEtchingIds() {
      return this.ETCHINGS.keySet();
   }

   /**
    * An unknown name gives an empty set rather than null, so callers can iterate the result
    * directly.
    */
   public Set<VaultGearType> getGroup(String name) {
      return this.groups.getOrDefault(name, Collections.emptySet());
   }

   public Set<String> getGroupNames() {
      return this.groups.keySet();
   }

   protected void onLoad(@Nullable Config oldConfigInstance) {
      super.onLoad(oldConfigInstance);

      // A null map is replaced before the checks below and before getLegacyRange, so neither has
      // to handle null.
      if (this.legacyRanges == null) {
         this.legacyRanges = new LinkedHashMap<>();
      }
      // missing or inverted legacyRanges are rejected
      this.legacyRanges.forEach((etchingId, rangesByGreedTier) ->
              rangesByGreedTier.forEach((greedTier, range) -> {
                 // Equal bounds pass. Only a null range or max below min throws, and the throw
                 // stops the whole load.
                 if (range == null || range.getMax() < range.getMin()) {
                    throw new IllegalStateException("gear/etchings.json: legacyRanges " + etchingId
                            + " greed tier " + greedTier + " needs min <= max");
                 }
              })
      );

      // an unknown ability id or a half-declared etching is only logged,
      // the rest of the config still loads
      this.ETCHINGS.forEach((etchingId, entry) ->
              entry.logAbilityListProblems(etchingId));
   }

   /**
    * Each collection is emptied before it is refilled, so calling reset again does not pile up
    * duplicate groups or entries.
    */
   protected void reset() {
      this.legacyRanges = new LinkedHashMap<>();
      // default gear type groups
      this.groups.clear();
      this.groups.put("Defensive", EnumSet.of(
         VaultGearType.HELMET,
         VaultGearType.CHESTPLATE,
         VaultGearType.LEGGINGS,
         VaultGearType.BOOTS
      ));
      this.groups.put("Offensive", EnumSet.of(VaultGearType.SWORD, VaultGearType.AXE));
      this.groups.put("Utility", EnumSet.of(
         VaultGearType.WAND,
         VaultGearType.FOCUS,
         VaultGearType.SHIELD
      ));
      // every registered etching attribute gets a default EtchingEntry named after its id path
      this.ETCHINGS.clear();
      // Only registry ids whose m_135815_ value starts with "etching_" become default entries;
      // every other attribute is skipped.
      VaultGearAttributeRegistry.getRegistry().forEach((attr) -> {
         ResourceLocation id = attr.getRegistryName();
         if (id != null && id.m_135815_().startsWith("etching_")) {
            // A default entry starts with an empty description, minGreedTier 0 and the single
            // group "Offensive".
            VaultEtchingConfig.EtchingEntry entry = new VaultEtchingConfig.EtchingEntry(id.m_135815_(), "", 16777215);
            entry.typeGroups.add("Offensive");
            entry.attributes = new EtchingTierConfig.EtchingAttributeGroup();
            EtchingTierConfig.EtchingModifierTierGroup group = new EtchingTierConfig.EtchingModifierTierGroup(attr, "EtchingGroup", id.m_135815_());
            // Every default etching gets one plain roll from greed tier 0, so each can be given.
            group.add(0, new EtchingTierConfig.EtchingModifierTier(0, 100, plainRoll(id.m_135815_(), attr)));
            entry.attributes.add(group);

            this.ETCHINGS.put(id, entry);
         }
      });
   }

   /**
    * The plainest roll of a default etching: a share of 0.1 to 0.2, a count of 1 to 2 or a set
    * flag; the etchings of two or three values name their radius, ticks, effect or Nova spec here.
    */
   @SuppressWarnings({"rawtypes", "unchecked"})
   private static Object plainRoll(String path, VaultGearAttribute<?> attr) {
      FloatAttributeGenerator.Range share = new FloatAttributeGenerator.Range(0.1F, 0.2F);
      IntegerAttributeGenerator.Range count = new IntegerAttributeGenerator.Range(1, 2);
      IntegerAttributeGenerator.Range ticks = new IntegerAttributeGenerator.Range(100, 200);
      ConfigurableAttributeGenerator<?, ?> generator = attr.getGenerator();
      return switch (path) {
         case "etching_glacial_shatter_explosion" -> new PairAttributeGenerator.Config2<>(share, new FloatAttributeGenerator.Range(3.0F, 4.0F), "percentAD", "range");
         case "etching_life_tap_lucky_hit" -> new PairAttributeGenerator.Config2<>(share, ticks);
         case "etching_spirit_walk_ability" -> new PairAttributeGenerator.Config2<>("Nova_Base", new IntegerAttributeGenerator.Range(10, 20));
         // Ice bolt effects last seconds; an empty stun effect is the plain stun.
         case "etching_ice_bolt_effect_etching" -> ((ThroupleAttributeGenerator) generator).new Config("the_vault:slowness", share, count);
         case "etching_stone_fall_stun" -> ((ThroupleAttributeGenerator) generator).new Config(share, new IntegerAttributeGenerator.Range(20, 40), "");
         case "etching_lucky_vulnerable", "etching_totem_player_damage_effect" -> ((ThroupleAttributeGenerator) generator).new Config("the_vault:vulnerable", ticks, count);
         case "etching_storm_arrow_blizzard_effect" -> ((ThroupleAttributeGenerator) generator).new Config("the_vault:chilled", ticks, count);
         default -> generator instanceof PairAttributeGenerator ? new PairAttributeGenerator.Config2<>(share, share)
                 : generator instanceof IntegerAttributeGenerator ? count
                 : generator instanceof BooleanFlagGenerator ? new BooleanFlagGenerator.BooleanFlag(true)
                 : share;
      };
   }

   public static class EtchingEntry {

      /**
       * An entry counts as retired when minGreedTier is at or above this value: 999 and 1000 are
       * retired, 998 is not.
       */
      private static final int RETIRED_MIN_GREED_TIER = 999;

      /**
       * Used whenever typeGroups is null or empty.
       */
      private static final List<String> ANY_GEAR_TYPE_GROUPS = List.of("Offensive", "Defensive", "Utility");

      @Expose @Getter private String name;
      @Expose @Getter private String description;
      @Expose @Getter private int color;
      @Expose @Getter private int minGreedTier;
      @Expose @Getter private List<String> typeGroups = new ArrayList<>();
      @Expose @Getter EtchingTierConfig.EtchingAttributeGroup attributes = new EtchingTierConfig.EtchingAttributeGroup();
      @Expose @Getter private VaultGearModifier.AffixType affixType = VaultGearModifier.AffixType.PREFIX;

      /**
       * These three fields may be left out of the JSON. The getters turn a null value into an
       * empty Optional, an empty list or an empty string.
       */
      @Expose @Nullable private VaultEtchingConfig.AbilityEtchingKind kind = null;
      @Expose @Nullable private List<String> abilities = null;
      @Expose @Nullable private String build = null;
      /** Model location ("namespace:path#variant") drawn over an etching item of this entry; may be left out. */
      @Expose @Nullable private String itemOverlay = null;

      public EtchingEntry(String name, String description, int color) {
         this.name = name;
         this.description = description;
         this.color = color;
         this.minGreedTier = 0;
      }

      public TextColor getComponentColor() {
         return TextColor.m_131266_(this.color);
      }

      public MutableComponent getColoredDescription() { return TextUtil.applyColorTags(description); }

      public Optional<VaultEtchingConfig.AbilityEtchingKind> getKind() {
         return Optional.ofNullable(this.kind);
      }

      public List<String> getAbilities() {
         return this.abilities == null ? List.of() : this.abilities;
      }

      @Nullable
      public String getItemOverlay() {
         return this.itemOverlay;
      }

      public String getBuild() {
         return this.build == null ? "" : this.build;
      }

      /**
       * For example, ["Defensive"] is returned unchanged, while [] or null returns all three
       * default groups.
       */
      public List<String> getAllowedTypeGroups() {
         return this.typeGroups != null && !this.typeGroups.isEmpty()
            ? this.typeGroups
            : ANY_GEAR_TYPE_GROUPS;
      }

      public boolean isRetired() {
         return this.minGreedTier >= RETIRED_MIN_GREED_TIER;
      }

      /**
       * The two shape checks run on every call. The ability-id check runs only once
       * ModConfigs.ABILITIES is set, so if etchings load first, only the shape checks happen.
       */
      private void logAbilityListProblems(ResourceLocation etchingId) {
         if (this.kind == null && !this.getAbilities().isEmpty()) {
            VaultMod.LOGGER.error(
               "Etching {} lists abilities but has no known kind (more, echo, count, vulnerable), it does nothing",
               etchingId
            );
         }

         if (this.kind != null && this.getAbilities().isEmpty()) {
            VaultMod.LOGGER.error(
               "Etching {} has kind {} but no abilities, it does nothing",
               etchingId,
               this.kind
            );
         }

         if (ModConfigs.ABILITIES == null) {
            return;
         }

         for (String abilitySpecId : this.getAbilities()) {
            if (ModConfigs.ABILITIES.getAbilityById(abilitySpecId).isEmpty()) {
               VaultMod.LOGGER.error(
                  "Etching {} lists unknown ability {}",
                  etchingId,
                  abilitySpecId
               );
            }
         }
      }

      /**
       * Both the kind and an exact string match in abilities are required. An entry with a null
       * kind never matches a non-null wantedKind, and an entry with no abilities never matches at
       * all.
       */
      public boolean boostsAbility(AbilityEtchingKind wantedKind, String abilitySpecId) {
         return this.kind == wantedKind && this.getAbilities().contains(abilitySpecId);
      }
   }

   /**
    * Each constant is read from, and written to, the lowercase JSON string named in its
    * annotation.
    */
   public static enum AbilityEtchingKind {
      @SerializedName("more") MORE,
      @SerializedName("echo") ECHO,
      @SerializedName("count") COUNT,
      @SerializedName("vulnerable") VULNERABLE,
      @SerializedName("fan") FAN,
      @SerializedName("speed") SPEED,
      @SerializedName("more_vs_burning") MORE_VS_BURNING;

   }
      @Getter
      public static class LegacyRange {

         @Expose
         private double min;
         @Expose
         private double max;

         /**
          * Maps a rolled value linearly onto 0 to 1, clamping at both ends. With min 2 and max 6,
          * a roll of 5 gives (5-2)/4 = 0.75, a roll of 8 gives 1.0 and a roll of 1 gives 0.0.
          */
         public double qualityOf(double rolledNumber) {
            // Equal bounds would divide by zero below, so they become a step instead: a roll at or
            // above max scores 1.0 and anything lower scores 0.0.
            if (this.max <= this.min) {
               return rolledNumber >= this.max ? 1.0 : 0.0;
            }

            return Math.max(0.0, Math.min(1.0, (rolledNumber - this.min) / (this.max - this.min)));
         }
      }
   }
