/*
 * Holds the tuning for greed cluster objectives: which rooms and pools they use, how many seal
 * lines they roll, their trials, raids, laws, hazards and what each purchase costs. The values are
 * loaded from JSON, and fillMissingDefaults runs after both reset and load, so any entry left null
 * gets a default. Callers read most values through getters that clamp them into a usable range,
 * and build weighted pools from string-keyed maps, where ids that don't resolve are skipped. A
 * price comes from getContentCostShare summing per-perk shares, which rollCostShareOfBar then adds
 * to a rolled base and a per-cluster step before clamping to the bar limits. Parsed kill-time
 * chances and cascade chest predicates are built on first use and cached in fields.
 */
package selnenor.vault.config.greed;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.RoomCache;
import selnenor.vault.core.vault.hazard.Hazard;
import selnenor.vault.core.vault.hazard.RainingFireHazard;
import selnenor.vault.core.vault.hazard.VoidFloorHazard;
import selnenor.vault.core.vault.objective.greed.GreedClusterPerks;
import selnenor.vault.core.vault.objective.greed.GreedEventReward;
import selnenor.vault.core.vault.objective.greed.GreedLaw;
import selnenor.vault.core.vault.objective.greed.GreedSealLine;
import selnenor.vault.core.vault.objective.greed.GreedTrialKind;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.roll.IntRoll;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class GreedClustersConfig extends Config {
   private static final double DEFAULT_EVENT_CHANCE_PER_SEAL = 0.5;
   private static final int DEFAULT_GAMBLE_GREED = 1200;
   private static final int DEFAULT_GAMBLE_SECONDS = 180;
   private static final double DEFAULT_LAW_CHANCE_PER_SEAL = 0.4;
   /**
    * Pool of themes used for cluster rooms; reset points it at the mod's default id.
    */
   @Expose
   private ResourceLocation themePool;
   /**
    * Room pools skipped when picking themed rooms; getExcludedThemeRoomPools hands out an
    * immutable copy.
    */
   @Expose
   private List<ResourceLocation> excludedThemeRoomPools;
   @Expose
   private List<RoomCache.RoomType> excludedRoomTypes;
   /**
    * Raw chance, possibly outside 0 to 1; getCornerRoomChance clamps it. Being a primitive, it
    * can't be null-checked, so reset sets it directly.
    */
   @Expose
   private double cornerRoomChance;
   /**
    * Rolled per seal for reward lines; results below zero are floored to 0 by rollRewardLines.
    */
   @Expose
   private IntRoll rewardLines;
   @Expose
   private IntRoll dangerLines;
   /**
    * Boxed so a missing JSON entry shows as null and fillMissingDefaults can tell it apart from an
    * explicit 0.
    */
   @Expose
   private Double eventChancePerSeal;
   @Expose
   private Integer gambleGreed;
   @Expose
   private Integer gambleSeconds;
   /**
    * Keyed by GreedSealLine serialized name; createLinePool drops names that don't resolve or that
    * belong to the other kind.
    */
   @Expose
   private Map<String, Double> rewardLineWeights;
   @Expose
   private Map<String, Double> dangerLineWeights;
   /**
    * Each entry pairs a tile filter string with a pick weight and a chance range; see
    * CascadeChestType.
    */
   @Expose
   private List<GreedClustersConfig.CascadeChestType> cascadeChestTypes;
   @Expose
   private Double greedBoostMin;
   @Expose
   private Double greedBoostMax;
   @Expose
   private Double highKeeperChanceShare;
   @Expose
   private Double lowKeeperRoomChance;
   @Expose
   private Double highKeeperRoomChance;
   /**
    * Keys are entity filter strings parsed by EntityPredicate, values the chance a kill gives
    * time; parsed lazily into parsedTimeFromKillsChances.
    */
   @Expose
   private Map<String, Double> timeFromKillsChances;
   @Expose
   private Integer timeFromKillsMinTicks;
   @Expose
   private Integer timeFromKillsMaxTicks;
   @Expose
   private Integer huntedMinimumClustersBought;
   @Expose
   private Double damageGreedLossChance;
   /**
    * Fraction of the bar lost on a damage hit, floored at 0 by its getter but not capped.
    */
   @Expose
   private Double damageGreedLossShareOfBar;
   @Expose
   private Integer damageGreedLossCooldownTicks;
   @Expose
   private List<GreedClustersConfig.ClusterModifierOption> clusterModifiers;
   /**
    * Lower bound of the rolled base cost share; rollCostShareOfBar rolls between this and
    * costShareOfBarBaseMax.
    */
   @Expose
   private Double costShareOfBarBaseMin;
   @Expose
   private Double costShareOfBarBaseMax;
   /**
    * Each *CostShare field below is added by getContentCostShare when its perk is present.
    * Negative defaults make risky perks lower the price.
    */
   @Expose
   private Double omegaRoomCostShare;
   @Expose
   private Double cascadeCostShare;
   /**
    * Multiplied by the rolled greed boost rather than added flat, so a 0.3 boost adds 0.3 × 0.25 =
    * 0.075 with the default.
    */
   @Expose
   private Double greedBoostCostFactor;
   @Expose
   private Double greedChestCostShare;
   @Expose
   private Double timeFromKillsCostShare;
   @Expose
   private Double lowKeepersCostShare;
   @Expose
   private Double highKeepersCostShare;
   @Expose
   private Double huntedCostShare;
   @Expose
   private Double damageRisksGreedCostShare;
   @Expose
   private Double rainingFireCostShare;
   @Expose
   private Double voidFloorCostShare;
   @Expose
   private Double championsDomainCostShare;
   @Expose
   private ResourceLocation championsDomainModifier;
   /**
    * Stored as raw JSON and turned into a Hazard by readHazard on every create call, so each
    * caller gets its own instance.
    */
   @Expose
   private JsonObject rainingFireHazard;
   @Expose
   private JsonObject voidFloorHazard;
   @Expose
   private Double keyholderCostShare;
   @Expose
   private Double wagerPillarCostShare;
   /**
    * Added once per cluster bought before the first, so the second purchase gets no step and the
    * third gets one.
    */
   @Expose
   private double costShareOfBarPerCluster;
   /**
    * Boxed, unlike costShareOfBarMax, so fillMissingDefaults can default it; both bound
    * clampCostShareOfBar.
    */
   @Expose
   private Double costShareOfBarMin;
   @Expose
   private double costShareOfBarMax;
   @Expose
   private ResourceLocation omegaRoomPool;
   @Expose
   private ResourceLocation trialRoomPool;
   @Expose
   private Double keeperDeathShare;
   @Expose
   private Map<String, GreedClustersConfig.TrialKindOption> trialKinds;
   @Expose
   private Double megaTrialChance;
   @Expose
   private Map<String, GreedClustersConfig.EventRewardOption> eventRewards;
   @Expose
   private Map<String, Double> raidMobs;
   @Expose
   private IntRoll raidWaves;
   @Expose
   private IntRoll raidMobsPerWave;
   @Expose
   private Integer raidSeconds;
   @Expose
   private Double raidSpawnMinDistance;
   @Expose
   private Double raidSpawnMaxDistance;
   @Expose
   private Integer megaTrialMobFactor;
   @Expose
   private Integer megaTrialRewardFactor;
   /**
    * Primitive, so only reset sets it; getMaxConcurrentCellBuilds floors it at 1.
    */
   @Expose
   private int maxConcurrentCellBuilds;
   @Expose
   private List<Integer> trialWaves;
   @Expose
   private Integer trialWaveDelayTicks;
   @Expose
   private Integer timekeeperTrialClearTimeTicks;
   /**
    * Floored at 0 by its getter with no upper cap.
    */
   @Expose
   private Double timeSourceProtectionPerDrySet;
   @Expose
   private Double lawChancePerSeal;
   @Expose
   private Integer lawMinimumClustersBought;
   @Expose
   private Map<String, GreedClustersConfig.LawOption> laws;
   /**
    * Lazily parsed cache for getTimeFromKillsChance; onLoad nulls it so new filters are parsed
    * after a reload.
    */
   private List<GreedClustersConfig.KillTimeChance> parsedTimeFromKillsChances;
   /**
    * Lazily built cache for getCascadeChestPredicates, computed from cascadeChestTypes on first
    * call.
    */
   private List<TilePredicate> cascadeChestPredicates;

   @Override
   public String getName() {
      return "greed/greed_clusters";
   }

   /**
    * Sets the primitive fields that fillMissingDefaults can't null-check, then fills every boxed
    * field with its default.
    */
   @Override
   protected void reset() {
      this.themePool = VaultMod.id("default");
      this.cornerRoomChance = 1.0;
      this.costShareOfBarPerCluster = 0.05;
      this.costShareOfBarMax = 0.6;
      this.omegaRoomPool = VaultMod.id("vault/rooms/omega_rooms");
      this.trialRoomPool = VaultMod.id("vault/rooms/special/boss");
      this.maxConcurrentCellBuilds = 3;
      this.fillMissingDefaults();
   }

   /**
    * Runs after JSON loading, so entries missing from an older file get defaults and new map keys
    * are merged in.
    */
   @Override
   protected void onLoad(@Nullable Config oldConfigInstance) {
      this.fillMissingDefaults();
      // Clears the parsed kill-chance cache so the next getTimeFromKillsChance call rebuilds it
      // from the just-loaded map.
      this.parsedTimeFromKillsChances = null;
   }

   /**
    * Each null field gets its default, leaving set values alone. The weight, trial kind, event
    * reward and law maps are merged with putIfAbsent, which adds new keys but never overwrites
    * values already in the file.
    */
   private void fillMissingDefaults() {
      if (this.excludedThemeRoomPools == null) {
         this.excludedThemeRoomPools = List.of(
            VaultMod.id("vault/rooms/challenge_rooms"),
            VaultMod.id("vault/rooms/omega_rooms"),
            VaultMod.id("vault/rooms/cave_resource_rooms"),
            VaultMod.id("vault/rooms/temple_resource_rooms"),
            VaultMod.id("vault/rooms/lush_cave_resource_rooms")
         );
      }

      if (this.excludedRoomTypes == null) {
         this.excludedRoomTypes = List.of(RoomCache.RoomType.ORE);
      }

      if (this.rewardLines == null) {
         this.rewardLines = IntRoll.ofUniform(1, 2);
      }

      if (this.dangerLines == null) {
         this.dangerLines = IntRoll.ofConstant(1);
      }

      if (this.eventChancePerSeal == null) {
         this.eventChancePerSeal = 0.5;
      }

      if (this.gambleGreed == null) {
         this.gambleGreed = 1200;
      }

      if (this.gambleSeconds == null) {
         this.gambleSeconds = 180;
      }

      if (this.rewardLineWeights == null) {
         this.rewardLineWeights = new LinkedHashMap<>();
      }

      if (this.dangerLineWeights == null) {
         this.dangerLineWeights = new LinkedHashMap<>();
      }

      // A file that sets only one line weight keeps that value and still gains every other line of
      // the kind at its default weight.
      createDefaultWeights(GreedSealLine.Kind.REWARD).forEach(this.rewardLineWeights::putIfAbsent);
      createDefaultWeights(GreedSealLine.Kind.DANGER).forEach(this.dangerLineWeights::putIfAbsent);
      if (this.cascadeChestTypes == null) {
         this.cascadeChestTypes = createDefaultCascadeChestTypes();
      }

      if (this.greedBoostMin == null) {
         this.greedBoostMin = 0.2;
      }

      if (this.greedBoostMax == null) {
         this.greedBoostMax = 0.4;
      }

      if (this.highKeeperChanceShare == null) {
         this.highKeeperChanceShare = 0.4;
      }

      if (this.lowKeeperRoomChance == null) {
         this.lowKeeperRoomChance = 0.25;
      }

      if (this.highKeeperRoomChance == null) {
         this.highKeeperRoomChance = 0.6;
      }

      if (this.timeFromKillsChances == null) {
         this.timeFromKillsChances = createDefaultTimeFromKillsChances();
      }

      if (this.timeFromKillsMinTicks == null) {
         this.timeFromKillsMinTicks = 100;
      }

      if (this.timeFromKillsMaxTicks == null) {
         this.timeFromKillsMaxTicks = 200;
      }

      if (this.huntedMinimumClustersBought == null) {
         this.huntedMinimumClustersBought = 1;
      }

      if (this.damageGreedLossChance == null) {
         this.damageGreedLossChance = 0.25;
      }

      if (this.damageGreedLossShareOfBar == null) {
         this.damageGreedLossShareOfBar = 0.01;
      }

      if (this.damageGreedLossCooldownTicks == null) {
         this.damageGreedLossCooldownTicks = 20;
      }

      if (this.clusterModifiers == null) {
         this.clusterModifiers = createDefaultClusterModifiers();
      }

      if (this.costShareOfBarBaseMin == null) {
         this.costShareOfBarBaseMin = 0.17;
      }

      if (this.costShareOfBarBaseMax == null) {
         this.costShareOfBarBaseMax = 0.19;
      }

      if (this.omegaRoomCostShare == null) {
         this.omegaRoomCostShare = 0.1;
      }

      if (this.keeperDeathShare == null) {
         this.keeperDeathShare = 0.5;
      }

      if (this.trialKinds == null) {
         this.trialKinds = new LinkedHashMap<>();
      }

      // Merges default trial kinds under existing ones, so kinds added to GreedTrialKind appear
      // even in older files.
      createDefaultTrialKinds().forEach(this.trialKinds::putIfAbsent);
      if (this.eventRewards == null) {
         this.eventRewards = new LinkedHashMap<>();
      }

      Map<String, GreedClustersConfig.EventRewardOption> defaultEventRewards = createDefaultEventRewards();
      // Entries without any amounts fall back to the default option for that type
      this.eventRewards
         .replaceAll(
            (typeId, option) -> option.amounts != null && !option.amounts.isEmpty() ? option : defaultEventRewards.getOrDefault(typeId, option)
         );
      // Runs after replaceAll, so defaults only fill ids the file never mentioned.
      defaultEventRewards.forEach(this.eventRewards::putIfAbsent);
      if (this.megaTrialChance == null) {
         this.megaTrialChance = 0.2;
      }

      if (this.raidMobs == null || this.raidMobs.isEmpty()) {
         this.raidMobs = createDefaultRaidMobs();
      }

      if (this.raidWaves == null) {
         this.raidWaves = IntRoll.ofUniform(3, 6);
      }

      if (this.raidMobsPerWave == null) {
         this.raidMobsPerWave = IntRoll.ofUniform(8, 12);
      }

      if (this.raidSeconds == null) {
         this.raidSeconds = 60;
      }

      if (this.raidSpawnMinDistance == null) {
         this.raidSpawnMinDistance = 7.0;
      }

      if (this.raidSpawnMaxDistance == null) {
         this.raidSpawnMaxDistance = 13.0;
      }

      if (this.megaTrialMobFactor == null) {
         this.megaTrialMobFactor = 3;
      }

      if (this.megaTrialRewardFactor == null) {
         this.megaTrialRewardFactor = 2;
      }

      if (this.cascadeCostShare == null) {
         this.cascadeCostShare = 0.05;
      }

      if (this.greedBoostCostFactor == null) {
         this.greedBoostCostFactor = 0.25;
      }

      if (this.greedChestCostShare == null) {
         this.greedChestCostShare = 0.04;
      }

      if (this.timeFromKillsCostShare == null) {
         this.timeFromKillsCostShare = 0.04;
      }

      if (this.lowKeepersCostShare == null) {
         this.lowKeepersCostShare = 0.0;
      }

      if (this.highKeepersCostShare == null) {
         this.highKeepersCostShare = -0.03;
      }

      if (this.huntedCostShare == null) {
         this.huntedCostShare = -0.08;
      }

      if (this.damageRisksGreedCostShare == null) {
         this.damageRisksGreedCostShare = -0.04;
      }

      if (this.rainingFireCostShare == null) {
         this.rainingFireCostShare = -0.04;
      }

      if (this.voidFloorCostShare == null) {
         this.voidFloorCostShare = -0.04;
      }

      if (this.championsDomainCostShare == null) {
         this.championsDomainCostShare = -0.04;
      }

      if (this.championsDomainModifier == null) {
         this.championsDomainModifier = VaultMod.id("champion_domain");
      }

      if (this.rainingFireHazard == null) {
         this.rainingFireHazard = createDefaultRainingFireHazard();
      }

      if (this.voidFloorHazard == null) {
         this.voidFloorHazard = createDefaultVoidFloorHazard();
      }

      if (this.keyholderCostShare == null) {
         this.keyholderCostShare = 0.05;
      }

      if (this.wagerPillarCostShare == null) {
         this.wagerPillarCostShare = 0.03;
      }

      if (this.costShareOfBarMin == null) {
         this.costShareOfBarMin = 0.05;
      }

      // An empty wave list is treated like a missing one, so trials always have at least one wave
      // entry.
      if (this.trialWaves == null || this.trialWaves.isEmpty()) {
         this.trialWaves = List.of(1, 2, 3);
      }

      if (this.trialWaveDelayTicks == null) {
         this.trialWaveDelayTicks = 10;
      }

      if (this.timekeeperTrialClearTimeTicks == null) {
         this.timekeeperTrialClearTimeTicks = 1200;
      }

      if (this.timeSourceProtectionPerDrySet == null) {
         this.timeSourceProtectionPerDrySet = 0.35;
      }

      if (this.lawChancePerSeal == null) {
         this.lawChancePerSeal = 0.4;
      }

      if (this.lawMinimumClustersBought == null) {
         this.lawMinimumClustersBought = 1;
      }

      if (this.laws == null) {
         this.laws = new LinkedHashMap<>();
      }

      // Same merge rule as the weight maps: configured laws keep their values, absent ones get the
      // defaults below.
      createDefaultLaws().forEach(this.laws::putIfAbsent);
   }

   /**
    * Builds the default law table in insertion order; arguments are weight, maxStacks, amount,
    * costShare and an optional modifier id.
    */
   private static Map<String, GreedClustersConfig.LawOption> createDefaultLaws() {
      Map<String, GreedClustersConfig.LawOption> laws = new LinkedHashMap<>();
      laws.put(GreedLaw.GREED_GAIN.getId(), new GreedClustersConfig.LawOption(3.0, 3, 0.2F, 0.1, null));
      laws.put(GreedLaw.MORE_CHESTS.getId(), new GreedClustersConfig.LawOption(2.0, 2, 0.2F, 0.08, null));
      laws.put(GreedLaw.TIMEKEEPERS.getId(), new GreedClustersConfig.LawOption(2.0, 2, 0.5F, 0.06, null));
      laws.put(GreedLaw.ONSLAUGHT.getId(), new GreedClustersConfig.LawOption(2.0, 3, 0.25F, 0.04, VaultMod.id("more_mobs_cata")));
      laws.put(GreedLaw.CHEST_RESPAWN.getId(), new GreedClustersConfig.LawOption(1.0, 1, 0.25F, 0.08, VaultMod.id("chaos_chest_respawn")));
      return laws;
   }

   public double getTimeSourceProtectionPerDrySet() {
      // Floors at 0 only; values above 1 pass through.
      return Math.max(0.0, this.timeSourceProtectionPerDrySet);
   }

   public double getTimeFromKillsCostShare() {
      return this.timeFromKillsCostShare;
   }

   public double getLawChancePerSeal() {
      return clampChance(this.lawChancePerSeal);
   }

   public int getLawMinimumClustersBought() {
      return Math.max(0, this.lawMinimumClustersBought);
   }

   /**
    * Builds the law pool from configured entries. Ids that GreedLaw.fromId can't resolve, weights
    * of zero or below, and laws the caller's predicate rejects are all left out, so the pool may
    * be empty.
    */
   public WeightedList<GreedLaw> createLawPool(Predicate<GreedLaw> allowed) {
      WeightedList<GreedLaw> pool = new WeightedList<>();
      this.laws
         .forEach(
            (lawId, option) -> GreedLaw.fromId(lawId)
               .filter(law -> option.weight > 0.0 && allowed.test(law))
               .ifPresent(law -> pool.add(law, option.weight))
         );
      return pool;
   }

   public int getLawMaxStacks(GreedLaw law) {
      // A law missing from the map, or configured with negative stacks, yields 0.
      return this.findLaw(law).map(option -> Math.max(0, option.maxStacks)).orElse(0);
   }

   public float getLawAmount(GreedLaw law) {
      // Missing laws give 0, which the caller can't tell apart from a configured amount of 0.
      return this.findLaw(law).map(option -> option.amount).orElse(0.0F);
   }

   public double getLawCostShare(GreedLaw law) {
      return this.findLaw(law).map(option -> option.costShare).orElse(0.0);
   }

   public Optional<ResourceLocation> getLawModifier(GreedLaw law) {
      // Empty both when the law isn't configured and when its modifier is null, since map() turns
      // a null result into empty.
      return this.findLaw(law).map(option -> option.modifier);
   }

   private Optional<GreedClustersConfig.LawOption> findLaw(GreedLaw law) {
      return Optional.ofNullable(this.laws.get(law.getId()));
   }

   /**
    * Adds an extra share to an already rolled price. A first purchase (clustersBoughtBefore 0 or
    * below) is returned unchanged, so free stays free. Otherwise the sum is clamped, e.g. 0.58 +
    * 0.05 becomes 0.6 with the default max.
    */
   public float withExtraCostShare(float costShareOfBar, double extraShare, int clustersBoughtBefore) {
      if (clustersBoughtBefore <= 0) {
         return costShareOfBar;
      } else {
         return this.clampCostShareOfBar(costShareOfBar + extraShare);
      }
   }

   /**
    * The floor is costShareOfBarMin, at least 0, and the ceiling is the larger of that floor and
    * costShareOfBarMax. With defaults 0.05 and 0.6, a share of 0.7 gives 0.6, -0.1 gives 0.05 and
    * 0.3 stays 0.3. If max is below min, every share returns the floor.
    */
   private float clampCostShareOfBar(double share) {
      double floor = Math.max(0.0, this.costShareOfBarMin);
      return (float)Math.min(Math.max(floor, this.costShareOfBarMax), Math.max(floor, share));
   }

   /**
    * Filters that TilePredicate.of can't parse are dropped without error. The list is built once
    * and reused for later calls.
    */
   public List<TilePredicate> getCascadeChestPredicates() {
      if (this.cascadeChestPredicates == null) {
         this.cascadeChestPredicates = this.cascadeChestTypes
            .stream()
            .map(type -> TilePredicate.of(type.getFilter(), true))
            .flatMap(Optional::stream)
            .toList();
      }

      return this.cascadeChestPredicates;
   }

   public RainingFireHazard createRainingFireHazard() {
      return readHazard(this.rainingFireHazard, RainingFireHazard.class, "rainingFireHazard");
   }

   public VoidFloorHazard createVoidFloorHazard() {
      return readHazard(this.voidFloorHazard, VoidFloorHazard.class, "voidFloorHazard");
   }

   /**
    * Reads the JSON through Hazard.ADAPTER and checks it is the requested subclass. It throws
    * IllegalStateException, naming the config key and the JSON, when the JSON isn't a hazard or is
    * a different hazard type.
    */
   private static <T extends Hazard> T readHazard(JsonObject json, Class<T> type, String key) {
      Hazard hazard = Hazard.ADAPTER.readJson(json)
         .orElseThrow(() -> new IllegalStateException("greed_clusters.json " + key + " is not a hazard: " + json));
      if (!type.isInstance(hazard)) {
         throw new IllegalStateException("greed_clusters.json " + key + " must be a " + type.getSimpleName() + ", got " + json);
      } else {
         return type.cast(hazard);
      }
   }

   /**
    * Default raining fire hazard JSON. The type property picks the Hazard subclass that readHazard
    * expects.
    */
   private static JsonObject createDefaultRainingFireHazard() {
      JsonObject json = new JsonObject();
      json.addProperty("type", "raining_fire");
      json.addProperty("id", "the_vault:raining_fire");
      json.addProperty("name", "Raining Fire");
      json.addProperty("description", "Fire falls on red circles near you");
      json.addProperty("interval_ticks", 100);
      json.addProperty("telegraph_ticks", 30);
      json.addProperty("radius", 2.5F);
      json.addProperty("spread", 1.5F);
      json.addProperty("damage_percent", 33.0);
      return json;
   }

   /**
    * Default void floor hazard JSON read by createVoidFloorHazard.
    */
   private static JsonObject createDefaultVoidFloorHazard() {
      JsonObject json = new JsonObject();
      json.addProperty("type", "void_floor");
      json.addProperty("id", "the_vault:void_floor");
      json.addProperty("name", "Void Floor");
      json.addProperty("description", "Standing still turns the ground into void");
      json.addProperty("spleef_ticks", 20);
      return json;
   }

   /**
    * Collects, in enum order, every seal line of the given kind with its built-in default weight.
    */
   private static Map<String, Double> createDefaultWeights(GreedSealLine.Kind kind) {
      Map<String, Double> weights = new LinkedHashMap<>();

      for (GreedSealLine line : GreedSealLine.values()) {
         if (line.getKind() == kind) {
            weights.put(line.getSerializedName(), line.getDefaultWeight());
         }
      }

      return weights;
   }

   /**
    * Default cascade chest table. Arguments are label, tile filter, pick weight, and the min and
    * max chance rolled by rollChance.
    */
   private static List<GreedClustersConfig.CascadeChestType> createDefaultCascadeChestTypes() {
      List<GreedClustersConfig.CascadeChestType> types = new ArrayList<>();
      types.add(new GreedClustersConfig.CascadeChestType("Gilded Chests", "the_vault:gilded_chest", 2.0, 2.0, 3.0));
      types.add(new GreedClustersConfig.CascadeChestType("Ornate Chests", "the_vault:ornate_chest", 1.0, 2.0, 3.0));
      types.add(new GreedClustersConfig.CascadeChestType("Living Chests", "the_vault:living_chest", 3.0, 2.0, 3.0));
      types.add(new GreedClustersConfig.CascadeChestType("Wooden Chests", "the_vault:wooden_chest", 3.0, 1.0, 2.0));
      return types;
   }

   /**
    * Default cluster modifiers, each with weight 1 and its own cost share added when picked.
    */
   private static List<GreedClustersConfig.ClusterModifierOption> createDefaultClusterModifiers() {
      List<GreedClustersConfig.ClusterModifierOption> options = new ArrayList<>();
      options.add(new GreedClustersConfig.ClusterModifierOption(VaultMod.id("overpower"), 1.0, 0.15));
      options.add(new GreedClustersConfig.ClusterModifierOption(VaultMod.id("glued_mobs"), 1.0, 0.1));
      options.add(new GreedClustersConfig.ClusterModifierOption(VaultMod.id("chest_hunter"), 1.0, 0.05));
      return options;
   }

   /**
    * Default kill filters; the "@" form is passed to EntityPredicate.of as is.
    */
   private static Map<String, Double> createDefaultTimeFromKillsChances() {
      Map<String, Double> chances = new LinkedHashMap<>();
      chances.put("@the_vault:horde", 0.01);
      chances.put("@the_vault:assassin", 0.05);
      chances.put("@the_vault:tank", 0.1);
      return chances;
   }

   public ResourceLocation getThemePool() {
      return this.themePool;
   }

   public Set<ResourceLocation> getExcludedThemeRoomPools() {
      // Returns an immutable copy, so callers can't change the configured list through it.
      return Set.copyOf(this.excludedThemeRoomPools);
   }

   public boolean isExcludedRoomTemplate(ResourceLocation templateId) {
      // Maps the template id to a room type and checks it against the excluded types, by default
      // only ORE rooms.
      return this.excludedRoomTypes.contains(RoomCache.RoomType.ofTemplate(templateId));
   }

   public double getCornerRoomChance() {
      return clampChance(this.cornerRoomChance);
   }

   public double getKeeperDeathShare() {
      // Clamped to 0 to 1 like the other chance getters.
      return clampChance(this.keeperDeathShare);
   }

   /**
    * Legacy kinds and kinds with weight zero or below stay out of the pool. With defaults,
    * TIMEKEEPER and HOARDKEEPER have weight 0 and are never rolled here, though their palettes
    * still resolve.
    */
   public WeightedList<GreedTrialKind> createTrialKindPool() {
      WeightedList<GreedTrialKind> pool = new WeightedList<>();
      this.trialKinds
         .forEach(
            (kindId, option) -> GreedTrialKind.fromId(kindId)
               .filter(kind -> !kind.isLegacy() && option.weight > 0.0)
               .ifPresent(kind -> pool.add(kind, option.weight))
         );
      return pool;
   }

   /**
    * First picks a reward type by weight from entries that have both a positive weight and some
    * amounts, then rolls an amount from that type's weighted IntRoll list. It returns empty when
    * no entry qualifies.
    */
   public Optional<GreedEventReward> rollEventReward(RandomSource random) {
      WeightedList<GreedEventReward.Type> pool = new WeightedList<>();
      this.eventRewards
         .forEach(
            (typeId, option) -> GreedEventReward.Type.fromId(typeId)
               .filter(type -> option.weight > 0.0 && option.amounts != null && !option.amounts.isEmpty())
               .ifPresent(type -> pool.add(type, option.weight))
         );
      // The lookup by type id can't miss here, because only types read from eventRewards entries
      // were added to the pool.
      return pool.getRandom(random).map(type -> GreedEventReward.of(type, IntRoll.rollWeighted(this.eventRewards.get(type.getId()).amounts, random, 1)));
   }

   public Optional<ResourceLocation> getTrialPalette(GreedTrialKind kind) {
      // Empty when the kind isn't configured or its palette is null, as with the default SCAVENGER
      // and later entries.
      return this.findTrialKind(kind).map(option -> option.palette);
   }

   private Optional<GreedClustersConfig.TrialKindOption> findTrialKind(GreedTrialKind kind) {
      return Optional.ofNullable(this.trialKinds.get(kind.getId()));
   }

   public double getMegaTrialChance() {
      return clampChance(this.megaTrialChance);
   }

   public int getMegaTrialMobFactor() {
      // Floored at 1 so a misconfigured factor never scales mob counts to zero or below.
      return Math.max(1, this.megaTrialMobFactor);
   }

   public int getMegaTrialRewardFactor() {
      return Math.max(1, this.megaTrialRewardFactor);
   }

   /**
    * Default trial kinds with their weight and optional palette modifier; zero weight keeps a kind
    * out of createTrialKindPool.
    */
   private static Map<String, GreedClustersConfig.TrialKindOption> createDefaultTrialKinds() {
      Map<String, GreedClustersConfig.TrialKindOption> kinds = new LinkedHashMap<>();
      kinds.put(GreedTrialKind.TIMEKEEPER.getId(), new GreedClustersConfig.TrialKindOption(0.0, VaultMod.id("universal_greed_acid")));
      kinds.put(GreedTrialKind.HOARDKEEPER.getId(), new GreedClustersConfig.TrialKindOption(0.0, VaultMod.id("universal_greed_death")));
      kinds.put(GreedTrialKind.RAID.getId(), new GreedClustersConfig.TrialKindOption(25.0, VaultMod.id("universal_greed_death")));
      kinds.put(GreedTrialKind.GOLEM.getId(), new GreedClustersConfig.TrialKindOption(7.5, VaultMod.id("universal_greed_death")));
      kinds.put(GreedTrialKind.BOOGIEMAN.getId(), new GreedClustersConfig.TrialKindOption(7.5, VaultMod.id("universal_greed_death")));
      kinds.put(GreedTrialKind.SCAVENGER.getId(), new GreedClustersConfig.TrialKindOption(25.0, null));
      kinds.put(GreedTrialKind.TASK_CHALLENGES.getId(), new GreedClustersConfig.TrialKindOption(25.0, null));
      kinds.put(GreedTrialKind.BRAZIER.getId(), new GreedClustersConfig.TrialKindOption(25.0, null));
      kinds.put(GreedTrialKind.CAKE_HUNT.getId(), new GreedClustersConfig.TrialKindOption(25.0, null));
      kinds.put(GreedTrialKind.GAMBLE.getId(), new GreedClustersConfig.TrialKindOption(25.0, null));
      return kinds;
   }

   /**
    * Default event rewards: a weight per type, plus a weighted list of amount rolls. TIME_MINUTES,
    * for example, uses the 3 to 5 roll at weight 9 and the constant 6 at weight 1.
    */
   private static Map<String, GreedClustersConfig.EventRewardOption> createDefaultEventRewards() {
      Map<String, GreedClustersConfig.EventRewardOption> rewards = new LinkedHashMap<>();
      rewards.put(
         GreedEventReward.Type.TIME_MINUTES.getId(),
         new GreedClustersConfig.EventRewardOption(
            1.0, new WeightedList<IntRoll>().add(IntRoll.ofUniform(3, 5), 9).add(IntRoll.ofConstant(6), 1)
         )
      );
      rewards.put(
         GreedEventReward.Type.GREED_CHESTS.getId(), new GreedClustersConfig.EventRewardOption(1.0, new WeightedList<IntRoll>().add(IntRoll.ofConstant(1), 4).add(IntRoll.ofConstant(2), 1))
      );
      rewards.put(GreedEventReward.Type.GREED_KEYS.getId(), new GreedClustersConfig.EventRewardOption(0.75, new WeightedList<IntRoll>().add(IntRoll.ofConstant(1), 1)));
      rewards.put(GreedEventReward.Type.CRATES.getId(), new GreedClustersConfig.EventRewardOption(1.0, new WeightedList<IntRoll>().add(IntRoll.ofUniform(1, 3), 1)));
      rewards.put(GreedEventReward.Type.GREED_COINS.getId(), new GreedClustersConfig.EventRewardOption(1.0, new WeightedList<IntRoll>().add(IntRoll.ofUniform(80, 120), 1)));
      return rewards;
   }

   private static Map<String, Double> createDefaultRaidMobs() {
      Map<String, Double> mobs = new LinkedHashMap<>();
      mobs.put("minecraft:pillager", 3.0);
      mobs.put("minecraft:vindicator", 3.0);
      mobs.put("minecraft:evoker", 1.0);
      mobs.put("minecraft:ravager", 0.5);
      mobs.put("the_vault:healer", 1.0);
      return mobs;
   }

   /**
    * Resolves each id through the Forge entity registry and keeps those with a non-null type and
    * positive weight.
    */
   public WeightedList<EntityType<?>> createRaidMobPool() {
      WeightedList<EntityType<?>> pool = new WeightedList<>();
      this.raidMobs
         .forEach(
            (entityId, weight) -> Optional.ofNullable((EntityType)ForgeRegistries.ENTITIES.getValue(ResourceLocation.parse(entityId)))
               .filter(type -> weight > 0.0)
               .ifPresent(type -> pool.add(type, weight))
         );
      return pool;
   }

   public int rollRaidWaves(RandomSource random) {
      // Floored at 1, so a raid always has at least one wave.
      return Math.max(1, this.raidWaves.get(random));
   }

   public int rollRaidMobsPerWave(RandomSource random) {
      return Math.max(1, this.raidMobsPerWave.get(random));
   }

   public int getRaidDurationTicks() {
      // Seconds converted to game ticks at 20 per second; the default 60 gives 1200, and 0 or
      // below becomes 20.
      return Math.max(1, this.raidSeconds) * 20;
   }

   public double getRaidSpawnMinDistance() {
      return Math.max(0.0, this.raidSpawnMinDistance);
   }

   public double getRaidSpawnMaxDistance() {
      // Keeps the ring at least one block wide: with min 7 and a configured max of 5, this returns
      // 8.
      return Math.max(this.getRaidSpawnMinDistance() + 1.0, this.raidSpawnMaxDistance);
   }

   public int rollRewardLines(RandomSource random) {
      return Math.max(0, this.rewardLines.get(random));
   }

   public int getMostRewardLines() {
      // Uses the roll's largest possible value, so callers can size for the most reward lines
      // before rolling.
      return Math.max(0, this.rewardLines.getMax());
   }

   public int rollDangerLines(RandomSource random) {
      return Math.max(0, this.dangerLines.get(random));
   }

   public ResourceLocation getChampionsDomainModifier() {
      return this.championsDomainModifier;
   }

   public int getGambleGreed() {
      return Math.max(1, this.gambleGreed);
   }

   public int getGambleSeconds() {
      return Math.max(1, this.gambleSeconds);
   }

   public double getEventChancePerSeal() {
      return clampChance(this.eventChancePerSeal);
   }

   public WeightedList<GreedSealLine> createLinePool(GreedSealLine.Kind kind) {
      // Chooses the map by kind, and the filter below also checks each line's own kind, so a line
      // in the wrong map is ignored.
      Map<String, Double> weights = kind == GreedSealLine.Kind.REWARD ? this.rewardLineWeights : this.dangerLineWeights;
      WeightedList<GreedSealLine> pool = new WeightedList<>();
      weights.forEach((name, weight) -> GreedSealLine.fromSerializedName(name).filter(line -> line.getKind() == kind && weight > 0.0).ifPresent(line -> pool.add(line, weight)));
      return pool;
   }

   /**
    * Rolls among types with positive weight. When none qualify it falls back to the first default
    * entry, Gilded Chests, so this never returns null.
    */
   public GreedClustersConfig.CascadeChestType rollCascadeChestType(RandomSource random) {
      WeightedList<GreedClustersConfig.CascadeChestType> pool = new WeightedList<>();
      this.cascadeChestTypes.stream().filter(type -> type.weight > 0.0).forEach(type -> pool.add(type, type.weight));
      return pool.getRandom(random).orElseGet(() -> createDefaultCascadeChestTypes().get(0));
   }

   public float rollGreedBoost(RandomSource random) {
      // Rolled between the configured bounds and rounded, e.g. 0.2 + 0.437 × 0.2 = 0.2874, which
      // becomes 0.29.
      return roundToHundredths(rollBetween(this.greedBoostMin, this.greedBoostMax, random));
   }

   public double getHighKeeperChanceShare() {
      return clampChance(this.highKeeperChanceShare);
   }

   public double getKeeperRoomChance(boolean highChance) {
      // Picks the high or low room chance by the flag, then clamps it to 0 to 1.
      return clampChance(highChance ? this.highKeeperRoomChance : this.lowKeeperRoomChance);
   }

   /**
    * Returns the largest chance among all filters the entity matches, or 0 when none match. An
    * entity matching both the horde (0.01) and tank (0.1) filters gets 0.1.
    */
   public double getTimeFromKillsChance(Entity entity) {
      // The parsed list is built on first call, dropping filters that fail to parse; onLoad clears
      // it so it is rebuilt.
      if (this.parsedTimeFromKillsChances == null) {
         List<GreedClustersConfig.KillTimeChance> parsed = new ArrayList<>();
         this.timeFromKillsChances
            .forEach((filter, chance) -> EntityPredicate.of(filter, true).ifPresent(predicate -> parsed.add(new GreedClustersConfig.KillTimeChance(predicate, chance))));
         this.parsedTimeFromKillsChances = parsed;
      }

      return this.parsedTimeFromKillsChances
         .stream()
         .filter(entry -> entry.predicate().test(entity))
         .mapToDouble(GreedClustersConfig.KillTimeChance::chance)
         .max()
         .orElse(0.0);
   }

   /**
    * Returns a whole tick count in [min, max] inclusive, because nextInt gets max - min + 1.
    * Defaults 100 and 200 give 100 + nextInt(101). A max below min collapses to min.
    */
   public int rollTimeFromKillsTicks(RandomSource random) {
      int min = Math.max(1, this.timeFromKillsMinTicks);
      int max = Math.max(min, this.timeFromKillsMaxTicks);
      return min + random.nextInt(max - min + 1);
   }

   public double getDamageGreedLossChance() {
      return clampChance(this.damageGreedLossChance);
   }

   public double getDamageGreedLossShareOfBar() {
      return Math.max(0.0, this.damageGreedLossShareOfBar);
   }

   public int getDamageGreedLossCooldownTicks() {
      return Math.max(0, this.damageGreedLossCooldownTicks);
   }

   /**
    * True if at least one configured modifier has a non-null id, positive weight, and passes the
    * caller's check.
    */
   public boolean hasUsableClusterModifier(Predicate<ResourceLocation> usable) {
      return this.streamUsableClusterModifiers(usable).findAny().isPresent();
   }

   /**
    * Rolls from the same filtered options as hasUsableClusterModifier, returning empty when none
    * are usable.
    */
   public Optional<ResourceLocation> rollClusterModifier(RandomSource random, Predicate<ResourceLocation> usable) {
      WeightedList<ResourceLocation> pool = new WeightedList<>();
      this.streamUsableClusterModifiers(usable).forEach(option -> pool.add(option.modifier, option.weight));
      return pool.getRandom(random);
   }

   private Stream<GreedClustersConfig.ClusterModifierOption> streamUsableClusterModifiers(Predicate<ResourceLocation> usable) {
      return this.clusterModifiers.stream().filter(option -> option.modifier != null && option.weight > 0.0 && usable.test(option.modifier));
   }

   /**
    * Returns the cost share of the first option with that modifier id, or 0 if none matches.
    */
   private double getClusterModifierCostShare(ResourceLocation modifierId) {
      return this.clusterModifiers
         .stream()
         .filter(option -> modifierId.equals(option.modifier))
         .mapToDouble(option -> option.costShare)
         .findFirst()
         .orElse(0.0);
   }

   public int getHuntedMinimumClustersBought() {
      return Math.max(0, this.huntedMinimumClustersBought);
   }

   /**
    * Sums the flat shares of every perk present, the boost times its factor, and the chosen
    * cluster modifier's own share. The result can be negative. With defaults, an omega room with a
    * 0.3 boost and hunted gives 0.1 + 0.075 - 0.08 = 0.095.
    */
   public double getContentCostShare(boolean omegaRoom, GreedClusterPerks perks) {
      double share = 0.0;
      if (omegaRoom) {
         share += this.omegaRoomCostShare.doubleValue();
      }

      if (perks.getCascade().isPresent()) {
         share += this.cascadeCostShare.doubleValue();
      }

      share += perks.getGreedBoost() * this.greedBoostCostFactor;
      if (perks.hasGreedChest()) {
         share += this.greedChestCostShare.doubleValue();
      }

      if (perks.hasTimeFromKills()) {
         share += this.timeFromKillsCostShare.doubleValue();
      }

      if (perks.getKeeperFaction().isPresent()) {
         // Only applies when a keeper faction is set; the high or low share then depends on
         // hasHighKeeperChance.
         share += perks.hasHighKeeperChance() ? this.highKeepersCostShare.doubleValue() : this.lowKeepersCostShare.doubleValue();
      }

      if (perks.isHunted()) {
         share += this.huntedCostShare.doubleValue();
      }

      if (perks.doesDamageRiskGreed()) {
         share += this.damageRisksGreedCostShare.doubleValue();
      }

      if (perks.hasRainingFire()) {
         share += this.rainingFireCostShare.doubleValue();
      }

      if (perks.hasVoidFloor()) {
         share += this.voidFloorCostShare.doubleValue();
      }

      if (perks.hasChampionsDomain()) {
         share += this.championsDomainCostShare.doubleValue();
      }

      if (perks.hasKeyholder()) {
         share += this.keyholderCostShare.doubleValue();
      }

      if (perks.hasWagerPillar()) {
         share += this.wagerPillarCostShare.doubleValue();
      }

      return share + perks.getClusterModifier().map(this::getClusterModifierCostShare).orElse(0.0);
   }

   /**
    * The first purchase always costs 0. Later ones roll a base between the two base bounds,
    * rounded to thousandths, then add the content share and one step per cluster bought after the
    * first, and clamp the total. Three bought before, a base of 0.183 and content 0.1 give 0.183 +
    * 0.1 + 0.05 × 2 = 0.383.
    */
   public float rollCostShareOfBar(int clustersBoughtBefore, double contentCostShare, RandomSource random) {
      if (clustersBoughtBefore <= 0) {
         return 0.0F;
      } else {
         double base = Math.round(rollBetween(this.costShareOfBarBaseMin.doubleValue(), this.costShareOfBarBaseMax.doubleValue(), random) * 1000.0) / 1000.0;
         return this.clampCostShareOfBar(base + contentCostShare + this.costShareOfBarPerCluster * (clustersBoughtBefore - 1));
      }
   }

   public ResourceLocation getOmegaRoomPool() {
      return this.omegaRoomPool;
   }

   public ResourceLocation getTrialRoomPool() {
      return this.trialRoomPool;
   }

   public int getMaxConcurrentCellBuilds() {
      // Floored at 1 so at least one cell build can run at a time.
      return Math.max(1, this.maxConcurrentCellBuilds);
   }

   public OptionalInt getTrialWaveSize(int waveIndex) {
      // Returns empty past the last configured wave, which tells callers there are no more waves.
      // Sizes are floored at 1, so with [1, 2, 3] index 2 gives 3 and index 3 gives empty.
      return waveIndex >= 0 && waveIndex < this.trialWaves.size() ? OptionalInt.of(Math.max(1, this.trialWaves.get(waveIndex))) : OptionalInt.empty();
   }

   public int getTrialWaveDelayTicks() {
      return Math.max(0, this.trialWaveDelayTicks);
   }

   public int getTimekeeperTrialClearTimeTicks() {
      return Math.max(0, this.timekeeperTrialClearTimeTicks);
   }

   /**
    * Uniform roll from the min, floored at 0, up to the max. A max below the floored min leaves
    * the span at 0, so the result is always the low value.
    */
   private static double rollBetween(double min, double max, RandomSource random) {
      double low = Math.max(0.0, min);
      return low + random.nextDouble() * Math.max(0.0, max - low);
   }

   private static float roundToHundredths(double value) {
      // Rounds to two decimals, e.g. 2.456 → 245.6 → 246 → 2.46F.
      return Math.round(value * 100.0) / 100.0F;
   }

   private static double clampChance(double chance) {
      // Clamps to 0 to 1 so any configured chance is a valid probability.
      return Math.min(1.0, Math.max(0.0, chance));
   }

   /**
    * One chest kind a cascade can pick: filter is a tile filter string parsed by TilePredicate,
    * weight its pick weight, and minChance to maxChance the range rollChance draws from.
    */
   public static class CascadeChestType {
      @Expose
      private String label;
      @Expose
      private String filter;
      @Expose
      private double weight;
      @Expose
      private double minChance;
      @Expose
      private double maxChance;

      public CascadeChestType(String label, String filter, double weight, double minChance, double maxChance) {
         this.label = label;
         this.filter = filter;
         this.weight = weight;
         this.minChance = minChance;
         this.maxChance = maxChance;
      }

      public String getLabel() {
         return this.label;
      }

      public String getFilter() {
         return this.filter;
      }

      /**
       * Rolls between the chance bounds and rounds to hundredths; the gilded default (2.0 to 3.0)
       * can give, e.g., 2.57.
       */
      public float rollChance(RandomSource random) {
         return GreedClustersConfig.roundToHundredths(GreedClustersConfig.rollBetween(this.minChance, this.maxChance, random));
      }
   }

   /**
    * A modifier a cluster may roll. weight only affects the pick, and costShare is added to the
    * cluster's price when chosen.
    */
   public static class ClusterModifierOption {
      @Expose
      private ResourceLocation modifier;
      @Expose
      private double weight;
      @Expose
      private double costShare;

      public ClusterModifierOption(ResourceLocation modifier, double weight, double costShare) {
         this.modifier = modifier;
         this.weight = weight;
         this.costShare = costShare;
      }
   }

   /**
    * Weight chooses the reward type; amounts is a weighted list of IntRolls for the quantity, and
    * null or empty makes the entry ineligible.
    */
   public static class EventRewardOption {
      @Expose
      private double weight;
      @Expose
      private WeightedList<IntRoll> amounts;

      public EventRewardOption(double weight, WeightedList<IntRoll> amounts) {
         this.weight = weight;
         this.amounts = amounts;
      }
   }

   /**
    * Pairs a parsed entity predicate with its chance so the filter string is parsed only once.
    */
   private static record KillTimeChance(EntityPredicate predicate, double chance) {
   }

   /**
    * Per-law settings: pick weight, stack cap (negatives read as 0), effect amount, cost share and
    * an optional modifier id.
    */
   public static class LawOption {
      @Expose
      private double weight;
      @Expose
      private int maxStacks;
      @Expose
      private float amount;
      @Expose
      private double costShare;
      @Expose
      @Nullable
      private ResourceLocation modifier;

      public LawOption(double weight, int maxStacks, float amount, double costShare, @Nullable ResourceLocation modifier) {
         this.weight = weight;
         this.maxStacks = maxStacks;
         this.amount = amount;
         this.costShare = costShare;
         this.modifier = modifier;
      }
   }

   /**
    * Pick weight for a trial kind plus an optional palette modifier id returned by
    * getTrialPalette.
    */
   public static class TrialKindOption {
      @Expose
      private double weight;
      @Expose
      @Nullable
      private ResourceLocation palette;

      public TrialKindOption(double weight, @Nullable ResourceLocation palette) {
         this.weight = weight;
         this.palette = palette;
      }
   }
}
